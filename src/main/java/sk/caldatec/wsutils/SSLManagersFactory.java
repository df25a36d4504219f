/*
 * Installs process-wide defaults for HttpsURLConnection: a TLS socket factory whose trust manager
 * accepts every server certificate chain, and a host name verifier that accepts every name. Only
 * the defaults change, so allowSsl must run before the connections it should affect are created.
 * If setup fails, it logs a warning and leaves the earlier defaults in place.
 */
package sk.caldatec.wsutils;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import android.util.Log;

/**
 * Lets HttpsURLConnection reach the service, whose certificate is its own (self-signed) and not
 * issued for the host name used.
 */
public class SSLManagersFactory {

	public static void allowSsl() {
		try {
			TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					// An empty array advertises no issuers.
					return new X509Certificate[0];
				}
			} };
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered.
			sc.init(null, trustAll, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (Exception e) {
			Log.w("SSL", "Couldn't set up the SSL managers: " + e);
		}
	}
}
