// Stand-in for the outside library ksoap2-android (org.ksoap2), which no registry here serves.
// Written from the app's callers: only the members they use.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.Writer;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes a SoapObject body as plain nested elements and reads the reply's body
 * into SoapObject / SoapPrimitive values.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/**
	 * The app always sets both to true; that is the one form written here:
	 * the child elements take the operation's namespace as default namespace
	 * and carry no xsi:type.
	 */
	public boolean dotNet;
	public boolean implicitTypes;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	@Override
	protected void writeBody(Writer writer) throws IOException {
		SoapObject body = (SoapObject) bodyOut;
		writer.write("<" + body.getName());
		if (body.getNamespace() != null && body.getNamespace().length() > 0) {
			writer.write(" xmlns=\"" + escape(body.getNamespace()) + "\"");
		}
		writer.write(">");
		writeProperties(writer, body);
		writer.write("</" + body.getName() + ">");
	}

	private void writeProperties(Writer writer, SoapObject object)
			throws IOException {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.getPropertyName(i);
			Object value = object.getProperty(i);
			if (value == null) {
				writer.write("<" + name + " i:nil=\"true\" />");
			} else if (value instanceof SoapObject) {
				writer.write("<" + name + ">");
				writeProperties(writer, (SoapObject) value);
				writer.write("</" + name + ">");
			} else {
				writer.write("<" + name + ">" + escape(String.valueOf(value))
						+ "</" + name + ">");
			}
		}
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The Body's first child is always a SoapObject named after its element. */
	@Override
	protected Object parseBody(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// A Fault element in the Body is read like any other, into a SoapObject named Fault,
		// unlike ksoap2, which builds a SoapFault for it.
		SoapObject body = new SoapObject(parser.getNamespace(),
				parser.getName());
		readChildren(parser, body, new StringBuilder());
		return body;
	}

	/**
	 * Reads the element the parser is on: child elements give a SoapObject
	 * (named "anyType", as no type is given), text alone a SoapPrimitive, an
	 * empty element an empty SoapObject.
	 */
	private Object readValue(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		SoapObject object = new SoapObject(namespace, "anyType");
		StringBuilder text = new StringBuilder();
		boolean hasChildren = readChildren(parser, object, text);
		if (!hasChildren && text.length() > 0) {
			return new SoapPrimitive(namespace, name, text.toString());
		}
		return object;
	}

	/** Adds each child element to object, collects the text; true if any child. */
	private boolean readChildren(XmlPullParser parser, SoapObject object,
			StringBuilder text) throws IOException, XmlPullParserException {
		boolean hasChildren = false;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				hasChildren = true;
				String name = parser.getName();
				object.addProperty(name, readValue(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				return hasChildren;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
	}
}
