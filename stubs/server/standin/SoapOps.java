// Stand-in of the app's backend servers, for tests and the README's start command: the SOAP
// operations of /public/ and /operator/, each answer computed from the request and the data.
// Start: java -cp <test classes>:<gson jar> standin.StandInServer [port]   (default port 4533)
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import standin.Data.Alarm;
import standin.Data.Entity;
import standin.Data.Org;
import standin.Data.Report;
import standin.Data.Sensor;
import standin.Data.User;

/**
 * Codes: 200 done, 400 a required field missing, 421 no such user, 422 wrong password,
 * 424 unknown session, 528 no such record (organisation, device, node, sensor, alarm), 404 unknown operation.
 */
final class SoapOps {

	private final Data d;

	SoapOps(Data d) {
		this.d = d;
	}

	/** Writes the reply fields (after code) into o and returns the code. */
	int call(String op, Xml.El r, Xml.Out o) {
		if ("UDCUSERLogin".equals(op)) {
			return login(r, o);
		}
		String sid = r.get("sessionId");
		User u = d.sessionUser(sid);
		if (u == null && !("UDCUSERGetEula".equals(op) && sid == null)) {
			return 424;
		}
		Xml.El p = r.child("param");
		if ("UDCUSERGetEula".equals(op)) {
			o.add("eulaVersion", d.eula.version).add("eulaData", d.eula.text);
		} else if ("UDCUSERGetAppVersionInfo".equals(op)) {
			String os = r.get("os");
			if (os != null && !"1".equals(os)) {
				return 528;
			}
			o.open("appVersion").add("version", d.appVersion.version)
					.add("downloadUrl", d.appVersion.downloadUrl).close("appVersion");
		} else if ("UDCUSERChangePassword".equals(op)) {
			String now = r.get("newPassWord");
			if (now == null || now.isEmpty()) {
				return 400;
			}
			if (!u.password.equals(r.get("oldPassword"))) {
				return 422;
			}
			u.password = now;
		} else if ("UDCUSERChangeUserBaseInfo".equals(op)) {
			if (p == null) {
				return 400;
			}
			if (p.child("description") != null) {
				u.description = p.get("description");
			}
			if (!p.all("mobilePhoneList").isEmpty()) {
				u.mobilePhoneList = texts(p.all("mobilePhoneList"));
			}
			if (!p.all("eMailList").isEmpty()) {
				u.eMailList = texts(p.all("eMailList"));
			}
		} else if ("UDCUSERCommitFeedback".equals(op)) {
			String comment = r.get("comment");
			if (comment == null || comment.trim().isEmpty()) {
				return 400;
			}
			Data.Feedback f = new Data.Feedback();
			f.userId = u.userId;
			f.time = r.get("time");
			f.systemVersion = r.get("systemVersion");
			f.comment = comment;
			d.feedbacks.add(f);
		} else if ("UDCCUGetorganizationList".equals(op)) {
			String id = r.get("id");
			if (id == null || d.org(id) == null) {
				return 528;
			}
			for (Org org : d.children(id, "1".equals(r.get("recursion")))) {
				o.open("organization").add("id", org.id).add("name", org.name).add("parentId", org.parent)
						.close("organization");
			}
		} else if ("UDCCUQueryOrgDataStatus".equals(op)) {
			return orgStatus(p, o);
		} else if ("UDCCUGetEntityListOfOrg".equals(op)) {
			String orgId = r.get("orgId");
			if (orgId == null || d.org(orgId) == null) {
				return 528;
			}
			for (Entity e : d.entitiesOf(orgId, false)) {
				o.open("entity").add("id", e.id).add("name", e.name).add("nodeId", e.nodeId)
						.add("orgId", e.org).close("entity");
			}
		} else if ("UDCCUQueryEntityDataStatus".equals(op)) {
			for (Xml.El id : p == null ? new ArrayList<Xml.El>() : p.all("entityIdList")) {
				entityStatus(id.text.trim(), o);
			}
		} else if ("UDCCUGetSensorListOfEntity".equals(op)) {
			Entity e = d.entity(r.get("entityId"));
			if (e == null) {
				return 528;
			}
			o.open("cuNodeList").add("nodeId", e.nodeId).add("sensorCount", e.sensors.size());
			for (Sensor s : e.sensors) {
				o.open("sensor").add("num", s.num).add("name", s.name).add("type", s.type)
						.add("thresholdValue", fmt(s.threshold)).close("sensor");
			}
			o.close("cuNodeList");
		} else if ("UDCCUQueryRealData".equals(op)) {
			return realData(p, o);
		} else if ("UDCCUQueryRecentAlarms".equals(op)) {
			recentAlarms(o);
		} else if ("UDCCUGetAlarmDetail".equals(op)) {
			Alarm a = findAlarm(r);
			if (a == null) {
				return 528;
			}
			alarmFields(a, o);
		} else if ("UDCCUDealWithAlarm".equals(op) || "UDCCUDealWithInstantAlarm".equals(op)) {
			return deal(r);
		} else if ("UDCCUQueryHistoryData".equals(op)) {
			return historyData(r, o);
		} else if ("UDCCUQueryHistoryAlarms".equals(op)) {
			return historyAlarms(r, o);
		} else if ("UDCCUGetInspectionReportListByOrgId".equals(op)) {
			String orgId = r.get("orgId");
			if (orgId == null || d.org(orgId) == null) {
				return 528;
			}
			List<Report> list = new ArrayList<Report>();
			for (Report rep : d.reports) {
				if (rep.org.equals(orgId)) {
					list.add(rep);
				}
			}
			o.add("totalCount", list.size());
			for (Report rep : page(list, r.get("start"), r.get("count"))) {
				o.open("report").add("reportId", rep.reportId).add("configName", rep.configName)
						.add("startTime", rep.startTime).add("endTime", rep.endTime).close("report");
			}
		} else {
			return 404;
		}
		return 200;
	}

	private int login(Xml.El r, Xml.Out o) {
		User u = d.user(r.get("userName"));
		if (u == null) {
			return 421;
		}
		if (!u.password.equals(r.get("password"))) {
			return 422;
		}
		String sid = UUID.randomUUID().toString().replace("-", "");
		d.sessions.put(sid, u.userName);
		o.add("sessionId", sid).add("userId", u.userId).add("alias", blank(u.alias))
				.add("description", blank(u.description));
		for (String phone : u.mobilePhoneList) {
			o.add("mobilePhoneList", phone);
		}
		for (String mail : u.eMailList) {
			o.add("eMailList", mail);
		}
		return 200;
	}

	/** One record per orgIdList, in request order; each recursion flag applies to the orgIdList before it. */
	private int orgStatus(Xml.El p, Xml.Out o) {
		if (p == null) {
			return 200;
		}
		List<String> ids = new ArrayList<String>();
		List<Boolean> deep = new ArrayList<Boolean>();
		for (Xml.El k : p.kids) {
			if (k.name.equals("orgIdList")) {
				ids.add(k.text.trim());
				deep.add(true);
			} else if (k.name.equals("recursion") && !ids.isEmpty()) {
				deep.set(ids.size() - 1, !"0".equals(k.text.trim()));
			}
		}
		for (int i = 0; i < ids.size(); i++) {
			long lastData = 0, lastAlarm = 0;
			int alarms = 0;
			if (d.org(ids.get(i)) != null) {
				for (Entity e : d.entitiesOf(ids.get(i), deep.get(i))) {
					lastData = Math.max(lastData, d.lastDataTime(e));
					for (Alarm a : d.alarmsOf(e, true)) {
						alarms++;
						lastAlarm = Math.max(lastAlarm, a.time);
					}
				}
			}
			o.open("orgDataStatus").add("orgId", ids.get(i)).add("lastDataTime", lastData)
					.add("alarmCount", alarms).add("lastAlarmTime", lastAlarm).close("orgDataStatus");
		}
		return 200;
	}

	/** lastDataTime, one sensorAlarmStatusVect per channel with an alarm not dealt with, then counts. */
	private void entityStatus(String id, Xml.Out o) {
		Entity e = d.entity(id);
		o.open("entityDataStatus").add("entityId", id).add("lastDataTime", e == null ? 0 : d.lastDataTime(e));
		List<Alarm> open = e == null ? new ArrayList<Alarm>() : d.alarmsOf(e, true);
		if (e != null) {
			for (Sensor s : e.sensors) {
				Alarm a = d.openAlarm(e, s.num);
				if (a != null) {
					o.open("sensorAlarmStatusVect").add("channel", s.num).add("alarmLevel", a.level)
							.close("sensorAlarmStatusVect");
				}
			}
		}
		o.add("alarmCount", open.size()).add("lastAlarmTime", open.isEmpty() ? 0 : open.get(0).time)
				.close("entityDataStatus");
	}

	/** The newest reading of each queried sensor, in request order; dataType 2 while its alarm is not dealt with. */
	private int realData(Xml.El p, Xml.Out o) {
		if (p == null) {
			return 400;
		}
		for (Xml.El q : p.all("queryInfoList")) {
			Entity e = d.entityByNode(q.get("nodeId"));
			Sensor s = e == null ? null : d.sensor(e, toInt(q.get("sensorNo"), -1));
			if (s == null) {
				return 528;
			}
			long t = d.lastDataTime(e);
			double v = d.value(e, s, t);
			Alarm a = d.openAlarm(e, s.num);
			o.open("realData").add("nodeId", e.nodeId).add("sensorNo", s.num).add("sensorName", s.name)
					.add("data", fmt(v)).add("time", t)
					.add("dataType", a != null && v > s.threshold ? 2 : 0).add("alarmLevel", a == null ? 0 : a.level)
					.close("realData");
		}
		return 200;
	}

	/** One record per device with alarms not dealt with (newest first), each alarm a sensorRecentAlarmList. */
	private void recentAlarms(Xml.Out o) {
		List<Entity> list = new ArrayList<Entity>();
		for (Entity e : d.entities) {
			if (!d.alarmsOf(e, true).isEmpty()) {
				list.add(e);
			}
		}
		while (!list.isEmpty()) {
			Entity newest = list.get(0);
			for (Entity e : list) {
				if (d.alarmsOf(e, true).get(0).time > d.alarmsOf(newest, true).get(0).time) {
					newest = e;
				}
			}
			list.remove(newest);
			o.open("recentAlarm").add("entityID", newest.id).add("entityName", newest.name)
					.add("nodeId", newest.nodeId).add("orgName", d.orgName(newest));
			for (Alarm a : d.alarmsOf(newest, true)) {
				Sensor s = d.sensor(newest, a.sensor);
				// name is the sensor's type: the app maps 电流/温度/剩余电流/环境温度 to its filter types
				o.open("sensorRecentAlarmList").add("name", s.type).add("num", s.num).add("data", fmt(a.value))
						.add("time", a.time).add("level", a.level).close("sensorRecentAlarmList");
			}
			o.close("recentAlarm");
		}
	}

	private Alarm findAlarm(Xml.El r) {
		String id = r.get("id");
		if (id != null && !id.isEmpty()) {
			return d.alarm(id);
		}
		Entity e = d.entityByNode(r.get("nodeId"));
		for (Alarm a : e == null ? new ArrayList<Alarm>() : d.alarmsOf(e, false)) {
			if (String.valueOf(a.sensor).equals(r.get("sensorNo")) && String.valueOf(a.time).equals(r.get("time"))) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Deals with the node's alarms on the listed sensors (sensorNo "2" or "0,2") that began at or
	 * before time (epoch seconds; no bound when absent or not a number) and stores the message.
	 */
	private int deal(Xml.El r) {
		Entity e = d.entityByNode(r.get("nodeId"));
		String message = r.get("message");
		if (e == null) {
			return 528;
		}
		if (message == null || message.trim().isEmpty() || r.get("sensorNo") == null) {
			return 400;
		}
		Set<Integer> nums = new HashSet<Integer>();
		for (String n : r.get("sensorNo").split(",")) {
			nums.add(toInt(n.trim(), -1));
		}
		long time = toLong(r.get("time"), Long.MAX_VALUE);
		boolean found = false;
		for (Alarm a : d.alarmsOf(e, false)) {
			if (nums.contains(a.sensor) && a.time <= time) {
				found = true;
				if (!a.isDealed) {
					a.isDealed = true;
					a.message = message;
					a.dealTime = Data.now();
				}
			}
		}
		return found ? 200 : 528;
	}

	/**
	 * The device's readings between beginTime and endTime, oldest first, rows startLine (1-based) on,
	 * count of them; then totalCount and count (the app reads the records between code and these two).
	 */
	private int historyData(Xml.El r, Xml.Out o) {
		Entity e = d.entity(r.get("entityId"));
		if (e == null) {
			return 528;
		}
		int sensorNo = toInt(r.get("sensorNo"), -1);
		long begin = toLong(r.get("beginTime"), Long.MIN_VALUE), end = toLong(r.get("endTime"), Long.MAX_VALUE);
		List<long[]> rows = new ArrayList<long[]>();
		List<Long> times = d.readingTimes(e);
		for (int i = times.size() - 1; i >= 0; i--) {
			long t = times.get(i);
			for (Sensor s : e.sensors) {
				if (t >= begin && t <= end && (sensorNo < 0 || s.num == sensorNo)) {
					rows.add(new long[] { t, s.num });
				}
			}
		}
		List<long[]> shown = page(rows, r.get("startLine"), r.get("count"));
		for (long[] row : shown) {
			Sensor s = d.sensor(e, (int) row[1]);
			double v = d.value(e, s, row[0]);
			Alarm a = d.alarmAt(e, s.num, row[0]);
			o.open("historyData").add("sensorNo", s.num).add("sensorName", s.name).add("data", fmt(v))
					.add("time", row[0]).add("orgName", d.orgName(e)).add("isAlarm", v > s.threshold ? 1 : 0)
					.add("alarmLevel", a == null ? 0 : a.level).close("historyData");
		}
		o.add("totalCount", rows.size()).add("count", shown.size());
		return 200;
	}

	/** The device's alarms in the time range, newest first, filtered by sensorNo/isDealed/level (-1, 255: all). */
	private int historyAlarms(Xml.El r, Xml.Out o) {
		Entity e = d.entity(r.get("entityId"));
		if (e == null) {
			return 528;
		}
		int sensorNo = toInt(r.get("sensorNo"), -1), dealt = toInt(r.get("isDealed"), 255),
				level = toInt(r.get("level"), -1);
		long begin = toLong(r.get("beginTime"), Long.MIN_VALUE), end = toLong(r.get("endTime"), Long.MAX_VALUE);
		List<Alarm> list = new ArrayList<Alarm>();
		for (Alarm a : d.alarmsOf(e, false)) {
			if (a.time >= begin && a.time <= end && (sensorNo < 0 || a.sensor == sensorNo)
					&& (dealt == 255 || dealt == (a.isDealed ? 1 : 0)) && (level < 0 || a.level == level)) {
				list.add(a);
			}
		}
		o.add("totalCount", list.size());
		for (Alarm a : page(list, r.get("startLine"), r.get("count"))) {
			o.open("historyAlarm");
			alarmFields(a, o);
			o.close("historyAlarm");
		}
		return 200;
	}

	private void alarmFields(Alarm a, Xml.Out o) {
		Entity e = d.entity(a.entity);
		Sensor s = d.sensor(e, a.sensor);
		o.add("id", a.id).add("entityId", e.id).add("entityName", e.name).add("nodeId", e.nodeId)
				.add("orgName", d.orgName(e)).add("sensorNo", a.sensor).add("sensorName", s.name)
				.add("data", fmt(a.value)).add("time", a.time).add("level", a.level)
				.add("isDealed", a.isDealed ? 1 : 0);
		if (a.message == null || a.message.isEmpty()) {
			o.empty("messageDigest"); // the app shows its placeholder for an empty messageDigest
		} else {
			o.add("messageDigest", a.message);
		}
	}

	/** Items start (1-based) on, count of them (0 or absent: all). */
	private static <T> List<T> page(List<T> list, String start, String count) {
		int from = Math.min(list.size(), Math.max(0, toInt(start, 1) - 1));
		int n = toInt(count, 0);
		return list.subList(from, n > 0 ? Math.min(list.size(), from + n) : list.size());
	}

	private static List<String> texts(List<Xml.El> els) {
		List<String> list = new ArrayList<String>();
		for (Xml.El el : els) {
			list.add(el.text.trim());
		}
		return list;
	}

	private static String blank(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	static String fmt(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	static int toInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	static long toLong(String s, long otherwise) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}
}
