/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2.serialization), which no registry here
 * serves. Written from the calls the app makes; holds only what it uses.
 */
package org.ksoap2.serialization;

/** An element of an answer that holds text only; toString is that text. */
public class SoapPrimitive {
	String namespace;
	String name;
	String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
