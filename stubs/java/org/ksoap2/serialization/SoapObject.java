// Stand-in for the outside library ksoap2-android (org.ksoap2), which no registry here serves.
// Written from the app's callers: only the members they use.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A complex SOAP element: an ordered list of named properties (a name may
 * repeat). Values are Strings/numbers (requests), SoapPrimitive or nested
 * SoapObject (replies).
 */
public class SoapObject {

	private static class Property {
		final String name;
		final Object value;

		Property(String name, Object value) {
			this.name = name;
			this.value = value;
		}
	}

	private final String namespace;
	private final String name;
	private final List<Property> properties = new ArrayList<Property>();

	public SoapObject() {
		this("", "");
	}

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	/** Appends a property; a repeated name is added again, not replaced. */
	public SoapObject addProperty(String name, Object value) {
		properties.add(new Property(name, value));
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	/** The name of the property at index (used when writing the request). */
	String getPropertyName(int index) {
		return properties.get(index).name;
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	/** The first property of that name; throws RuntimeException if there is none. */
	public Object getProperty(String name) {
		Property p = find(name);
		if (p == null) {
			throw new RuntimeException("illegal property: " + name);
		}
		return p.value;
	}

	public String getPropertyAsString(int index) {
		return getProperty(index).toString();
	}

	public String getPropertyAsString(String name) {
		return getProperty(name).toString();
	}

	/** The value of that name, or null if there is none. */
	public Object getPropertySafely(String name) {
		// A missing name gives null here, where ksoap2 gives a NullSoapObject.
		Property p = find(name);
		return p == null ? null : p.value;
	}

	/** The value of that name as text, or "" if there is none (or it is null). */
	public String getPropertySafelyAsString(String name) {
		Object value = getPropertySafely(name);
		return value == null ? "" : value.toString();
	}

	/** As getPropertySafelyAsString, but "" also when the value is a SoapObject. */
	public String getPrimitivePropertySafelyAsString(String name) {
		Object value = getPropertySafely(name);
		return value == null || value instanceof SoapObject ? "" : value
				.toString();
	}

	private Property find(String name) {
		for (Property p : properties) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** name{prop=value; prop2=value2; } */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (Property p : properties) {
			sb.append(p.name).append('=').append(p.value).append("; ");
		}
		return sb.append('}').toString();
	}
}
