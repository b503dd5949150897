// Stand-in for the outside library ksoap2-android (org.ksoap2), which no registry here serves.
// Written from the app's callers: only the members they use, doing real SOAP 1.1 / 1.2
// over java.net.HttpURLConnection (so the JVM proxy setting applies).
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Log;
import android.util.Xml;

/** Posts a SOAP envelope to a URL and reads the reply into the envelope. */
public class HttpTransportSE {

	private static final String TAG = "HttpTransportSE";
	private static final int TIMEOUT = 20000;

	/** When true, the request and the reply are written to the log. */
	public boolean debug;

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Sends envelope.bodyOut and sets envelope.bodyIn from the reply. A reply
	 * status other than 200 throws IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope)
			throws IOException, XmlPullParserException {
		StringWriter request = new StringWriter();
		envelope.write(request);
		byte[] out = request.toString().getBytes("UTF-8");
		// The request and the reply are logged here, unlike ksoap2, which stores them in
		// requestDump and responseDump when debug is set.
		if (debug) {
			Log.d(TAG, url + " <- " + request);
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(out.length);
			if (envelope.version == SoapEnvelope.VER12) {
				connection.setRequestProperty("Content-Type",
						"application/soap+xml;charset=utf-8");
			} else {
				connection.setRequestProperty("Content-Type",
						"text/xml;charset=utf-8");
				connection.setRequestProperty("SOAPAction", "\""
						+ (soapAction == null ? "" : soapAction) + "\"");
			}
			OutputStream os = connection.getOutputStream();
			os.write(out);
			os.close();

			int status = connection.getResponseCode();
			// A 202 reply fails here too, with a plain IOException; ksoap2 accepts 202 and throws
			// its HttpResponseException for other statuses.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP request failed, HTTP status: "
						+ status);
			}
			byte[] reply = readAll(connection.getInputStream());
			if (debug) {
				Log.d(TAG, url + " -> " + new String(reply, "UTF-8"));
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(reply), null);
			envelope.parse(parser);
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
