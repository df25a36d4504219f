/*
 * HTTPS counterpart of the session transport, built from host, port and path instead of a full
 * URL. The first call made without a cookie probes the service to record its response code, then
 * performs the SOAP call and keeps the first Set-Cookie header returned. Later calls on the same
 * instance send that value back as Cookie. Only the response code is exposed, so the cookie stays
 * inside the instance.
 */
package sk.caldatec.wsutils;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HttpsSessionTransportSE extends HttpsTransportSE {
	protected HeaderProperty sessId = null;		// HTTP session cookie
	protected int respCode = -1;				// HTTP response code

	public HttpsSessionTransportSE(String host, int port, String file, int timeout) {
		super (host, port, file, timeout);
	}

	/**
	 * Probing happens only while sessId is null, so a reused instance goes straight to the SOAP
	 * call.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void call (String soapAction, SoapEnvelope envelope) throws XmlPullParserException, IOException {
		if (sessId == null) {
			URL url = new URL(this.url);
		    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		    try {
		      	// probe the service to obtain the HTTP response code
		    	respCode = urlConnection.getResponseCode();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	// This specific message is recorded as 401; any other IOException aborts the call
		    	// before the SOAP request.
		    	if ("Received authentication challenge is null".equalsIgnoreCase(e.getMessage()))
		    		respCode = 401;
		    	else
		    		throw e;
		    } finally {
		    	// The probe connection is closed whether the probe succeeded or threw.
		    	urlConnection.disconnect();
		    }
		}

		List headers = new LinkedList();
		if (sessId != null)
			headers.add(new HeaderProperty("Cookie", sessId.getValue()));

		// A null header list from the superclass keeps any earlier cookie in place.
		if ((headers = call(soapAction, envelope, headers)) != null) {
			// loop through the headers to find the cookie
			for (Iterator it = headers.iterator(); it.hasNext(); ) {
				HeaderProperty hp = (HeaderProperty) it.next();
				if (hp.getKey() != null && hp.getKey().equalsIgnoreCase("set-cookie")) {
					// Matching is case-insensitive and stops at the first Set-Cookie header.
					sessId = hp;
					break;
				}
			}
		}
	}
	
	public int getRespCode() {
		return respCode;
	}
}
