/*
 * Drives the organisation browsing screens under Robolectric against the test server: the
 * information tab's summary and region list, drilling down from region to site to device, search,
 * footer tabs, failed calls and the result returned on back. Every test first logs in through
 * loggedIn from the base class, because each screen's calls need a session. The static helpers are
 * shared: openList builds the list screen from the same name and id extras a tap puts on its
 * intent and polls until the adapter holds the expected rows, row renders one row through the
 * adapter, and tap clicks a row and pops the intent it started. failCall replaces the AsyncTask
 * executor so that one chosen call goes to a closed port while the others reach the server.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Executor;

import standin.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The information tab (InformationFragment in MenuActivity) and its organisation lists (InformationListActivity). */
public class InformationTest extends ServerTestBase {

	/** Opens an organisation's list as the information tab or a parent list opens it, and waits for its rows. */
	static InformationListActivity openList(String name, String id, final int rows) throws Exception {
		Intent intent = new Intent().putExtra("name", name).putExtra("id", id);
		// setup() runs create, start and resume, which starts the loading calls; the rows arrive
		// later, so the caller cannot read the adapter straight away.
		final InformationListActivity list = Robolectric.buildActivity(InformationListActivity.class, intent).setup().get();
		// Waits for the exact count rather than for any rows, so a list that has been only partly
		// filled is still waited for.
		waitFor(() -> listOf(list).getAdapter().getCount() == rows);
		return list;
	}

	/**
	 * The menu's information tab and the list screen both use R.id.listview, so one lookup serves
	 * both.
	 */
	static ListView listOf(android.app.Activity activity) {
		return (ListView) activity.findViewById(R.id.listview);
	}

	/** Name, state text and date text of a row as the list draws it. */
	static String row(ListView list, int position, int stateId) {
		// A null convertView makes the adapter inflate a fresh row, so nothing left over from an
		// earlier binding shows; recycledRowDropsTheAlarmDate passes a used row instead.
		View row = list.getAdapter().getView(position, null, list);
		// The state view differs by screen, list_state_detail on the menu and state on the list
		// screen, so the caller names it; " dated" is added only when list_date has text, e.g.
		// "华东区域 报警 dated" against "华北区域 正常".
		return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(stateId)).getText()
				+ (((TextView) row.findViewById(R.id.list_date)).getText().length() > 0 ? " dated" : "");
	}

	/** Taps a row the way a user does and returns the screen it starts. */
	static Intent tap(android.app.Activity activity, int position) {
		ListView list = listOf(activity);
		// The position is also passed as the row id; the assertions below rely only on the started
		// intent.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// getNextStartedActivity removes the intent from the queue, so a second tap reads the next
		// one, and it returns null if nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void overviewShowsSummaryAndOrganisations() throws Exception {
		loggedIn("admin", "anfang123");
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		final MenuActivity menu = controller.get();
		final ListView list = listOf(menu);
		// The adapter is null until the fragment's first load finishes, so both conditions are
		// needed before the count can be read.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("报警", ((TextView) menu.findViewById(R.id.state)).getText().toString());
		TextView count = (TextView) menu.findViewById(R.id.warningcount_tv);
		assertEquals(View.VISIBLE, count.getVisibility());
		// The count view is shown while alarms are unhandled; the second half of this test hides
		// it by dealing every alarm.
		assertEquals("3 个", count.getText().toString());
		assertEquals("华东区域 报警 dated", row(list, 0, R.id.list_state_detail));
		assertEquals("华北区域 正常", row(list, 1, R.id.list_state_detail));
		Intent open = tap(menu, 0);
		assertEquals(InformationListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("华东区域", open.getStringExtra("name"));
		// The id extra "2" is the region's server id, the one
		// drillDownShowsSubOrganisationsAndDevices opens.
		assertEquals("2", open.getStringExtra("id"));

		// once every alarm is dealt with, a refresh shows 正常 without the old count
		for (Data.Alarm alarm : server.data.alarms) {
			alarm.isDealed = true;
		}
		// Pausing and resuming makes the screen load again, and that is how the changed server
		// data is picked up.
		controller.pause().resume();
		waitFor(() -> "正常".equals(((TextView) menu.findViewById(R.id.state)).getText().toString()));
		assertEquals(View.GONE, count.getVisibility());
	}

	@Test
	public void overviewRefreshFollowsTheServer() throws Exception {
		loggedIn("admin", "anfang123");
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		final ListView list = listOf(controller.get());
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// a new region: the list hears of the longer list at once, and the alarm lists stay in step
		Data.Org org = new Data.Org();
		org.id = "4";
		org.name = "华南区域";
		// With parent "1" the new org joins the same top-level list as the two regions, so the
		// count goes from 2 to 3.
		org.parent = "1";
		// The server reads this data on its own thread, so the change is made under the same lock.
		synchronized (server.data) {
			server.data.orgs.add(org);
		}
		controller.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The ListView's own count is checked as well as the adapter's, which proves the adapter
		// told the view about the longer list.
		assertEquals(3, list.getCount());
		// Both alarm lists are filled by the same refresh, so the test waits for the progress
		// dialog to close before comparing their sizes.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(AnFangApplication.mWarningList.size(), AnFangApplication.mWarningStateList.size());

		// the session is gone: the refusal closes the progress dialog
		server.data.sessions.clear();
		controller.pause().resume();
		waitFor(() -> ShadowToast.showedToast("会话不存在"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void drillDownShowsSubOrganisationsAndDevices() throws Exception {
		loggedIn("admin", "anfang123");
		InformationListActivity region = openList("华东区域", "2", 2);
		// Rows on the list screen use R.id.state; a region's children here are sub-organisations.
		assertEquals("上海仓储中心 报警 dated", row(listOf(region), 0, R.id.state));
		assertEquals("杭州配送站 报警 dated", row(listOf(region), 1, R.id.state));
		Intent sub = tap(region, 0);
		assertEquals("上海仓储中心", sub.getStringExtra("name"));
		assertEquals("21", sub.getStringExtra("id"));

		// The next list is opened from the extras of the tapped row's intent, as the screen itself
		// would.
		InformationListActivity site = openList(sub.getStringExtra("name"), sub.getStringExtra("id"), 2);
		assertEquals("1号配电箱 正常", row(listOf(site), 0, R.id.state));
		assertEquals("2号配电箱 报警", row(listOf(site), 1, R.id.state));
		// Position 1 is the alarmed device; its intent carries offline "0" and num "1", while a
		// device whose states failed carries offline "1" and num "-1" (see
		// failedCallsStillShowTheRest).
		Intent device = tap(site, 1);
		assertEquals(InformationDetailActivity.class.getName(), device.getComponent().getClassName());
		assertEquals("2号配电箱", device.getStringExtra("name"));
		assertEquals("上海仓储中心", device.getStringExtra("orgname"));
		assertEquals("0", device.getStringExtra("offline"));
		assertEquals("1", device.getStringExtra("num"));
		assertEquals("21", device.getStringExtra("orgId"));
		assertEquals("1002", device.getStringExtra("id"));
	}

	@Test
	public void searchFiltersByNameAndRejectsEmptyText() throws Exception {
		loggedIn("admin", "anfang123");
		InformationListActivity site = openList("北京办公楼", "31", 2);
		View search = site.findViewById(R.id.list_search_btn);
		// Searching with empty text only shows a toast and leaves both rows in place.
		search.performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		assertEquals(2, listOf(site).getAdapter().getCount());

		EditText text = (EditText) site.findViewById(R.id.list_search_et);
		text.setText("车库");
		search.performClick();
		// The filter keeps rows whose name contains the text, so "车库" leaves the one matching
		// device.
		assertEquals(1, listOf(site).getAdapter().getCount());
		assertEquals("地下车库配电箱 离线", row(listOf(site), 0, R.id.state));
		// After filtering, position 0 maps to the filtered device, so the intent is that offline
		// device's.
		assertEquals("1", tap(site, 0).getStringExtra("offline"));

		text.setText("");
		// Clearing the text restores both rows without a second search tap, so the list follows
		// the text as it changes.
		assertEquals(2, listOf(site).getAdapter().getCount());
	}

	@Test
	public void footerTabsOpenHistoryWarningAndReportScreens() throws Exception {
		loggedIn("admin", "anfang123");
		final InformationListActivity site = openList("上海仓储中心", "21", 2);
		site.findViewById(R.id.module_history).performClick();
		Intent history = shadowOf(site).getNextStartedActivity();
		assertEquals(HistoryListActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("上海仓储中心", history.getStringExtra("name"));
		assertEquals("21", history.getStringExtra("id"));

		site.findViewById(R.id.module_warning).performClick();
		Intent warning = shadowOf(site).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), warning.getComponent().getClassName());
		// The warning tab does not open a screen of its own; it returns to MenuActivity with
		// change "warning".
		assertEquals("warning", warning.getStringExtra("change"));

		// the report tab works once the organisation's report count has arrived: 14 reports, so the newest opens
		waitFor(() -> site.findViewById(R.id.module_report).hasOnClickListeners());
		site.findViewById(R.id.module_report).performClick();
		Intent report = shadowOf(site).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("21", report.getStringExtra("orgId"));
		assertEquals("上海仓储中心", report.getStringExtra("name"));

		// a region without reports of its own opens the report list instead
		final InformationListActivity region = openList("华东区域", "2", 2);
		waitFor(() -> region.findViewById(R.id.module_report).hasOnClickListeners());
		region.findViewById(R.id.module_report).performClick();
		Intent reports = shadowOf(region).getNextStartedActivity();
		assertEquals(ReportListActivity.class.getName(), reports.getComponent().getClassName());
		assertEquals("2", reports.getStringExtra("id"));
	}

	/** Runs the screen's calls one after another; the call numbered fail (from 0) meets no server. */
	void failCall(final int fail) throws Exception {
		// Binding port 0 picks a free port, and closing it leaves a port where connections are
		// refused.
		ServerSocket dead = new ServerSocket(0);
		dead.close();
		final int deadPort = dead.getLocalPort();
		// The replacement executor runs each AsyncTask call in the order it is submitted, counting
		// the calls in n.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			int n;

			public void execute(Runnable call) {
				// The app's HTTP goes through the JVM proxy setting, so the port set just before a
				// call chooses where that call goes; with fail 1, call 0 reaches server.port(),
				// call 1 meets the closed port, and every later call reaches the server again.
				System.setProperty("http.proxyPort", String.valueOf(n++ == fail ? deadPort : server.port()));
				// The call runs on the submitting thread, so the property is still as set when the
				// call connects.
				call.run();
			}
		});
	}

	@Test
	public void failedCallsStillShowTheRest() throws Exception {
		loggedIn("admin", "anfang123");
		// the sub-organisation list fails: the devices show and the progress closes
		failCall(0);
		openList("上海仓储中心", "21", 2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the device list fails: the sub-organisations show and the progress closes
		failCall(1);
		openList("华东区域", "2", 2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the device states fail: the devices show offline and open without alarm channels
		failCall(3);
		InformationListActivity site = openList("上海仓储中心", "21", 2);
		assertEquals("2号配电箱 离线", row(listOf(site), 1, R.id.state));
		Intent device = tap(site, 1);
		assertEquals("1", device.getStringExtra("offline"));
		assertEquals("-1", device.getStringExtra("num"));
	}

	@Test
	public void backWithTypeReturnsTheState() throws Exception {
		loggedIn("admin", "anfang123");
		// The "type" extra is what makes the screen hand back a result when the user leaves it.
		Intent intent = new Intent().putExtra("name", "上海仓储中心").putExtra("id", "21").putExtra("type", "1");
		InformationListActivity site = Robolectric.buildActivity(InformationListActivity.class, intent).setup().get();
		waitFor(() -> listOf(site).getAdapter().getCount() == 2);
		site.findViewById(R.id.back_layout).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
		// The result carries state true and echoes the "type" extra; the second half checks the
		// hardware back key gives the same result.
		assertTrue(shadowOf(site).getResultIntent().getBooleanExtra("state", false));
		assertEquals("1", shadowOf(site).getResultIntent().getStringExtra("type"));

		InformationListActivity again = Robolectric.buildActivity(InformationListActivity.class, intent).setup().get();
		waitFor(() -> listOf(again).getAdapter().getCount() == 2);
		// Only ACTION_DOWN is sent; the screen finishes on that alone.
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("state", false));
		assertEquals("1", shadowOf(again).getResultIntent().getStringExtra("type"));
	}

	@Test
	public void recycledRowDropsTheAlarmDate() throws Exception {
		loggedIn("admin", "anfang123");
		for (Data.Alarm alarm : server.data.alarms) {
			// The or-assignment keeps alarms that were already dealt dealt and also deals those on
			// entity 1003, which is what turns 杭州配送站 to 正常 while 上海仓储中心 stays alarmed.
			alarm.isDealed |= "1003".equals(alarm.entity);
		}
		InformationListActivity region = openList("华东区域", "2", 2);
		ListView list = listOf(region);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_date).getVisibility());
		// Rebinding row 0's view for position 1 checks that the adapter hides the date again; if
		// it only set the date when one exists, the stale date from row 0 would still show.
		row = list.getAdapter().getView(1, row, list);
		assertEquals("杭州配送站 正常", ((TextView) row.findViewById(R.id.name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.state)).getText());
		assertEquals(View.GONE, row.findViewById(R.id.list_date).getVisibility());
	}
}
