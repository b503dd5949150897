// Stand-in for the outside library com.daoshun.lib, which no registry here serves.
// Written from the app's callers: only the members they use. Downloads for real
// over java.net.HttpURLConnection (so the JVM proxy setting applies).
package com.daoshun.lib.communication.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

import com.daoshun.lib.communication.data.DownloadParameter;

/** GETs a URL into the temp file, then moves it to the save file. */
public class DownloadAccessor {

	public interface OnProgressListener {
		/** totalSize is the reply's Content-Length, -1 if unknown. */
		void onProgress(long completedSize, long totalSize);
	}

	private static final int TIMEOUT = 20000;

	private OnProgressListener listener;
	private int interval;
	private volatile HttpURLConnection connection;
	private volatile boolean stopped;

	public DownloadAccessor(Context context) {
	}

	/** The listener is called at most once per intervalMs, and once at the end. */
	public void setOnProgressListener(OnProgressListener listener, int intervalMs) {
		this.listener = listener;
		this.interval = intervalMs;
	}

	/** TRUE when the file was saved, null when the download failed or was stopped. */
	public Boolean execute(String url, DownloadParameter parameter) {
		File temp = new File(parameter.getTempFilePath());
		File save = new File(parameter.getSaveFilePath());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			connection = conn;
			try {
				if (stopped) {
					return null;
				}
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				long total = conn.getContentLengthLong();
				mkParent(temp);
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				long done = 0;
				long last = System.currentTimeMillis();
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (stopped) {
							throw new InterruptedIOException("stopped");
						}
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						if (listener != null && now - last >= interval) {
							last = now;
							listener.onProgress(done, total);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (listener != null) {
					listener.onProgress(done, total);
				}
			} finally {
				conn.disconnect();
				connection = null;
			}
			mkParent(save);
			if (save.exists() && !save.delete() || !temp.renameTo(save)) {
				return null;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			temp.delete();
			return null;
		}
	}

	/** Aborts a running download; execute then returns null. */
	public void stop() {
		stopped = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private static void mkParent(File file) {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}
}
