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
import com.evbedor.anfang.view.SupportScrollEventWebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the weekly-report tree, an organisation's paged reports, one report page and sharing it. */
public class ReportTest extends ServerTestBase {

	@Before
	public void login() {
		loggedIn("admin", "anfang123");
	}

	private static Intent tree(String name, String id) {
		return new Intent(RuntimeEnvironment.getApplication(), ReportListActivity.class).putExtra("name", name)
				.putExtra("id", id);
	}

	private static Intent reports(String orgId, String name) {
		return new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("orgId", orgId)
				.putExtra("name", name);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void treeShowsStatesSearchesAndDrillsDownToReports() throws Exception {
		// the main screen's 监测周报 tab opens the tree at the root
		ReportListActivity root = Robolectric.buildActivity(ReportListActivity.class, tree("监测周报", "1")).setup().get();
		final ListView list = (ListView) root.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		View east = list.getAdapter().getView(0, null, list), north = list.getAdapter().getView(1, null, list);
		assertEquals("华东区域", text(east, R.id.name));
		assertEquals(root.getString(R.string.information_state_warning), text(east, R.id.state));
		assertEquals(View.VISIBLE, east.findViewById(R.id.list_date).getVisibility());
		assertEquals("华北区域", text(north, R.id.name));
		assertEquals(root.getString(R.string.information_state_normal), text(north, R.id.state));

		root.findViewById(R.id.list_search_btn).performClick();
		assertEquals(root.getString(R.string.search_null_message), ShadowToast.getTextOfLatestToast());
		EditText search = (EditText) root.findViewById(R.id.list_search_et);
		search.setText("华北");
		root.findViewById(R.id.list_search_btn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("华北区域", text(list.getAdapter().getView(0, null, list), R.id.name));
		search.setText("");
		assertEquals(2, list.getAdapter().getCount());

		// 华东区域 has no reports of its own: its children open in a new tree screen
		list.performItemClick(east, 0, 0);
		Intent next = waitForStarted(root);
		assertEquals(ReportListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("id"));
		assertEquals("华东区域", next.getStringExtra("name"));

		ReportListActivity region = Robolectric.buildActivity(ReportListActivity.class, next).setup().get();
		final ListView sub = (ListView) region.findViewById(R.id.listview);
		waitFor(() -> sub.getAdapter().getCount() == 2);
		View shanghai = sub.getAdapter().getView(0, null, sub);
		assertEquals("上海仓储中心", text(shanghai, R.id.name));
		sub.performItemClick(shanghai, 0, 0);
		Intent open = waitForStarted(region);
		assertEquals(ReportActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("21", open.getStringExtra("orgId"));
		assertEquals("上海仓储中心", open.getStringExtra("name"));
	}

	@Test
	public void reportListPagesAndReloads() throws Exception {
		ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, reports("21", "上海仓储中心")).setup()
				.get();
		final ListView list = (ListView) activity.findViewById(R.id.report_list);
		// one header row above the reports
		waitFor(() -> list.getCount() == 11);
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("上海仓储中心第14期监测周报", text(first, R.id.report_item_name));
		assertTrue(text(first, R.id.report_item_start).matches("\\d{4}-\\d\\d-\\d\\d"));

		list.setSelection(10);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		pull(list, 400, 100);
		waitFor(() -> list.getCount() == 15);
		assertEquals("上海仓储中心第1期监测周报", text(list.getAdapter().getView(14, null, list), R.id.report_item_name));

		list.setSelection(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		pull(list, 100, 400);
		waitFor(() -> list.getCount() == 11);
	}

	@Test
	public void reportOpensInWebViewWithSessionAndIsShared() throws Exception {
		ReportActivity reports = Robolectric.buildActivity(ReportActivity.class, reports("22", "杭州配送站")).setup().get();
		final ListView list = (ListView) reports.findViewById(R.id.report_list);
		waitFor(() -> list.getCount() == 4);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent open = shadowOf(reports).getNextStartedActivity();
		String reportId = server.data.reports.stream().filter(r -> r.configName.equals("杭州配送站第2期监测周报"))
				.findFirst().get().reportId;
		assertEquals(reportId, open.getStringExtra("reportId"));

		ReportWebActivity web = Robolectric.buildActivity(ReportWebActivity.class, open).setup().get();
		SupportScrollEventWebView view = (SupportScrollEventWebView) web.findViewById(R.id.webview_aboute);
		String url = shadowOf(view).getLastLoadedUrl();
		assertEquals("http://service.example/UDCWeb/inspectionReport!getMobileReport.action?reportId=" + reportId
				+ "&sessionId=" + AnFangApplication.mUserInfo.getSessionId(), url);
		// the page behind that URL is the report, as the server builds it for this session
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = page.getInputStream()) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("杭州配送站第2期监测周报"));
		}
		// the report layout shows no text of its own above the page
		assertEquals(2, ((android.view.ViewGroup) view.getParent()).getChildCount());

		view.performLongClick();
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.report_message).performClick();
		Intent sms = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("监测周报：" + url, sms.getStringExtra("sms_body"));
		assertTrue(!share.isShowing());
		view.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.report_mail).performClick();
		Intent mail = shadowOf(web).getNextStartedActivity();
		assertEquals("mailto:", mail.getDataString());
		assertEquals(url, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void footerTabsLeadToTheOtherModules() throws Exception {
		ReportListActivity root = Robolectric.buildActivity(ReportListActivity.class, tree("监测周报", "1")).setup().get();
		root.findViewById(R.id.module_information).performClick();
		assertEquals(MenuActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
		root.findViewById(R.id.module_history).performClick();
		Intent history = shadowOf(root).getNextStartedActivity();
		assertEquals(HistoryListActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("历史数据", history.getStringExtra("name"));
		root.findViewById(R.id.module_warning).performClick();
		assertEquals("warning", shadowOf(root).getNextStartedActivity().getStringExtra("change"));

		ReportActivity reports = Robolectric.buildActivity(ReportActivity.class, reports("31", "北京办公楼")).setup().get();
		reports.findViewById(R.id.module_information).performClick();
		Intent info = shadowOf(reports).getNextStartedActivity();
		assertEquals(InformationListActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("31", info.getStringExtra("id"));
		reports.findViewById(R.id.module_history).performClick();
		assertEquals("北京办公楼", shadowOf(reports).getNextStartedActivity().getStringExtra("name"));
		reports.findViewById(R.id.module_warning).performClick();
		assertEquals("warning", shadowOf(reports).getNextStartedActivity().getStringExtra("change"));
	}

	@Test
	public void expiredSessionSendsTheReportListToLogin() throws Exception {
		server.data.sessions.clear();
		ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, reports("21", "上海仓储中心")).setup()
				.get();
		Intent login = waitForStarted(activity);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("会话不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) activity.findViewById(R.id.report_list)).getCount());
	}

	private static Intent waitForStarted(android.app.Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** A finger drag on the list from y0 to y1 (dp). */
	private static void pull(ListView list, float y0, float y1) {
		float d = list.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0 * d, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, (y0 + y1) / 2 * d, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, y1 * d, 0));
	}
}
