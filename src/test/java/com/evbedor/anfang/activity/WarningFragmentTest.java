/*
 * Exercises the recent-alarm tab of MenuActivity and AlarmDetailActivity against the server's
 * alarm list. openTab builds MenuActivity with the tab chosen by an intent extra and keeps the
 * controller and the tab's ListView in fields, which row, sensors and openDetail then read, so
 * openTab must run first. Rows are read by asking the adapter for a fresh view per position,
 * shifted by one past the pull header. Between steps the tests change server data and drive the
 * screens again through clicks, touch events or a pause and resume.
 */
package com.evbedor.anfang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;
import com.evbedor.anfang.data.WarningSaveInfo;
import com.evbedor.anfang.db.dao.WarningInfoDao;
import com.evbedor.anfang.db.dao.WarningSaveInfoDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 最近报警 tab (WarningFragment in MenuActivity) and the alarm detail it opens (AlarmDetailActivity). */
public class WarningFragmentTest extends ServerTestBase {

	private ActivityController<MenuActivity> menu;
	private ListView list;

	/** Opens the main screen on its warning tab, as the footer tab of other screens does, and waits for rows. */
	private void openTab(final int rows) throws Exception {
		menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("change", "warning")).setup();
		list = (ListView) menu.get().getFront().getView().findViewById(R.id.listview);
		// The adapter also counts the pull header, so openTab(2) waits for a count of 3.
		waitFor(() -> list.getAdapter().getCount() == rows + 1);
	}

	/** Each row as drawn: sensor and value, device, organisation, time, level (position 0 is the pull header). */
	private String row(int position) {
		return texts(list.getAdapter().getView(position + 1, null, list), R.id.name, R.id.entity_name, R.id.location_name,
				R.id.time, R.id.state);
	}

	private List<String> sensors() {
		List<String> names = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			// Keeps the first line of the name view, the sensor name without its value, and starts
			// at 1 to skip the header.
			names.add(text(list.getAdapter().getView(i, null, list), R.id.name).split("\n")[0]);
		}
		return names;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The texts of the views, joined by |. */
	static String texts(View parent, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			s.append(i > 0 ? "|" : "").append(text(parent, ids[i]));
		}
		return s.toString();
	}

	static String time(long seconds, String pattern) {
		// Takes seconds, as the alarm times are kept, and formats them in the JVM's default time
		// zone: 60 becomes 60000 ms after the epoch.
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}

	/** A new alarm on the office building's current sensor, not yet dealt with. */
	private Data.Alarm newCurrentAlarm() {
		// The caller may still change the returned alarm, as the type-filter test does, and those
		// changes happen outside this lock.
		synchronized (server.data) {
			Data.Alarm a = new Data.Alarm();
			a.id = "99";
			a.entity = "1004";
			a.level = 1;
			a.value = 61.6;
			// A minute before Data.now(); after the reload, the pull-down test finds this alarm in
			// the first row.
			a.time = Data.now() - 60;
			server.data.alarms.add(a);
			return a;
		}
	}

	private AlarmDetailActivity openDetail(int position) {
		// Shifts by one past the header and passes the same number as both position and id; the
		// started intent is read from the MenuActivity shadow.
		list.performItemClick(list.getAdapter().getView(position + 1, null, list), position + 1, position + 1);
		Intent intent = shadowOf(menu.get()).getNextStartedActivity();
		return Robolectric.buildActivity(AlarmDetailActivity.class, intent).setup().get();
	}

	@Test
	public void recentAlarmsAreListedAndPullDownReloads() throws Exception {
		loggedIn("admin", "anfang123");
		openTab(2);
		assertEquals("剩余电流\n365mA|冷库配电柜|杭州配送站|" + time(server.data.alarms.get(3).time, "yyyy-MM-dd HH:mm:ss")
				+ "|主动告警", row(0));
		assertEquals("温度\n79℃|2号配电箱|上海仓储中心|" + time(server.data.alarms.get(0).time, "yyyy-MM-dd HH:mm:ss")
				+ "|主动告警", row(1));

		Data.Alarm current = newCurrentAlarm();
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 300 (down, move, up within 100 ms) pulls the list down to reload
		// it; with the new alarm the count becomes 4, the header plus three rows.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
		waitFor(() -> list.getAdapter().getCount() == 4);
		// The value 61.6 is drawn rounded as 62A, and this alarm's level 1 gets a label of its
		// own, unlike the two older rows.
		assertEquals("电流\n62A|办公楼总配电箱|北京办公楼|" + time(current.time, "yyyy-MM-dd HH:mm:ss")
				+ "|平台预警", row(0));
	}

	@Test
	public void typeFilterNarrowsTheList() throws Exception {
		loggedIn("admin", "anfang123");
		newCurrentAlarm();
		Data.Alarm environment = newCurrentAlarm();
		// The second alarm becomes id 98 on entity 1001 with sensor 3, two minutes old, so
		// together with the two listed alarms the tab holds four rows.
		environment.id = "98";
		environment.entity = "1001";
		environment.sensor = 3;
		environment.time -= 60;
		openTab(4);
		String[][] cases = { { "电流", "[电流]" }, { "温度", "[温度]" }, { "剩余电流", "[剩余电流]" }, { "环境温度", "[环境温度]" },
				{ "全部", "[电流, 环境温度, 剩余电流, 温度]" } };
		// The ids follow the order of cases; the all-types choice comes last, so every narrow
		// filter is checked before the full list comes back.
		int[] ids = { R.id.type_two, R.id.type_three, R.id.type_four, R.id.type_five, R.id.type_one };
		WarningInfoDao dao = new WarningInfoDao(AnFangApplication.mDatabaseAnFang);
		for (int i = 0; i < ids.length; i++) {
			menu.get().getFront().getView().findViewById(R.id.type_btn).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView type = (TextView) dialog.findViewById(ids[i]);
			assertEquals(cases[i][0], type.getText().toString());
			type.performClick();
			assertFalse(dialog.isShowing());
			assertEquals(cases[i][1], sensors().toString());
			// For each type, the rows shown must match the count that the local WarningInfoDao
			// keeps for that type name.
			assertEquals(sensors().size(), dao.getSraechCount(cases[i][0]));
		}
	}

	@Test
	public void alarmDetailShowsTheRowsFields() throws Exception {
		loggedIn("admin", "anfang123");
		openTab(2);
		AlarmDetailActivity detail = openDetail(0);
		// The detail puts two spaces between date and clock, unlike the list, shows the value
		// without its unit, and gives the device in full-width brackets after the organisation.
		assertEquals("最近告警详细信息|杭州配送站（冷库配电柜）|剩余电流|主动告警|365|"
				+ time(server.data.alarms.get(3).time, "yyyy-MM-dd  HH:mm:ss"), texts(detail.getWindow().getDecorView(),
				R.id.top_title, R.id.recent_warning_org, R.id.recent_warning_sensor, R.id.recent_warning_level,
				R.id.recent_warning_data, R.id.recent_warning_time));
		assertEquals(View.GONE, detail.findViewById(R.id.recent_warning_state_ll).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.recent_warning_save).getVisibility());
	}

	@Test
	public void dealingWithAnAlarmStoresItAndDropsItFromTheList() throws Exception {
		loggedIn("admin", "anfang123");
		openTab(2);
		// Row 1 is the server's first alarm, as the order checked in the listing test shows.
		final AlarmDetailActivity detail = openDetail(1);
		detail.findViewById(R.id.recent_warning_deal).performClick();
		assertEquals("请输入处理信息", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.recent_warning_msg)).setText("已派人检修");
		// With no sessions the deal request is refused: the session toast appears, then the
		// network-failure toast, and the detail stays open with nothing stored locally or on the
		// server.
		server.data.sessions.clear(); // refused: the session is gone
		detail.findViewById(R.id.recent_warning_deal).performClick();
		waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast("会话不存在"));
		assertFalse(detail.isFinishing() || server.data.alarms.get(0).isDealed);
		assertEquals(0, new WarningSaveInfoDao(AnFangApplication.mDatabaseAnFang).getWarning("").size());

		// A fresh login gives a new session, and the same detail screen, with its message still
		// typed, then succeeds and closes.
		loggedIn("admin", "anfang123");
		detail.findViewById(R.id.recent_warning_deal).performClick();
		waitFor(() -> detail.isFinishing());
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(server.data.alarms.get(0).isDealed);
		assertEquals("已派人检修", server.data.alarms.get(0).message);
		List<WarningSaveInfo> saved = new WarningSaveInfoDao(AnFangApplication.mDatabaseAnFang).getWarning("");
		assertEquals(1, saved.size());
		assertEquals("2", saved.get(0).getType());
		assertEquals("2号配电箱", saved.get(0).getEntityName());

		// Pausing and resuming the menu reloads the tab: the dealt alarm is gone, leaving the
		// header and one row.
		menu.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("[剩余电流]", sensors().toString());
	}

	@Test
	public void savingAnAlarmShowsItUnderMySaves() throws Exception {
		loggedIn("admin", "anfang123");
		openTab(2);
		AlarmDetailActivity detail = openDetail(0);
		detail.findViewById(R.id.recent_warning_save).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定保存当前信息吗？", text(dialog.getWindow().getDecorView(), R.id.detail_alarm_title));
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		MySaveInfoActivity saves = Robolectric.buildActivity(MySaveInfoActivity.class).setup().get();
		ListView rows = (ListView) saves.findViewById(R.id.listview);
		// This list has no header, so one saved alarm gives a count of 1 at position 0; its value
		// line joins sensor name, value and unit.
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("冷库配电柜", text(row, R.id.name));
		assertEquals("剩余电流:365mA", text(row, R.id.mysave_item_data));
	}

	@Test
	public void refusedListClosesTheLoadingDialog() throws Exception {
		loggedIn("admin", "anfang123");
		server.data.sessions.clear(); // the session has expired
		Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("change", "warning")).setup();
		// Read right after setup; the test then checks that the refusal closes this dialog.
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowToast.showedToast("会话不存在"));
		assertFalse(loading.isShowing());
	}

	@Test
	public void reLoginFirstWhenAutoLoginIsOnAndNetErrorWhenItFails() throws Exception {
		loggedIn("admin", "anfang123");
		AnFangApplication.mUserInfo.setAuto(true);
		server.data.sessions.clear();
		// Even with the sessions cleared, the tab fills with two rows because auto-login is on.
		openTab(2);

		// A wrong stored password makes the new login fail on the next resume: the network-failure
		// toast is shown and the two earlier rows stay, giving a count of 3 with the header.
		AnFangApplication.mUserInfo.setLoginPassWord("wrong");
		menu.pause().resume();
		waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, list.getAdapter().getCount());
	}
}
