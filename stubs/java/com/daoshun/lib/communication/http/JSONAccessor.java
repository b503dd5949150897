// Stand-in for the outside library com.daoshun.lib, which no registry here serves.
// Written from the app's callers: only the members they use. Posts for real over
// java.net.HttpURLConnection (so the JVM proxy setting applies) and parses with Gson.
package com.daoshun.lib.communication.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Posts the params form-encoded to a URL and maps the JSON reply onto a class
 * with Gson; any failure gives null.
 */
public class JSONAccessor {

	private static final String TAG = "JSONAccessor";
	private static final int TIMEOUT = 20000;

	private final Gson gson = new GsonBuilder().setDateFormat(
			"yyyy-MM-dd HH:mm:ss").create();
	private HashMap<String, String> headers;
	private boolean jsonLog;
	private volatile HttpURLConnection connection;

	/**
	 * The app only passes method 2; every request is sent the one way the
	 * app's servers take: a form-encoded POST.
	 */
	public JSONAccessor(Context context, int method) {
	}

	/** Extra request headers sent with each request. */
	public void setHeader(HashMap<String, String> headers) {
		this.headers = headers;
	}

	/** When true, each request and its reply are written to the log. */
	public void enableJsonLog(boolean enable) {
		jsonLog = enable;
	}

	/** The reply mapped onto type, or null on any failure or non-200 status. */
	public <T> T execute(String url, HashMap<String, Object> params,
			Class<T> type) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, Object> e : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=')
							.append(URLEncoder.encode(
									String.valueOf(e.getValue()), "UTF-8"));
				}
			}
			byte[] body = form.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				if (jsonLog) {
					Log.d(TAG, url + "?" + form + " -> HTTP " + status);
				}
				return null;
			}
			String json = read(conn.getInputStream());
			if (jsonLog) {
				Log.d(TAG, url + "?" + form + " -> " + json);
			}
			return gson.fromJson(json, type);
		} catch (Exception e) {
			if (jsonLog) {
				Log.d(TAG, url + " failed", e);
			}
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			connection = null;
		}
	}

	/** Aborts a running request; execute then returns null. */
	public void stop() {
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
