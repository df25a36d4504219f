/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2.transport), which no registry here
 * serves. Written from the calls the app makes; holds only what it uses.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Posts a SOAP 1.1 envelope over HttpURLConnection and reads the answer into the envelope.
 * A SOAP fault or an HTTP error status is thrown as an IOException.
 */
public class HttpTransportSE {
	protected String url;
	protected int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		call(soapAction, envelope, null);
	}

	/**
	 * Sends the request with the SOAPAction header and the given request headers.
	 * @return the response headers, each one (every Set-Cookie too) its own HeaderProperty
	 */
	public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException, XmlPullParserException {
		byte[] request = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// ksoap2 also sends a User-Agent and Accept-Encoding: gzip and unzips a gzip answer;
			// neither happens here.
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			if (headers != null)
				for (HeaderProperty hp : headers)
					conn.addRequestProperty(hp.getKey(), hp.getValue());
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream os = conn.getOutputStream();
			os.write(request);
			os.close();

			int status = conn.getResponseCode();
			List<HeaderProperty> result = new ArrayList<HeaderProperty>();
			for (int i = 0; conn.getHeaderField(i) != null; i++)
				if (conn.getHeaderFieldKey(i) != null)
					result.add(new HeaderProperty(conn.getHeaderFieldKey(i), conn.getHeaderField(i)));

			byte[] answer = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
			if (status >= 400) {
				// a SOAP fault in the answer throws with its fault string
				try {
					if (answer.length > 0)
						envelope.parse(newParser(answer));
				} catch (XmlPullParserException e) {
					// not a SOAP answer
				}
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			}
			if (answer.length > 0)
				envelope.parse(newParser(answer));
			return result;
		} finally {
			conn.disconnect();
		}
	}

	private static XmlPullParser newParser(byte[] data) throws XmlPullParserException {
		XmlPullParserFactory f = XmlPullParserFactory.newInstance();
		f.setNamespaceAware(true);
		XmlPullParser p = f.newPullParser();
		p.setInput(new ByteArrayInputStream(data), null);
		return p;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
		}
		return out.toByteArray();
	}
}
