/*
 * Maps xsd:double values to Double for a kSOAP2 envelope, turning the schema's INF and -INF into
 * Java infinities and back. register must be called on an envelope before that envelope reads or
 * writes doubles with this marshal.
 */
package sk.caldatec.wsutils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Writes and reads doubles as xsd:double (INF, -INF and NaN in the schema's spelling).
 */
public class RealNumberMarshal implements Marshal {

	public Object readInstance(String text) {
		if (text.equals("INF"))
			return Double.POSITIVE_INFINITY;
		if (text.equals("-INF"))
			return Double.NEGATIVE_INFINITY;
		// Other text, "NaN" included, goes to Double.valueOf; malformed text throws
		// NumberFormatException.
		return Double.valueOf(text);
	}

	public String writeInstance(Object instance) {
		double d = ((Double) instance).doubleValue();
		if (Double.isInfinite(d))
			return d > 0 ? "INF" : "-INF";
		// Finite values and NaN print through String.valueOf, which writes NaN as "NaN", the
		// schema's spelling.
		return String.valueOf(d);
	}

	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(SoapEnvelope.XSD, "double", Double.class, this);
	}
}
