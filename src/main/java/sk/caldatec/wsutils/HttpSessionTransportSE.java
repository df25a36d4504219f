/*
 * Extends the ksoap2 HTTP transport so that consecutive SOAP calls on one instance share a session
 * cookie. On a call made while no cookie is held, it first opens a plain connection to the service
 * URL only to record the HTTP response code, then performs the SOAP call. The first Set-Cookie
 * header in the response is kept and sent back as a Cookie header on later calls through the same
 * instance.
 */
package sk.caldatec.wsutils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HttpSessionTransportSE extends HttpTransportSE {
	protected HeaderProperty sessId = null;		// HTTP session cookie
	protected int respCode = -1;				// HTTP response code
	
	public HttpSessionTransportSE(String url, int timeout) {
		super(url, timeout);
	}

	/**
	 * The probe runs only until a cookie is held; once sessId is set, later calls skip it and
	 * reuse the cookie.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void call (String soapAction, SoapEnvelope envelope) throws XmlPullParserException, IOException {
		if (sessId == null) {
			URL url = new URL(this.url);
		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		    try {
		      	// probe the service to obtain the HTTP response code
		    	respCode = urlConnection.getResponseCode();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	// This exception message is recorded as a 401; any other IOException propagates
		    	// before the SOAP call is made.
		    	if ("Received authentication challenge is null".equalsIgnoreCase(e.getMessage()))
		    		respCode = 401;
		    	else
		    		throw e;
		    } finally {
		    	urlConnection.disconnect();
		    }
		}

		// Left empty on the first call, so the request then carries no session cookie.
		List headers = new LinkedList();
		if (sessId != null)
			headers.add(new HeaderProperty("Cookie", sessId.getValue()));

		// The three-argument superclass call returns the response headers; a null list leaves
		// sessId unchanged.
		if ((headers = call(soapAction, envelope, headers)) != null) {
			// loop through the headers to find the cookie
			for (Iterator it = headers.iterator(); it.hasNext(); ) {
				HeaderProperty hp = (HeaderProperty) it.next();
				if (hp.getKey() != null && hp.getKey().equalsIgnoreCase("set-cookie")) {
					// The whole header is kept and its value is later sent unchanged; only the
					// first Set-Cookie match counts.
					sessId = hp;
					break;
				}
			}
		}
	}
	
	public int getRespCode() {
		return respCode;
	}

	public HeaderProperty getSessId() {
		return sessId;
	}
}
