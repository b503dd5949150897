// Stand-in for the outside library ksoap2-android (org.ksoap2), which no registry here serves.
// Written from the app's callers: only the members they use, doing real SOAP 1.1 / 1.2.
package org.ksoap2;

import java.io.IOException;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP envelope: writes the request around {@link #bodyOut} and reads the
 * reply's body into {@link #bodyIn}.
 */
public abstract class SoapEnvelope {

	public static final int VER11 = 110;
	public static final int VER12 = 120;

	private static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public int version;
	/** The object read from the reply's Body. */
	public Object bodyIn;
	/** The object written into the request's Body. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The envelope namespace of this SOAP version. */
	private String getEnvelopeNamespace() {
		return version == VER12 ? ENV12 : ENV11;
	}

	/**
	 * Always writes an empty Header, where ksoap2 writes the elements of headerOut.
	 */
	public void write(Writer writer) throws IOException {
		writer.write("<v:Envelope xmlns:v=\"" + getEnvelopeNamespace()
				+ "\" xmlns:i=\"" + XSI + "\"><v:Header/><v:Body>");
		writeBody(writer);
		writer.write("</v:Body></v:Envelope>");
	}

	public void parse(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String env = getEnvelopeNamespace();
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG
				&& "Header".equals(parser.getName())) {
			// The Header is skipped, where ksoap2 keeps its elements in headerIn.
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, env, "Body");
		parser.nextTag();
		bodyIn = null;
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			bodyIn = parseBody(parser);
		}
	}

	protected abstract void writeBody(Writer writer) throws IOException;

	/** Reads the element the parser is on (the Body's first child). */
	protected abstract Object parseBody(XmlPullParser parser)
			throws IOException, XmlPullParserException;

	private static void skip(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
	}
}
