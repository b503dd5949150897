/*
 * Tests the saved-items list that settings opens and the detail screens its rows lead to. Rows are
 * written straight into the app's database through WarningSaveInfoDao before the list opens:
 * snapshot writes device snapshots with type "0", and alarm writes alarms of type "1" or "2" built
 * from the server's data, so the screens show server-consistent names and ids. openSaves goes
 * through SettingActivity to use the real intent; shown idles the main looper and reads the
 * laid-out child, so recycled views are what get checked; row flattens a row to text. The tests
 * cover per-user listing and order, search, checking and deleting, the snapshot detail with late
 * alarm handling, and saved alarms opening AlarmDetailActivity.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;
import com.evbedor.anfang.data.WarningSaveInfo;
import com.evbedor.anfang.db.dao.WarningSaveInfoDao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import standin.Data;

import static com.evbedor.anfang.activity.WarningFragmentTest.text;
import static com.evbedor.anfang.activity.WarningFragmentTest.texts;
import static com.evbedor.anfang.activity.WarningFragmentTest.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 我的保存 (MySaveInfoActivity) and the saved snapshot's detail (MySaveDetailActivity). */
public class MySaveInfoActivityTest extends ServerTestBase {

	/**
	 * Records are separated by ":-:" and fields by commas; the tests show the detail row taking
	 * field 2 as the value (52.30A), the SMS taking field 5 (52.3A), and the explanation dialog
	 * taking field 6, which is empty for rows that show 正常.
	 */
	private static final String ITEMS = "A相电流,52.30A,2025-06-01 10:20:00,A相电流,52.3A,A相电流超过阈值40A:-:"
			+ "温度,35.00℃,2025-06-01 10:20:00,温度,35.0℃,:-:剩余电流,365mA,2025-06-01 10:20:00,剩余电流,365.0mA,"
			+ "剩余电流超过阈值300mA:-:环境温度,8.00℃,2025-06-01 10:20:00,环境温度,8.0℃,";

	private WarningSaveInfoDao dao;
	private MySaveInfoActivity saves;
	private ListView list;

	@Before
	public void login() throws Exception {
		loggedIn("admin", "anfang123");
		// The dao is created after loggedIn and works on the database the screens read, so rows
		// inserted here appear when the list opens.
		dao = new WarningSaveInfoDao(AnFangApplication.mDatabaseAnFang);
	}

	/** A device snapshot as the device detail screen saves it (time in ms, num = alarmed channels). */
	private void snapshot(String user, String place, String num, String state, long ms) throws Exception {
		WarningSaveInfo w = saved(user, "0", place);
		// Entity 1003 is the server entity whose alarms the late handling deals, and num lists the
		// alarmed channels: "0,2" matches the 报警 shown on rows 0 and 2 of the detail.
		w.setEntityName("1003");
		w.setNodeId("20021");
		w.setNum(num);
		w.setState(state);
		w.setLevel("1");
		// The time is kept as a millisecond string; 1748744460000 is 60000 ms after 1748744400000,
		// so that row's time reads one minute later.
		w.setTime(String.valueOf(ms));
		w.setSaveinfo(ITEMS);
		dao.insertMessage(w);
	}

	/** An alarm as AlarmDetailActivity saves it (type 1 from the history alarms, 2 from the recent ones). */
	private void alarm(String type, Data.Alarm a, String isDealed) throws Exception {
		Data.Entity e = server.data.entity(a.entity);
		WarningSaveInfo w = saved("admin", type, e.name);
		w.setEntityName(e.name);
		w.setOrgName(server.data.orgName(e));
		w.setNodeId(e.nodeId);
		w.setSensorNo(String.valueOf(a.sensor));
		w.setSensor(server.data.sensor(e, a.sensor).type);
		// Only a trailing ".0" is removed, so 78.5 stays "78.5" while 78.0 would become "78".
		w.setData(String.valueOf(a.value).replaceAll("\\.0$", "")); // as the server sends it
		w.setLevel(String.valueOf(a.level));
		w.setTime(String.valueOf(a.time));
		w.setIsDealed(isDealed);
		// Only history alarms (type "1") keep the alarm id in num; recent ones leave it null.
		w.setNum("1".equals(type) ? a.id : null);
		dao.insertMessage(w);
	}

	private static WarningSaveInfo saved(String user, String type, String place) {
		WarningSaveInfo w = new WarningSaveInfo();
		w.setUsername(user);
		w.setType(type);
		w.setLocationname(place);
		return w;
	}

	/** Settings → 我的保存. */
	private void openSaves() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.save_layout).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		saves = Robolectric.buildActivity(MySaveInfoActivity.class, intent).setup().get();
		list = (ListView) saves.findViewById(R.id.listview);
	}

	/** The row as the list shows it now (recycled views included). */
	private View shown(int position) {
		// Idling the main looper lets pending notifications and layout run, so the children
		// reflect the latest binding; getChildAt returns null for a row that is not laid out.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String row(View v) {
		// Gives "name|time|state" followed by "|data|dealt", with the last two left blank when
		// their views are not visible.
		return texts(v, R.id.name, R.id.time, R.id.state) + "|"
				+ (v.findViewById(R.id.mysave_item_data_ll).getVisibility() == View.VISIBLE ? text(v, R.id.mysave_item_data) : "")
				+ "|" + (v.findViewById(R.id.mysave_item_isdealed).getVisibility() == View.VISIBLE ? text(v, R.id.mysave_item_isdealed) : "");
	}

	private Intent tap(int position) {
		list.performItemClick(shown(position), position, position);
		return shadowOf(saves).getNextStartedActivity();
	}

	@Test
	public void listShowsTheUsersSavesNewestFirst() throws Exception {
		snapshot("admin", "冷库配电柜", "0,2", "报警", 1748744400000L);
		snapshot("admin", "1号配电箱", "-1", "正常", 1748744460000L);
		alarm("1", server.data.alarms.get(0), "0");
		alarm("2", server.data.alarms.get(3), null);
		// This snapshot belongs to another user, so the list shows only admin's four rows, in the
		// reverse of their insert order.
		snapshot("lisi", "办公楼总配电箱", "-1", "正常", 1748744520000L);
		openSaves();
		assertEquals(4, list.getAdapter().getCount());
		View[] rows = new View[4];
		for (int i = 0; i < 4; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
		}
		// Alarm rows format the alarm's time with two spaces between date and time, unlike the
		// snapshot rows below.
		String t0 = time(server.data.alarms.get(3).time, "yyyy-MM-dd  HH:mm:ss");
		String t1 = time(server.data.alarms.get(0).time, "yyyy-MM-dd  HH:mm:ss");
		// A recent alarm (type "2") shows no state text, shows its data as sensor and value with
		// unit, and shows no dealt text because isDealed is null.
		assertEquals("冷库配电柜|" + t0 + "||剩余电流:365mA|", row(rows[0]));
		// A history alarm shows its level as 主动告警 and its isDealed "0" as 未处理.
		assertEquals("2号配电箱|" + t1 + "|主动告警|温度:78.5℃|未处理", row(rows[1]));
		assertEquals("1号配电箱|2025-06-01 10:21:00|正常||", row(rows[2]));
		// A snapshot stored as 报警 shows 平台预警 in the state column, while one stored as 正常 shows 正常.
		assertEquals("冷库配电柜|2025-06-01 10:20:00|平台预警||", row(rows[3]));
	}

	@Test
	public void searchByPlaceName() throws Exception {
		snapshot("admin", "冷库配电柜", "0,2", "报警", 1748744400000L);
		alarm("1", server.data.alarms.get(0), "0");
		alarm("2", server.data.alarms.get(3), null);
		openSaves();
		((EditText) saves.findViewById(R.id.search_et)).setText("冷库");
		saves.findViewById(R.id.search_btn).performClick();
		// The text matches the place name, so both the snapshot and the recent alarm saved at
		// 冷库配电柜 are kept.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("冷库配电柜|2025-06-01 10:20:00|平台预警||", row(shown(1)));

		((EditText) saves.findViewById(R.id.search_et)).setText("");
		saves.findViewById(R.id.search_btn).performClick();
		// Searching with empty text brings back all three rows; here it is the search button that
		// restores them.
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void deleteCheckedRowsAndClearAll() throws Exception {
		for (int i = 1; i <= 10; i++) {
			// Ten rows with ids 1 to 10 and times one millisecond apart; only ids 1 and 10 contain
			// "甲库".
			snapshot("admin", i == 1 ? "甲库" : i == 10 ? "甲库东" : "乙库" + i, "-1", "正常", 1748744400000L + i);
		}
		snapshot("lisi", "丙库", "-1", "正常", 1748744400000L);
		openSaves();
		saves.findViewById(R.id.del_btn).performClick();
		assertEquals("没有选中的数据", ShadowToast.getTextOfLatestToast());
		// With nothing checked, deleting only shows a toast and opens no confirmation dialog.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok));

		((EditText) saves.findViewById(R.id.search_et)).setText("甲库");
		saves.findViewById(R.id.search_btn).performClick();
		shown(0).findViewById(R.id.check_btn).performClick(); // id 10
		shown(1).findViewById(R.id.check_btn).performClick(); // id 1
		// Searching again rebinds the rows, and the checks must survive it; the check on id 1 is
		// still shown before it is removed.
		saves.findViewById(R.id.search_btn).performClick(); // the rows are bound again
		assertTrue(shown(1).findViewById(R.id.check_img).isSelected());
		shown(1).findViewById(R.id.check_btn).performClick(); // id 1 unchecked
		saves.findViewById(R.id.del_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("删除选中项？", text(dialog.getWindow().getDecorView(), R.id.delete_title));
		dialog.findViewById(R.id.delete_ok).performClick();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("甲库", text(shown(0), R.id.name));
		// Only the checked row, id 10, is gone from the database.
		assertNull(dao.getSaveInfo(10));
		// The check set no longer holds the deleted id, so a second delete finds nothing checked.
		saves.findViewById(R.id.del_btn).performClick(); // the deleted row's check went with it
		assertEquals("没有选中的数据", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		saves.findViewById(R.id.clear_btn).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("删除所有项？", text(dialog.getWindow().getDecorView(), R.id.delete_title));
		dialog.findViewById(R.id.delete_ok).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// Clearing removed all ten of this user's rows, not only the one left by the search, and
		// kept the other user's row.
		assertEquals(1, dao.queryForAll().size()); // lisi's
	}

	private MySaveDetailActivity openSnapshot() throws Exception {
		snapshot("admin", "冷库配电柜", "0,2", "报警", System.currentTimeMillis());
		openSaves();
		Intent intent = tap(0);
		assertEquals(MySaveDetailActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MySaveDetailActivity.class, intent).setup().get();
	}

	private static String states(Activity detail) {
		String s = "";
		// The detail lays its rows out across two layouts, and both are read in order.
		for (int id : new int[] { R.id.one_layout, R.id.two_layout }) {
			LinearLayout layout = (LinearLayout) detail.findViewById(id);
			for (int i = 0; i < layout.getChildCount(); i++) {
				View item = layout.getChildAt(i);
				s += texts(item, R.id.name, R.id.value, R.id.state) + ";";
			}
		}
		return s;
	}

	@Test
	public void snapshotDetailRowsExplanationAndForward() throws Exception {
		MySaveDetailActivity detail = openSnapshot();
		assertEquals("冷库配电柜", text(detail.getWindow().getDecorView(), R.id.top_title));
		assertEquals("A相电流|52.30A|报警;温度|35.00℃|正常;剩余电流|365mA|报警;环境温度|8.00℃|正常;", states(detail));

		LinearLayout one = (LinearLayout) detail.findViewById(R.id.one_layout);
		// Only rows with an explanation get a click listener; A相电流's opens a dialog with its text.
		assertFalse(one.getChildAt(1).hasOnClickListeners());
		one.getChildAt(0).performClick();
		assertEquals("A相电流超过阈值40A", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.detail_info_tv));

		detail.findViewById(R.id.forward_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("通过短信转发设备运行报告？", text(dialog.getWindow().getDecorView(), R.id.detail_alarm_title));
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS uses each record's field 5 and the record's time, and "smsto:" with no number
		// leaves the recipient to the user.
		assertEquals("设备运行报告(2025-06-01 10:20:00):A相电流52.3A（报警）；温度35.0℃（正常）；剩余电流365.0mA（报警）；环境温度8.0℃（正常）；",
				sms.getStringExtra("sms_body"));
	}

	@Test
	public void lateAlarmHandlingDealsWithTheSnapshotsAlarms() throws Exception {
		final MySaveDetailActivity detail = openSnapshot();
		detail.findViewById(R.id.warning_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		// An empty message is rejected before any call is made.
		assertEquals("请输入处理信息", ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.detail_alarm_et)).setText("已断电检修");
		// Binding and closing a port gives one that refuses connections, so the handling call
		// fails and the stored state stays 报警.
		ServerSocket dead = new ServerSocket(0);
		dead.close();
		System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("报警", dao.getSaveInfo(1).getState());

		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// The dialog stays open after the failure, so the same OK button retries against the real
		// port.
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		// Handling the snapshot deals both alarms of its entity, and the typed message is stored
		// on them.
		assertTrue(server.data.alarms.get(2).isDealed && server.data.alarms.get(3).isDealed);
		assertEquals("已断电检修", server.data.alarms.get(3).message);
		assertEquals("A相电流|52.30A|正常;温度|35.00℃|正常;剩余电流|365mA|正常;环境温度|8.00℃|正常;", states(detail));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.warning_btn).getVisibility());
		// Afterwards every row shows 正常, the warning button is hidden, and the stored num becomes
		// "-1".
		assertEquals("-1", dao.getSaveInfo(1).getNum());

		detail.findViewById(R.id.back_layout).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// The list opened the detail for a result; handing it RESULT_OK makes the list reload and
		// show the new state.
		shadowOf(saves).receiveResult(shadowOf(saves).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("正常", text(shown(0), R.id.state));
	}

	@Test
	public void lateAlarmHandlingOfAChannelNotAmongTheSavedRows() throws Exception {
		snapshot("admin", "冷库配电柜", "2", "报警", System.currentTimeMillis());
		WarningSaveInfo w = dao.getSaveInfo(1);
		// Only the first record is kept, while num "2" names a channel that is not among the saved
		// rows; handling must still deal that channel's alarm.
		w.setSaveinfo(ITEMS.substring(0, ITEMS.indexOf(":-:"))); // only the first sensor's row was saved
		dao.update(w);
		openSaves();
		MySaveDetailActivity detail = Robolectric.buildActivity(MySaveDetailActivity.class, tap(0)).setup().get();
		detail.findViewById(R.id.warning_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.detail_alarm_et)).setText("已断电检修");
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.data.alarms.get(3).isDealed);
	}

	@Test
	public void savedAlarmsOpenTheAlarmDetail() throws Exception {
		alarm("1", server.data.alarms.get(0), "0");
		alarm("2", server.data.alarms.get(3), null);
		openSaves();
		ServerSocket dead = new ServerSocket(0);
		dead.close();
		System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
		// Position 1 is the history alarm, which was inserted first; with the closed port the
		// detail fetch fails.
		final AlarmDetailActivity failed = Robolectric.buildActivity(AlarmDetailActivity.class, tap(1)).setup().get();
		final Dialog submitting = ShadowDialog.getLatestDialog();
		waitFor(() -> !submitting.isShowing()); // the detail could not be fetched
		assertEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
		((EditText) failed.findViewById(R.id.recent_warning_msg)).setText("已复位");
		// The toast is reset so that the wait below sees only the toast from the deal attempt.
		ShadowToast.reset();
		failed.findViewById(R.id.recent_warning_deal).performClick();
		waitFor(() -> !submitting.isShowing() && ShadowToast.getLatestToast() != null);
		assertEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
		// A failed deal leaves the screen open and the server's alarm unhandled.
		assertFalse(failed.isFinishing() || server.data.alarms.get(0).isDealed);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		ShadowToast.reset();

		Intent intent = tap(1);
		final AlarmDetailActivity history = Robolectric.buildActivity(AlarmDetailActivity.class, intent).setup().get();
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertNull(ShadowToast.getLatestToast());
		// The history alarm's detail shows its organisation with the device in brackets, the
		// sensor, the level, the value and 未处理; the save button is hidden because the alarm is
		// already saved.
		assertEquals("历史告警详细信息|上海仓储中心（2号配电箱）|温度|主动告警|78.5|未处理", texts(history.getWindow().getDecorView(),
				R.id.top_title, R.id.recent_warning_org, R.id.recent_warning_sensor, R.id.recent_warning_level,
				R.id.recent_warning_data, R.id.recent_warning_state));
		assertEquals(View.INVISIBLE, history.findViewById(R.id.recent_warning_save).getVisibility());

		((EditText) history.findViewById(R.id.recent_warning_msg)).setText("已复位");
		history.findViewById(R.id.recent_warning_deal).performClick();
		waitFor(() -> history.isFinishing());
		assertTrue(server.data.alarms.get(0).isDealed);
		// Passing the detail's result code back to the list makes it reload, and the saved row now
		// shows 已处理.
		shadowOf(saves).receiveResult(intent, shadowOf(history).getResultCode(), null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("已处理", text(shown(1), R.id.mysave_item_isdealed));

		AlarmDetailActivity recent = Robolectric.buildActivity(AlarmDetailActivity.class, tap(0)).setup().get();
		assertEquals("最近告警详细信息|杭州配送站（冷库配电柜）|剩余电流|365", texts(recent.getWindow().getDecorView(),
				R.id.top_title, R.id.recent_warning_org, R.id.recent_warning_sensor, R.id.recent_warning_data));
		assertEquals(View.INVISIBLE, recent.findViewById(R.id.recent_warning_save).getVisibility());
		// A recent alarm's detail hides the whole state row.
		assertEquals(View.GONE, recent.findViewById(R.id.recent_warning_state_ll).getVisibility());
	}
}
