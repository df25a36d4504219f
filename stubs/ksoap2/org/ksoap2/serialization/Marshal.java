/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2.serialization), which no registry here
 * serves. Written from the calls the app makes; holds only what it uses.
 */
package org.ksoap2.serialization;

/**
 * Writes and reads one XML schema type: values of its class are written as the element's text
 * with xsi:type set to the type, and an answer's element of that xsi:type is read back with it.
 */
public interface Marshal {
	/** The value of an element of the registered type, from its text. */
	Object readInstance(String text);

	/** The text of an element holding the value. */
	String writeInstance(Object instance);

	/** Registers the type with the envelope (SoapSerializationEnvelope.addMapping). */
	void register(SoapSerializationEnvelope envelope);
}
