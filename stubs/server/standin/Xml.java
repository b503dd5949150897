// Stand-in of the app's backend servers, for tests and the README's start command: the SOAP XML
// helpers (reading a request envelope, writing a reply in the request's SOAP version).
// Start: java -cp <test classes>:<gson jar> standin.StandInServer [port]   (default port 4533)
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** SOAP 1.1 / 1.2 envelopes, matched by local names only. */
final class Xml {

	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** An element of a request: its local name, text and child elements. */
	static final class El {
		final String name, namespace;
		String text = "";
		boolean nil;
		final List<El> kids = new ArrayList<El>();

		El(String name, String namespace) {
			this.name = name;
			this.namespace = namespace;
		}

		/** The first child named so, or null. */
		El child(String n) {
			for (El k : kids) {
				if (k.name.equals(n)) {
					return k;
				}
			}
			return null;
		}

		/** The children named so, in document order. */
		List<El> all(String n) {
			List<El> list = new ArrayList<El>();
			for (El k : kids) {
				if (k.name.equals(n)) {
					list.add(k);
				}
			}
			return list;
		}

		/** Text of the element named so among the children, else deeper down; null when absent or nil. */
		String get(String n) {
			El k = child(n);
			if (k != null) {
				return k.nil ? null : k.text.trim();
			}
			for (El c : kids) {
				String v = c.get(n);
				if (v != null) {
					return v;
				}
			}
			return null;
		}
	}

	/** Reads an envelope; returns the Envelope element (namespace = the SOAP version's). */
	static El parse(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return convert(f.newDocumentBuilder().parse(in).getDocumentElement());
	}

	private static El convert(Element e) {
		String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
		El el = new El(name, e.getNamespaceURI());
		el.nil = "true".equals(e.getAttributeNS(XSI, "nil")) || "true".equals(e.getAttributeNS(XSI, "null"));
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				el.kids.add(convert((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		el.text = text.toString();
		return el;
	}

	/** The first element inside Body: the operation. */
	static El operation(El envelope) {
		El body = envelope.child("Body");
		return body == null || body.kids.isEmpty() ? null : body.kids.get(0);
	}

	/** Writes reply fields: leaf elements with text, nested records, in call order. */
	static final class Out {
		final StringBuilder sb = new StringBuilder();

		/** A leaf element; nothing when value is null (the app must never get an empty field). */
		Out add(String name, Object value) {
			if (value != null) {
				sb.append('<').append(name).append('>').append(escape(String.valueOf(value)))
						.append("</").append(name).append('>');
			}
			return this;
		}

		Out empty(String name) {
			sb.append('<').append(name).append("/>");
			return this;
		}

		Out open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		Out close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}
	}

	/** The whole reply envelope: code first, then the fields, in the request's envelope namespace. */
	static String reply(String envNs, String op, String opNs, int code, Out fields) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(escape(envNs)).append("\"><v:Body><").append(op)
				.append("Response xmlns=\"").append(escape(opNs == null ? "" : opNs)).append("\"><code>")
				.append(code).append("</code>");
		if (code == 200 && fields != null) {
			sb.append(fields.sb);
		}
		return sb.append("</").append(op).append("Response></v:Body></v:Envelope>").toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
