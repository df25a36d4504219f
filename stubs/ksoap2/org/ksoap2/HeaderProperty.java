/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2), which no registry here serves.
 * Written from the calls the app makes; holds only what it uses.
 */
package org.ksoap2;

/** One HTTP header: a request header to send, or a response header received. */
public class HeaderProperty {
	private String key;
	private String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
