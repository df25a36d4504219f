/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2.serialization), which no registry here
 * serves. Written from the calls the app makes; holds only what it uses.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes the request SoapObject as the body and reads the answer's body element back as a
 * SoapObject tree.
 * With dotNet the request's children are written in the request's namespace (a default xmlns on
 * the request element) with no xsi:type; otherwise the children are unqualified and String,
 * Integer, Long and Boolean carry their xsd type. A value of a registered Marshal's class always
 * carries the Marshal's type; any other class cannot be written.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	private SoapObject bodyOut;
	private SoapObject bodyIn;
	private List<Object[]> mappings = new ArrayList<Object[]>();	// {namespace, name, Class, Marshal}

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	@SuppressWarnings("rawtypes")
	public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
		mappings.add(new Object[] {namespace, name, clazz, marshal});
	}

	/**
	 * The first child of the answer's response element: a SoapObject when it has child elements
	 * or is empty, a SoapPrimitive when it holds text, null when it is nil or missing.
	 */
	public Object getResponse() {
		// When the response element has several children ksoap2 returns them all in a Vector; here
		// only the first is returned.
		if (bodyIn == null || bodyIn.getPropertyCount() == 0)
			return null;
		return bodyIn.getProperty(0);
	}

	@Override
	protected void writeBody(StringBuilder sb) {
		String ns = escape(bodyOut.namespace);
		if (dotNet)
			sb.append('<').append(bodyOut.name).append(" xmlns=\"").append(ns).append("\">");
		else
			sb.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(ns).append("\">");
		writeProperties(sb, bodyOut);
		sb.append(dotNet ? "</" : "</n0:").append(bodyOut.name).append('>');
	}

	private void writeProperties(StringBuilder sb, SoapObject so) {
		for (int i = 0; i < so.values.size(); i++) {
			String name = so.names.get(i);
			Object value = so.values.get(i);
			sb.append('<').append(name);
			if (value == null) {
				sb.append(" xsi:nil=\"true\"/>");
				continue;
			}
			Object[] m = mappingFor(value.getClass());
			if (m != null) {
				if (SoapEnvelope.XSD.equals(m[0]))
					sb.append(" xsi:type=\"xsd:").append(m[1]).append("\">");
				else
					sb.append(" xsi:type=\"t:").append(m[1]).append("\" xmlns:t=\"").append(escape((String) m[0])).append("\">");
				sb.append(escape(((Marshal) m[3]).writeInstance(value)));
			} else if (value instanceof SoapObject) {
				sb.append('>');
				writeProperties(sb, (SoapObject) value);
			} else if (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Boolean) {
				if (!dotNet)
					sb.append(" xsi:type=\"xsd:").append(value instanceof String ? "string" : value instanceof Integer ? "int"
							: value instanceof Long ? "long" : "boolean").append('"');
				sb.append('>').append(escape(value.toString()));
			} else
				throw new RuntimeException("Cannot serialize: " + value.getClass().getName() + " (property " + name + ")");
			sb.append("</").append(name).append('>');
		}
	}

	@SuppressWarnings("rawtypes")
	private Object[] mappingFor(Class clazz) {
		for (Object[] m : mappings)
			if (m[2] == clazz)
				return m;
		return null;
	}

	@Override
	protected void parseBody(XmlPullParser p) throws IOException, XmlPullParserException {
		Object o = readElement(p);
		bodyIn = o instanceof SoapObject ? (SoapObject) o : null;
	}

	/** Reads the element the parser stands on, leaving it on the element's end tag. */
	private Object readElement(XmlPullParser p) throws IOException, XmlPullParserException {
		String ns = p.getNamespace();
		String name = p.getName();
		String nil = p.getAttributeValue(SoapEnvelope.XSI, "nil");
		if ("true".equals(nil) || "1".equals(nil)) {
			skip(p);
			return null;
		}
		Marshal marshal = null;
		// Only Marshals added with addMapping are looked up; ksoap2 also maps xsd string, int,
		// long and boolean by default, reading such typed text as String, Integer, Long or
		// Boolean, where this gives a SoapPrimitive.
		String type = p.getAttributeValue(SoapEnvelope.XSI, "type");
		if (type != null) {
			int colon = type.indexOf(':');
			String typeNs = p.getNamespace(colon < 0 ? null : type.substring(0, colon));
			String typeName = type.substring(colon + 1);
			for (Object[] m : mappings)
				if (m[1].equals(typeName) && m[0].equals(typeNs))
					marshal = (Marshal) m[3];
		}
		SoapObject so = new SoapObject(ns, name);
		StringBuilder text = new StringBuilder();
		int ev;
		while ((ev = p.next()) != XmlPullParser.END_TAG) {
			if (ev == XmlPullParser.START_TAG) {
				String child = p.getName();
				so.addProperty(child, readElement(p));
			} else if (ev == XmlPullParser.TEXT)
				text.append(p.getText());
			else if (ev == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document");
		}
		if (marshal != null && so.getPropertyCount() == 0)
			return marshal.readInstance(text.toString().trim());
		if (so.getPropertyCount() == 0 && text.toString().trim().length() > 0)
			return new SoapPrimitive(ns, name, text.toString());
		return so;
	}
}
