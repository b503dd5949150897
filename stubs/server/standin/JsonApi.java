// Stand-in of the app's backend servers, for tests and the README's start command: the JSON API
// (/userapi/v1/<name> user settings and alarm push, /hzdg/third/*.do task orders and appraisals).
// Start: java -cp <test classes>:<gson jar> standin.StandInServer [port]   (default port 4533)
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Data.TaskOrder;
import standin.Data.User;

/**
 * userapi answers {"ERRORCODE":"0","RESULT":...}; errors (no RESULT): EC00002 a parameter missing or
 * invalid, EC00003 no user with that userId (the app shows "用户id无法找到"), EC00004 no value stored
 * for the key. hzdg answers {"code":200,"msg":...}; 400 a parameter missing or invalid, 404 no such
 * user or order.
 */
final class JsonApi {

	private static final String[] SWITCHES = { "temperature", "cableCurrent", "residualCurrent" };
	private static final List<String> USERAPI = Arrays.asList("setUserInfo", "getUserInfo", "getUserAlarmSwitch",
			"setUserAlarmSwitch", "registerAlarmPush", "unregisterAlarmPush");

	private final Data d;

	JsonApi(Data d) {
		this.d = d;
	}

	/** The reply object for a /userapi/v1/ name, or null for an unknown name. */
	Map<String, Object> userApi(String name, Map<String, String> q) {
		String userId = q.get("userId"), deviceId = q.get("deviceId");
		if (!USERAPI.contains(name)) {
			return null;
		}
		if (userId == null || deviceId == null) {
			return error("EC00002");
		}
		User u = d.userById(userId);
		if (u == null) {
			return error("EC00003");
		}
		Object result = "";
		if ("setUserInfo".equals(name)) {
			String key = q.get("key");
			if (key == null) {
				u.devices.add(deviceId);
			} else if (q.get("value") == null) {
				return error("EC00002");
			} else {
				if (!u.deviceSettings.containsKey(deviceId)) {
					u.deviceSettings.put(deviceId, new HashMap<String, String>());
				}
				u.deviceSettings.get(deviceId).put(key, q.get("value"));
				result = q.get("value");
			}
		} else if ("getUserInfo".equals(name)) {
			String key = q.get("key");
			if (key == null) {
				return error("EC00002");
			}
			Map<String, String> own = u.deviceSettings.get(deviceId);
			result = own != null && own.containsKey(key) ? own.get(key) : u.settings.get(key);
			if (result == null) {
				return error("EC00004");
			}
		} else if ("getUserAlarmSwitch".equals(name)) {
			result = u.alarmSwitch;
		} else if ("setUserAlarmSwitch".equals(name)) {
			Map<String, Integer> set = new HashMap<String, Integer>();
			for (String key : SWITCHES) {
				String v = q.get(key);
				if (v != null && !v.equals("0") && !v.equals("1")) {
					return error("EC00002");
				} else if (v != null) {
					set.put(key, Integer.valueOf(v));
				}
			}
			if (set.isEmpty()) {
				return error("EC00002");
			}
			u.alarmSwitch.putAll(set);
		} else if ("registerAlarmPush".equals(name)) {
			u.pushDevices.add(deviceId);
		} else if ("unregisterAlarmPush".equals(name)) {
			u.pushDevices.remove(deviceId);
		}
		Map<String, Object> reply = error("0");
		reply.put("RESULT", result);
		return reply;
	}

	/** The reply object for /hzdg/third/userTaskOrder.do or userAppraise.do, or null for another path. */
	Map<String, Object> third(String path, Map<String, String> q) {
		if (path.endsWith("/userTaskOrder.do")) {
			String userId = q.get("userId");
			if (userId == null) {
				return code(400, "缺少参数userId");
			}
			if (d.userById(userId) == null) {
				return code(404, "用户不存在");
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (TaskOrder t : d.taskOrders) {
				if (t.userId.equals(userId)) {
					Map<String, Object> order = new LinkedHashMap<String, Object>();
					order.put("orderNo", t.orderNo);
					order.put("status", t.status);
					order.put("startWorkTime", format.format(new Date(t.startWorkTime * 1000)));
					order.put("realname", t.realname);
					list.add(order);
				}
			}
			Map<String, Object> reply = code(200, "成功");
			reply.put("taskOrderList", list);
			return reply;
		}
		if (path.endsWith("/userAppraise.do")) {
			String thirdId = q.get("thirdId"), orderNo = q.get("orderNo");
			if (thirdId == null || orderNo == null) {
				return code(400, "缺少参数");
			}
			TaskOrder order = null;
			for (TaskOrder t : d.taskOrders) {
				if (t.orderNo.equals(orderNo) && t.userId.equals(thirdId)) {
					order = t;
				}
			}
			if (order == null) {
				return code(404, "订单不存在");
			}
			int[] scores = new int[5];
			for (int i = 0; i < 5; i++) {
				scores[i] = SoapOps.toInt(q.get("appraise" + (i + 1)), -1);
				if (scores[i] < 0 || scores[i] > 100) {
					return code(400, "评分无效");
				}
			}
			Data.Appraisal a = new Data.Appraisal();
			a.orderNo = orderNo;
			a.thirdId = thirdId;
			a.appraise = scores;
			a.feedback = q.get("feedback");
			d.appraisals.add(a);
			order.status = 1;
			return code(200, "评价成功");
		}
		return null;
	}

	private static Map<String, Object> error(String code) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("ERRORCODE", code);
		return reply;
	}

	private static Map<String, Object> code(int code, String msg) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("code", code);
		reply.put("msg", msg);
		return reply;
	}
}
