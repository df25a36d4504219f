/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2.serialization), which no registry here
 * serves. Written from the calls the app makes; holds only what it uses.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with named child values (properties), in order. A value is a String, Integer, Long,
 * Boolean, null, a nested SoapObject, or any type a registered Marshal writes; read from an
 * answer it is a SoapObject, a SoapPrimitive, null (xsi:nil) or a Marshal's value.
 */
public class SoapObject {
	String namespace;
	String name;
	List<String> names = new ArrayList<String>();
	List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public int getPropertyCount() {
		return values.size();
	}

	public String getPropertyAsString(int index) {
		Object v = values.get(index);
		return v == null ? null : v.toString();
	}

	/** The named property as text; a missing name fails. */
	public String getPropertyAsString(String name) {
		int i = names.indexOf(name);
		if (i < 0)
			throw new RuntimeException("illegal property: " + name);
		return getPropertyAsString(i);
	}

	/** The named property as text, or defaultValue when it is missing or nil. */
	public String getPropertySafelyAsString(String name, String defaultValue) {
		int i = names.indexOf(name);
		Object v = i < 0 ? null : values.get(i);
		return v == null ? defaultValue : v.toString();
	}

	/** An empty element reads as "" (so an empty text field stays empty). */
	@Override
	public String toString() {
		// ksoap2 prints an empty SoapObject as its name followed by {}, so text taken from such a
		// property differs there.
		if (values.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++)
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
