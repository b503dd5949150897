// Stand-in of the app's backend servers (the SOAP web service and the JSON/HTTP API), for tests and
// the README's start command. The app reaches it through the JVM proxy setting
// (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so it dispatches on the request path only.
// Start (from the project folder, after mvn test-compile):
//   java -cp target/test-classes:<gson jar> standin.StandInServer [port]   (default port 4533;
//   data file: system property standin.data, else ./stubs/server/data.json)
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.Data.Alarm;
import standin.Data.Entity;
import standin.Data.Org;
import standin.Data.Report;

/**
 * Paths: /public/ and /operator/ SOAP 1.1/1.2 (operation = first element in Body), /userapi/v1/<name>
 * and /hzdg/third/*.do JSON (params from the query and a form body), /UDCWeb/... the report page,
 * and the APK at the path of appVersion.downloadUrl.
 */
public class StandInServer {

	/** The in-memory state: what data.json gave, as the requests since changed it. */
	public final Data data;

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final SoapOps soap;
	private final JsonApi json;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	private StandInServer(Data data, int port) throws IOException {
		this.data = data;
		soap = new SoapOps(data);
		json = new JsonApi(data);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "text/plain;charset=utf-8", String.valueOf(e));
				} finally {
					ex.close();
				}
			}
		});
		http.start();
	}

	/** Loads the data file afresh and listens on port (0: any free port) of 127.0.0.1. */
	public static StandInServer start(int port) throws IOException {
		File file = new File(System.getProperty("standin.data", "stubs/server/data.json"));
		return new StandInServer(Data.load(file), port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4533);
		System.out.println("Stand-in server listening on 127.0.0.1:" + server.port()
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port() + ")");
	}

	private void serve(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		synchronized (data) {
			if (path.startsWith("/public") || path.startsWith("/operator")) {
				soap(ex, body);
			} else if (path.startsWith("/userapi/v1/")) {
				json(ex, json.userApi(path.substring("/userapi/v1/".length()), params(ex, body)));
			} else if (path.startsWith("/hzdg/third/")) {
				json(ex, json.third(path, params(ex, body)));
			} else if (path.startsWith("/UDCWeb/")) {
				report(ex, params(ex, body));
			} else if (path.equals(URI.create(data.appVersion.downloadUrl).getPath())) {
				byte[] apk = data.appVersion.apkContent.getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				ex.sendResponseHeaders(200, apk.length);
				ex.getResponseBody().write(apk);
			} else {
				send(ex, 404, "text/plain;charset=utf-8", "no such path: " + path);
			}
		}
	}

	private void soap(HttpExchange ex, byte[] body) throws Exception {
		if (!"POST".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Allow", "POST");
			send(ex, 405, "text/plain;charset=utf-8", "POST a SOAP envelope here");
			return;
		}
		Xml.El envelope;
		try {
			envelope = Xml.parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			send(ex, 400, "text/plain;charset=utf-8", "not XML: " + e.getMessage());
			return;
		}
		Xml.El op = Xml.operation(envelope);
		if (!"Envelope".equals(envelope.name) || op == null) {
			send(ex, 400, "text/plain;charset=utf-8", "no SOAP envelope with an operation in its Body");
			return;
		}
		Xml.Out fields = new Xml.Out();
		int code = soap.call(op.name, op, fields);
		boolean v12 = Xml.SOAP12.equals(envelope.namespace);
		send(ex, 200, v12 ? "application/soap+xml;charset=utf-8" : "text/xml;charset=utf-8",
				Xml.reply(envelope.namespace, op.name, op.namespace, code, fields));
	}

	private void json(HttpExchange ex, Map<String, Object> reply) throws IOException {
		if (reply == null) {
			send(ex, 404, "text/plain;charset=utf-8", "no such API: " + ex.getRequestURI().getPath());
		} else {
			send(ex, 200, "application/json;charset=utf-8", gson.toJson(reply));
		}
	}

	/** The inspection report named by reportId, as a page built from the data of its period. */
	private void report(HttpExchange ex, Map<String, String> q) throws IOException {
		if (data.sessionUser(q.get("sessionId")) == null) {
			send(ex, 403, "text/html;charset=utf-8", "<html><body><p>会话不存在，请重新登录</p></body></html>");
			return;
		}
		Report rep = null;
		for (Report r : data.reports) {
			if (r.reportId.equals(q.get("reportId"))) {
				rep = r;
			}
		}
		if (rep == null) {
			send(ex, 404, "text/html;charset=utf-8", "<html><body><p>报告不存在</p></body></html>");
			return;
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Org org = data.org(rep.org);
		StringBuilder devices = new StringBuilder(), alarms = new StringBuilder();
		for (Entity e : data.entitiesOf(org.id, true)) {
			int count = 0, dealt = 0;
			for (Alarm a : data.alarmsOf(e, false)) {
				if (a.time >= rep.startTime && a.time <= rep.endTime) {
					count++;
					dealt += a.isDealed ? 1 : 0;
					alarms.append(row(minute.format(new Date(a.time * 1000)), e.name, data.sensor(e, a.sensor).name,
							SoapOps.fmt(a.value), a.level == 0 ? "主动告警" : "平台预警", a.isDealed ? "已处理" : "未处理"));
				}
			}
			devices.append(row(e.name, data.orgName(e), String.valueOf(e.sensors.size()), String.valueOf(count),
					String.valueOf(dealt)));
		}
		String html = "<html><head><meta charset=\"utf-8\"><title>" + Xml.escape(rep.configName)
				+ "</title></head><body><h1>" + Xml.escape(rep.configName) + "</h1><p>" + Xml.escape(org.name)
				+ "　监测周期：" + day.format(new Date(rep.startTime * 1000)) + " 至 "
				+ day.format(new Date(rep.endTime * 1000)) + "</p><h2>设备</h2><table>"
				+ row("设备", "机构", "传感器数", "告警次数", "已处理") + devices + "</table><h2>告警记录</h2><table>"
				+ row("时间", "设备", "传感器", "数值", "级别", "状态") + alarms + "</table></body></html>";
		send(ex, 200, "text/html;charset=utf-8", html);
	}

	private static String row(String... cells) {
		StringBuilder sb = new StringBuilder("<tr>");
		for (String c : cells) {
			sb.append("<td>").append(Xml.escape(c)).append("</td>");
		}
		return sb.append("</tr>").toString();
	}

	/** Parameters of the query string and of a form-encoded body. */
	private static Map<String, String> params(HttpExchange ex, byte[] body) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String s : new String[] { query == null ? "" : query, new String(body, "UTF-8") }) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
