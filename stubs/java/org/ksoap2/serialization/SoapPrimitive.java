// Stand-in for the outside library ksoap2-android (org.ksoap2), which no registry here serves.
// Written from the app's callers: only the members they use.
package org.ksoap2.serialization;

/** A reply element that holds only text; toString() is that text. */
public class SoapPrimitive {

	private final String namespace;
	private final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	@Override
	public String toString() {
		return value;
	}
}
