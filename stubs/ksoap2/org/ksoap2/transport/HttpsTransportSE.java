/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2.transport), which no registry here
 * serves. Written from the calls the app makes; holds only what it uses.
 */
package org.ksoap2.transport;

/** HttpTransportSE at https://host:port/file. */
public class HttpsTransportSE extends HttpTransportSE {
	public HttpsTransportSE(String host, int port, String file, int timeout) {
		// ksoap2 appends file as given, adding no slash.
		super("https://" + host + ":" + port + (file.startsWith("/") ? "" : "/") + file, timeout);
	}
}
