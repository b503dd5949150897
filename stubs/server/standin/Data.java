// Stand-in of the app's backend servers, for tests and the README's start command: its data model,
// loaded from stubs/server/data.json at each server start and changed in memory only.
// Start: java -cp <test classes>:<gson jar> standin.StandInServer [port]   (default port 4533)
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Everything the stand-in servers know. Times in data.json are offsets from the moment of loading
 * (minutes or days ago); in memory they are epoch seconds. Tests read and change the public fields.
 */
public class Data {

	public static class User {
		public String userName, password, userId, alias = "";
		/** JSON text of the app's data.UserDescription, or null. */
		public String description;
		public List<String> mobilePhoneList = new ArrayList<String>(), eMailList = new ArrayList<String>();
		/** temperature / cableCurrent / residualCurrent, each 0 or 1. */
		public Map<String, Integer> alarmSwitch = new LinkedHashMap<String, Integer>();
		/** Default values of the userapi keys (e.g. isAlarmPush) for a device that set none. */
		public Map<String, String> settings = new HashMap<String, String>();
		/** deviceId -> key -> value, set by userapi setUserInfo. */
		public Map<String, Map<String, String>> deviceSettings = new HashMap<String, Map<String, String>>();
		/** Devices bound by setUserInfo, and those registered for alarm push. */
		public Set<String> devices = new LinkedHashSet<String>(), pushDevices = new LinkedHashSet<String>();
	}

	public static class Org {
		public String id, name, parent;
		/** How many weekly inspection reports the organisation has, newest ending yesterday. */
		public int weeklyReports;
	}

	public static class Sensor {
		/** The sensor number, which is also its channel: its position in the device's list. */
		public int num;
		public String name, type;
		/** Readings are base + swing * sin(daily cycle), except inside an alarm's window. */
		public double threshold, base, swing;
	}

	public static class Entity {
		public String id, nodeId, name, org;
		/** null: live, a reading every interval up to now; else the data stopped this long before start. */
		public Integer lastDataMinutesAgo;
		public List<Sensor> sensors = new ArrayList<Sensor>();
	}

	public static class Alarm {
		public String id, entity, message;
		public int sensor, level;
		public double value;
		public long minutesAgo;
		/** How long the readings stayed at value; null: until now. */
		public Long minutes;
		public boolean isDealed;
		/** Epoch seconds: start of the alarm, end of its window (0 = open), when it was dealt with. */
		public long time, end, dealTime;
	}

	public static class Report {
		public String reportId, org, configName;
		public long startTime, endTime;
	}

	public static class TaskOrder {
		public String orderNo, userId, realname;
		public int status, startWorkDaysAgo;
		public long startWorkTime;
	}

	public static class Appraisal {
		public String orderNo, thirdId, feedback;
		public int[] appraise;
	}

	public static class Feedback {
		public String userId, time, systemVersion, comment;
	}

	public static class Eula {
		public int version;
		public String text;
	}

	public static class AppVersion {
		public String version, downloadUrl;
		/** The body served at downloadUrl's path. */
		public String apkContent;
	}

	public Eula eula;
	public AppVersion appVersion;
	public int readingIntervalMinutes = 10, historyDays = 7;
	public List<User> users = new ArrayList<User>();
	public List<Org> orgs = new ArrayList<Org>();
	public List<Entity> entities = new ArrayList<Entity>();
	public List<Alarm> alarms = new ArrayList<Alarm>();
	public List<TaskOrder> taskOrders = new ArrayList<TaskOrder>();

	/** Epoch seconds of loading: "now" of data.json's offsets. */
	public long startTime;
	/** sessionId -> login name. */
	public Map<String, String> sessions = new HashMap<String, String>();
	public List<Report> reports = new ArrayList<Report>();
	public List<Feedback> feedbacks = new ArrayList<Feedback>();
	public List<Appraisal> appraisals = new ArrayList<Appraisal>();

	public static Data load(File file) throws IOException {
		Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
			// data.json writes each description as a JSON object; the servers keep and send its text
			for (JsonElement u : root.getAsJsonArray("users")) {
				JsonElement d = u.getAsJsonObject().get("description");
				if (d != null && d.isJsonObject()) {
					u.getAsJsonObject().addProperty("description", d.toString());
				}
			}
			Data data = new Gson().fromJson(root, Data.class);
			data.init(System.currentTimeMillis() / 1000);
			return data;
		} finally {
			in.close();
		}
	}

	private void init(long now) {
		startTime = now;
		for (int i = 0; i < alarms.size(); i++) {
			Alarm a = alarms.get(i);
			a.id = String.valueOf(i + 1);
			a.time = now - a.minutesAgo * 60;
			a.end = a.minutes == null ? 0 : a.time + a.minutes * 60;
			a.dealTime = a.isDealed ? a.time + 600 : 0;
		}
		for (Org o : orgs) {
			for (int k = 0; k < o.weeklyReports; k++) {
				Report r = new Report();
				r.reportId = String.valueOf(reports.size() + 1);
				r.org = o.id;
				r.configName = o.name + "第" + (o.weeklyReports - k) + "期监测周报";
				r.endTime = now - (k * 7L + 1) * 86400;
				r.startTime = r.endTime - 7 * 86400;
				reports.add(r);
			}
		}
		for (TaskOrder t : taskOrders) {
			t.startWorkTime = now - t.startWorkDaysAgo * 86400L;
		}
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public User user(String userName) {
		for (User u : users) {
			if (u.userName.equals(userName)) {
				return u;
			}
		}
		return null;
	}

	public User userById(String userId) {
		for (User u : users) {
			if (u.userId.equals(userId)) {
				return u;
			}
		}
		return null;
	}

	public User sessionUser(String sessionId) {
		return sessionId == null ? null : user(sessions.get(sessionId));
	}

	public Org org(String id) {
		for (Org o : orgs) {
			if (o.id.equals(id)) {
				return o;
			}
		}
		return null;
	}

	public List<Org> children(String orgId, boolean recursive) {
		List<Org> list = new ArrayList<Org>();
		for (Org o : orgs) {
			if (orgId.equals(o.parent)) {
				list.add(o);
				if (recursive) {
					list.addAll(children(o.id, true));
				}
			}
		}
		return list;
	}

	/** The devices of an organisation, and of all its sub-organisations when recursive. */
	public List<Entity> entitiesOf(String orgId, boolean recursive) {
		Set<String> ids = new LinkedHashSet<String>();
		ids.add(orgId);
		if (recursive) {
			for (Org o : children(orgId, true)) {
				ids.add(o.id);
			}
		}
		List<Entity> list = new ArrayList<Entity>();
		for (Entity e : entities) {
			if (ids.contains(e.org)) {
				list.add(e);
			}
		}
		return list;
	}

	public Entity entity(String id) {
		for (Entity e : entities) {
			if (e.id.equals(id)) {
				return e;
			}
		}
		return null;
	}

	public Entity entityByNode(String nodeId) {
		for (Entity e : entities) {
			if (e.nodeId.equals(nodeId)) {
				return e;
			}
		}
		return null;
	}

	public Sensor sensor(Entity e, int num) {
		for (Sensor s : e.sensors) {
			if (s.num == num) {
				return s;
			}
		}
		return null;
	}

	public String orgName(Entity e) {
		Org o = org(e.org);
		return o == null ? "" : o.name;
	}

	public Alarm alarm(String id) {
		for (Alarm a : alarms) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	/** The device's alarms, newest first; only those not dealt with when undealtOnly. */
	public List<Alarm> alarmsOf(Entity e, boolean undealtOnly) {
		List<Alarm> list = new ArrayList<Alarm>();
		for (Alarm a : alarms) {
			if (a.entity.equals(e.id) && !(undealtOnly && a.isDealed)) {
				list.add(a);
			}
		}
		Collections.sort(list, new Comparator<Alarm>() {
			public int compare(Alarm a, Alarm b) {
				return Long.compare(b.time, a.time);
			}
		});
		return list;
	}

	/** The newest alarm of this sensor not yet dealt with, or null. */
	public Alarm openAlarm(Entity e, int num) {
		for (Alarm a : alarmsOf(e, true)) {
			if (a.sensor == num) {
				return a;
			}
		}
		return null;
	}

	/** Epoch seconds of the device's newest reading. */
	public long lastDataTime(Entity e) {
		long step = readingIntervalMinutes * 60L;
		if (e.lastDataMinutesAgo != null) {
			return startTime - e.lastDataMinutesAgo * 60L;
		}
		return startTime + (now() - startTime) / step * step;
	}

	/** Epoch seconds of every reading of the device, newest first, over the last historyDays. */
	public List<Long> readingTimes(Entity e) {
		List<Long> times = new ArrayList<Long>();
		long first = startTime - historyDays * 86400L;
		for (long t = lastDataTime(e); t >= first; t -= readingIntervalMinutes * 60L) {
			times.add(t);
		}
		return times;
	}

	/** The alarm whose window holds time t on this sensor, or null. */
	public Alarm alarmAt(Entity e, int num, long t) {
		for (Alarm a : alarms) {
			if (a.entity.equals(e.id) && a.sensor == num && a.time <= t && (a.end == 0 || t < a.end)) {
				return a;
			}
		}
		return null;
	}

	/** The sensor's reading at time t, rounded to 2 decimals. */
	public double value(Entity e, Sensor s, long t) {
		Alarm a = alarmAt(e, s.num, t);
		double v = a != null ? a.value
				: s.base + s.swing * Math.sin(2 * Math.PI * (t - startTime) / 86400.0 + s.num);
		return Math.round(v * 100) / 100.0;
	}
}
