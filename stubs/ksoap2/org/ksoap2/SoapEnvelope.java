/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2), which no registry here serves.
 * Written from the calls the app makes; holds only what it uses.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP 1.1 envelope: writes the request document and reads the answer. A SOAP fault in the
 * answer is thrown as an IOException with the fault string as its message.
 */
public abstract class SoapEnvelope {
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The whole request document. */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// ksoap2 also writes a Header element, empty when no headers are set, and uses other
		// prefixes (v, i, d, c); here there is no Header.
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
			.append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
		writeBody(sb);
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/** Reads an answer; the parser is positioned before the document's root. */
	public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
		p.nextTag();
		p.require(XmlPullParser.START_TAG, ENV, "Envelope");
		while (p.nextTag() == XmlPullParser.START_TAG) {
			if (ENV.equals(p.getNamespace()) && "Body".equals(p.getName())) {
				boolean read = false;
				while (p.nextTag() == XmlPullParser.START_TAG) {
					if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName()))
						readFault(p);
					else if (!read) {
						parseBody(p);
						read = true;
					} else
						skip(p);
				}
			} else
				skip(p);
		}
	}

	private static void readFault(XmlPullParser p) throws IOException, XmlPullParserException {
		String code = null, text = null;
		while (p.nextTag() == XmlPullParser.START_TAG) {
			String name = p.getName();
			if ("faultcode".equals(name))
				code = p.nextText();
			else if ("faultstring".equals(name))
				text = p.nextText();
			else
				skip(p);
		}
		// ksoap2 throws a SoapFault, an IOException subclass that also keeps the fault code and
		// detail; here only the message carries the fault.
		throw new IOException(text != null ? text : "SOAP fault " + code);
	}

	/** Skips the element the parser stands on, leaving it on that element's end tag. */
	protected static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int ev = p.next();
			if (ev == XmlPullParser.START_TAG)
				depth++;
			else if (ev == XmlPullParser.END_TAG)
				depth--;
			else if (ev == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document");
		}
	}

	protected static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Appends the content of soap:Body. */
	protected abstract void writeBody(StringBuilder sb);

	/** Reads the first element of soap:Body (the parser stands on its start tag). */
	protected abstract void parseBody(XmlPullParser p) throws IOException, XmlPullParserException;
}
