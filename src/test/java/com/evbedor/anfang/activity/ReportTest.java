/*
 * Walks through the weekly-report screens. ReportListActivity shows an organisation tree with
 * alarm states and a search box, and a node opens either a deeper tree or ReportActivity with that
 * organisation's paged reports. A report opens in ReportWebActivity, where a long press offers
 * sharing by SMS or mail. Each screen is built from the Intent the previous one started, which
 * started waits for and checks. pull and share simulate the gestures the screens listen for, and
 * every test starts logged in as admin.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;
import com.evbedor.anfang.view.SupportScrollEventWebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weekly-report tree, an organisation's paged reports, one report page and sharing it. */
public class ReportTest extends ServerTestBase {

	@Before
	public void login() {
		loggedIn("admin", "anfang123");
	}

	/**
	 * Builds a tree screen for the node with this id, as a row click would.
	 */
	private static ReportListActivity tree(String name, String id) {
		return Robolectric.buildActivity(ReportListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ReportListActivity.class).putExtra("name", name).putExtra("id", id)).setup().get();
	}

	private static ReportActivity reports(String orgId, String name) {
		return Robolectric.buildActivity(ReportActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ReportActivity.class).putExtra("orgId", orgId).putExtra("name", name)).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Polls until the activity has started something, then checks that it targets the expected
	 * class; the one-slot array lets the lambda hand the Intent out.
	 */
	private static Intent started(Activity activity, Class<?> screen) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	@Test
	public void treeShowsStatesSearchesAndDrillsDownToReports() throws Exception {
		ReportListActivity root = tree("监测周报", "1");
		ListView list = (ListView) root.findViewById(R.id.listview);
		// Two top-level regions under node 1.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View east = list.getAdapter().getView(0, null, list), north = list.getAdapter().getView(1, null, list);
		assertEquals("华东区域", text(east, R.id.name));
		assertEquals(root.getString(R.string.information_state_warning), text(east, R.id.state));
		assertEquals(View.VISIBLE, east.findViewById(R.id.list_date).getVisibility());
		assertEquals(root.getString(R.string.information_state_normal), text(north, R.id.state));

		root.findViewById(R.id.list_search_btn).performClick();
		// An empty search box only shows a toast and leaves the list as it is.
		assertEquals(root.getString(R.string.search_null_message), ShadowToast.getTextOfLatestToast());
		EditText search = (EditText) root.findViewById(R.id.list_search_et);
		search.setText("华北");
		root.findViewById(R.id.list_search_btn).performClick();
		// the row that showed 华东区域's alarm time now shows 华北区域, which has no alarm
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("华北区域", text(list.getChildAt(0), R.id.name));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.list_date).getVisibility());
		// Clearing the text restores the full list without pressing search, and so does typing and
		// then deleting.
		search.setText("");
		assertEquals(2, list.getAdapter().getCount());
		search.setText("华");
		search.setText("");
		assertEquals(2, list.getAdapter().getCount());

		// 华东区域 has no reports of its own: its children open in a new tree screen
		list.performItemClick(east, 0, 0);
		// The started Intent carries the child node's name and id, which build the next tree
		// screen.
		Intent next = started(root, ReportListActivity.class);
		ReportListActivity region = tree(next.getStringExtra("name"), next.getStringExtra("id"));
		ListView sub = (ListView) region.findViewById(R.id.listview);
		waitFor(() -> sub.getAdapter().getCount() == 2);
		View shanghai = sub.getAdapter().getView(0, null, sub);
		assertEquals("上海仓储中心", text(shanghai, R.id.name));
		sub.performItemClick(shanghai, 0, 0);
		Intent open = started(region, ReportActivity.class);
		// A node with reports of its own opens the report list with its organisation id.
		assertEquals("21", open.getStringExtra("orgId"));
		assertEquals("上海仓储中心", open.getStringExtra("name"));
	}

	@Test
	public void treeReloadSearchesNewDataAndEndsWhenTheServerFails() throws Exception {
		ActivityController<ReportListActivity> c = Robolectric.buildActivity(ReportListActivity.class,
				new Intent().putExtra("name", "监测周报").putExtra("id", "1")).setup();
		ListView list = (ListView) c.get().findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		((EditText) c.get().findViewById(R.id.list_search_et)).setText("华北");
		c.get().findViewById(R.id.list_search_btn).performClick();
		// Renamed on the server after the search, so the reload on resume must apply the search to
		// the new data.
		server.data.org("3").name = "华北大区";
		// Pausing and resuming the screen reloads the tree.
		c.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 1
				&& "华北大区".equals(text(list.getAdapter().getView(0, null, list), R.id.name)));

		server.stop();
		c.pause().resume();
		// With the server stopped, the reload leaves the list empty and closes its progress
		// dialog.
		waitFor(() -> list.getAdapter().getCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void treeBackReturnsTheStateToTheCaller() throws Exception {
		// The type extra must come back unchanged in the result.
		Intent root = new Intent().putExtra("name", "监测周报").putExtra("id", "1").putExtra("type", "1");
		for (int back = 0; back < 2; back++) {
			ReportListActivity a = Robolectric.buildActivity(ReportListActivity.class, root).setup().get();
			ListView list = (ListView) a.findViewById(R.id.listview);
			waitFor(() -> list.getAdapter().getCount() == 2);
			// The back layout and the back key must set the same result.
			if (back == 0)
				a.findViewById(R.id.back_layout).performClick();
			else
				a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("state", false));
			assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("type"));
		}
	}

	@Test
	public void reportListPagesAndReloads() throws Exception {
		ListView list = (ListView) reports("21", "上海仓储中心").findViewById(R.id.report_list);
		// one header row above the reports
		waitFor(() -> list.getCount() == 11);
		// Position 1, just under the header, holds period 14.
		assertEquals("上海仓储中心第14期监测周报", text(list.getAdapter().getView(1, null, list), R.id.report_item_name));

		// Scrolled to the end, an upward drag from 400 to 100 dp loads the next page.
		list.setSelection(10);
		pull(list, 400, 100);
		// 15 rows: the header plus 14 reports, so the second page added four.
		waitFor(() -> list.getCount() == 15);
		assertEquals("上海仓储中心第1期监测周报", text(list.getAdapter().getView(14, null, list), R.id.report_item_name));
		list.setSelection(0);
		// At the top, a downward drag reloads from the first page, back to 11 rows.
		pull(list, 100, 400);
		waitFor(() -> list.getCount() == 11);
	}

	@Test
	public void pullDownReloadsThroughAutoLoginAgainAfterAFailedOne() throws Exception {
		ListView list = (ListView) reports("21", "上海仓储中心").findViewById(R.id.report_list);
		waitFor(() -> list.getCount() == 11);
		// With auto login on, the reload logs in again first; the password changed on the server
		// makes that login fail.
		AnFangApplication.mUserInfo.setAuto(true);
		server.data.user("admin").password = "changed1";
		pull(list, 100, 400);
		waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The failed reload leaves only the header row.
		assertEquals(1, list.getCount());
		server.data.user("admin").password = "anfang123";
		// With the password restored, the same pull-down reloads all ten reports.
		pull(list, 100, 400);
		waitFor(() -> list.getCount() == 11);
	}

	@Test
	public void reportOpensInWebViewWithSessionAndIsSharedWithoutIt() throws Exception {
		ReportActivity reports = reports("22", "杭州配送站");
		ListView list = (ListView) reports.findViewById(R.id.report_list);
		waitFor(() -> list.getCount() == 4);
		// Position 2, counted with the header row, is the second report.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent open = started(reports, ReportWebActivity.class);
		String reportId = open.getStringExtra("reportId");
		// reportId is one more than the report's index in the server's list.
		assertEquals("杭州配送站第2期监测周报", server.data.reports.get(Integer.parseInt(reportId) - 1).configName);

		ReportWebActivity web = Robolectric.buildActivity(ReportWebActivity.class, open).setup().get();
		SupportScrollEventWebView view = (SupportScrollEventWebView) web.findViewById(R.id.webview_aboute);
		String url = "http://service.example/UDCWeb/inspectionReport!getMobileReport.action?reportId=" + reportId;
		// The page is loaded with the session id appended, while the links shared below carry the
		// URL without it.
		assertEquals(url + "&sessionId=" + AnFangApplication.mUserInfo.getSessionId(), shadowOf(view).getLastLoadedUrl());
		// the layout shared with 关于用电 shows no text of its own above the report
		assertEquals(View.GONE, web.findViewById(R.id.about_electric_text).getVisibility());

		// The SMS body puts a label before the bare report URL, and the mail sends the bare URL as
		// its text.
		Intent sms = share(web, view, R.id.report_message);
		assertEquals("smsto:", sms.getDataString());
		assertEquals("监测周报：" + url, sms.getStringExtra("sms_body"));
		Intent mail = share(web, view, R.id.report_mail);
		assertEquals("mailto:", mail.getDataString());
		assertEquals(url, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A long press (Robolectric has no browser engine to pass it on: the listener is called). */
	private static Intent share(Activity web, View view, int way) {
		// Calls the listener directly in place of a real long press.
		shadowOf(view).getOnLongClickListener().onLongClick(view);
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(way).performClick();
		// Picking a way closes the share dialog before the send Intent starts.
		assertFalse(share.isShowing());
		Intent sent = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		return sent;
	}

	@Test
	public void footerTabsLeadToTheOtherModules() throws Exception {
		ReportListActivity root = tree("监测周报", "1");
		// The history tab is on the tree screen, and the information and warning tabs on the
		// report list; the warning tab goes through MenuActivity with change set to warning.
		root.findViewById(R.id.module_history).performClick();
		assertEquals("历史数据", started(root, HistoryListActivity.class).getStringExtra("name"));

		ReportActivity reports = reports("31", "北京办公楼");
		reports.findViewById(R.id.module_information).performClick();
		assertEquals("31", started(reports, InformationListActivity.class).getStringExtra("id"));
		reports.findViewById(R.id.module_warning).performClick();
		assertEquals("warning", started(reports, MenuActivity.class).getStringExtra("change"));
	}

	/** A finger drag on the list from y0 to y1 (dp), after the list has laid out. */
	private static void pull(ListView list, float y0, float y1) {
		// Idles first so the list has laid out and the touch positions land on its rows.
		shadowOf(Looper.getMainLooper()).idle();
		// Positions are given in dp and scaled to pixels; at density 2, a y0 of 100 becomes 200
		// pixels.
		float d = list.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0 * d, 0));
		// One move halfway between, then the up at y1, each 100 ms apart.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, (y0 + y1) / 2 * d, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, y1 * d, 0));
	}
}
