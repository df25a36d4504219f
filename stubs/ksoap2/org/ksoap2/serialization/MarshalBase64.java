/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2.serialization), which no registry here
 * serves. Written from the calls the app makes; holds only what it uses.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

import android.util.Base64;

/** byte[] as xsd:base64Binary. */
public class MarshalBase64 implements Marshal {
	public Object readInstance(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	public String writeInstance(Object instance) {
		return Base64.encodeToString((byte[]) instance, Base64.NO_WRAP);
	}

	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(SoapEnvelope.XSD, "base64Binary", byte[].class, this);
	}
}
