/*
 * Covers HistoryActivity, which lists a device's readings between a start and an end time, with
 * paging, a type filter and a chart. open builds the screen from the intent a device row uses and
 * waits for the first progress dialog to close. click and the later waits watch that same dialog.
 * Expected values come from the server data: times() gives the reading times inside the screen's
 * range, and each time contributes one row per sensor (four for these devices).
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends ServerTestBase {

	/**
	 * Format of the time fields, with two spaces between date and time. Fields are parsed with it,
	 * and expected row times are formatted with it.
	 */
	static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

	HistoryActivity screen;
	Dialog progress;
	ListView list;

	/** The intent the tree's device row starts a device's history with. */
	static Intent historyIntent(String entityId, String name) {
		return new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("name", name)
				.putExtra("orgname", "上海仓储中心").putExtra("entityId", entityId).putExtra("orgId", "21")
				.putExtra("from", "history");
	}

	/** Opens a device's history and waits for the first answer. */
	void open(String entityId, String name) throws Exception {
		screen = Robolectric.buildActivity(HistoryActivity.class, historyIntent(entityId, name)).setup().get();
		// The latest dialog right after setup is the loading progress. Later searches are expected
		// to reuse it, which click relies on.
		progress = ShadowDialog.getLatestDialog();
		list = (ListView) screen.findViewById(R.id.history_list);
		waitFor(() -> !progress.isShowing());
	}

	/** Sets a time as CalendarActivity hands it back to the screen. */
	static void pick(Activity a, int field, String time) {
		a.findViewById(field).performClick();
		Intent calendar = shadowOf(a).getNextStartedActivity();
		// Skips the real calendar and delivers its result directly: RESULT_OK, with the time
		// string in the "time" extra.
		shadowOf(a).receiveResult(calendar, Activity.RESULT_OK, new Intent().putExtra("time", time));
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		waitFor(() -> !progress.isShowing());
	}

	int rows() {
		// A screen that has no adapter yet counts as zero rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	String row(int row, int id) {
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Reading times of the device between the screen's start and end, oldest first. */
	List<Long> times(String entityId) throws Exception {
		// Divided by 1000 because the server's reading times are in seconds, while Date uses
		// milliseconds.
		long begin = F.parse(text(R.id.history_time_start)).getTime() / 1000;
		long end = F.parse(text(R.id.history_time_end)).getTime() / 1000;
		List<Long> times = new ArrayList<Long>();
		for (long t : server.data.readingTimes(server.data.entity(entityId))) {
			// Both ends are inclusive. Inserting at index 0 reverses the order readingTimes
			// returns.
			if (t >= begin && t <= end) {
				times.add(0, t);
			}
		}
		return times;
	}

	@Test
	public void todaysReadingsLoadOnOpen() throws Exception {
		loggedIn("admin", "anfang123");
		open("1002", "2号配电箱");
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertEquals(today + "  00:00:00", text(R.id.history_time_start));
		List<Long> times = times("1002");
		// Four rows per reading time, capped at 101 rows per page. Example: 30 times give 120
		// rows, of which 101 show.
		assertEquals(Math.min(101, 4 * times.size()), rows());
		assertEquals("1", row(0, R.id.history_item_num));
		assertTrue(row(0, R.id.history_item_data).startsWith("A相电流 "));
		assertEquals(F.format(times.get(0) * 1000), row(0, R.id.history_item_time));
		assertEquals("上海仓储中心", row(0, R.id.history_item_org));
	}

	@Test
	public void serverErrorsCloseTheProgress() throws Exception {
		loggedIn("admin", "anfang123");
		// Without its entity, the server answers with a database-empty message. After the server
		// stops, search shows the network-failure toast instead. click still returns in both cases
		// because the progress closes.
		server.data.entities.remove(server.data.entity("1001"));
		open("1001", "1号配电箱");
		assertEquals("数据库无记录", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows());
		server.stop();
		click(R.id.history_search_btn);
		assertEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rangeRulesAndPaging() throws Exception {
		loggedIn("admin", "anfang123");
		open("1001", "1号配电箱");
		long end = F.parse(text(R.id.history_time_end)).getTime();
		// A 15-day range is refused before any query. A separate hint dialog opens instead, so
		// there are no rows and the progress is not shown.
		pick(screen, R.id.history_time_start_ll, F.format(end - 15 * 86400000L));
		screen.findViewById(R.id.history_search_btn).performClick();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertNotSame(progress, hint);
		assertTrue(hint.isShowing());
		assertEquals(0, rows());
		// A start after the end is refused without any dialog: the latest dialog is neither the
		// hint nor the progress.
		pick(screen, R.id.history_time_start_ll, F.format(end));
		pick(screen, R.id.history_time_end_ll, F.format(end - 3600000L));
		screen.findViewById(R.id.history_search_btn).performClick();
		assertNotSame(hint, ShadowDialog.getLatestDialog());
		assertNotSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());

		// Six hours of readings exceed one page. Page two holds 4n - 100 rows and starts at the
		// first sensor row of time 25, which is overall row 100. Example: n = 40 gives 160 rows,
		// 60 of them on page two.
		pick(screen, R.id.history_time_start_ll, F.format(end - 6 * 3600000L));
		pick(screen, R.id.history_time_end_ll, F.format(end));
		click(R.id.history_search_btn);
		List<Long> times = times("1001");
		assertEquals(101, rows());
		// On page one, previous only toasts. Next on the last page does the same.
		click(R.id.history_left_preview);
		assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast());
		click(R.id.history_left_next);
		assertEquals(4 * times.size() - 100, rows());
		assertEquals(F.format(times.get(25) * 1000), row(0, R.id.history_item_time));
		click(R.id.history_left_next);
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
		// Going back reloads a full first page that starts at the oldest time.
		click(R.id.history_left_preview);
		assertEquals(101, rows());
		assertEquals(F.format(times.get(0) * 1000), row(0, R.id.history_item_time));
	}

	/** Opens the filter list after scrolling over the first rows (the list offers the types of rows shown). */
	ListView typeList() {
		for (int i = 1; i < 4; i++) {
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
		}
		screen.findViewById(R.id.history_type_ll).performClick();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.type_list);
	}

	void choose(ListView types, String type) {
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			// Matches on the adapter item, so the items must be the type strings. A type that is
			// absent clicks nothing.
			if (type.equals(types.getAdapter().getItem(i))) {
				types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
			}
		}
	}

	@Test
	public void typeFilterNarrowsReadings() throws Exception {
		loggedIn("admin", "anfang123");
		open("1001", "1号配电箱");
		long end = F.parse(text(R.id.history_time_end)).getTime();
		pick(screen, R.id.history_time_start_ll, F.format(end - 6 * 3600000L));
		click(R.id.history_search_btn);
		ListView types = typeList();
		// Five entries, among them the one chosen below to show every row again.
		assertEquals(5, types.getAdapter().getCount());
		choose(types, "温度");
		assertEquals("温度", text(R.id.history_type_tv));
		// The filter works on the loaded page. Its 101 rows hold 25 complete readings of four
		// sensors plus one more row, which is the first sensor's, giving 25 rows of this kind.
		assertEquals(25, rows());
		for (int i = 0; i < rows(); i++) {
			assertTrue(row(i, R.id.history_item_data).startsWith("温度 "));
		}
		choose(typeList(), "全部");
		assertEquals(101, rows());
	}

	@Test
	public void chartRefusesNoDataElseSplitsReadingsByKind() throws Exception {
		loggedIn("admin", "anfang123");
		open("1001", "1号配电箱");
		long end = F.parse(text(R.id.history_time_end)).getTime();
		// A one-day window 9 to 10 days back holds no readings. The chart button therefore toasts
		// and starts nothing.
		pick(screen, R.id.history_time_start_ll, F.format(end - 10 * 86400000L));
		pick(screen, R.id.history_time_end_ll, F.format(end - 9 * 86400000L));
		click(R.id.history_search_btn);
		assertEquals(0, rows());
		screen.findViewById(R.id.history_left_pic).performClick();
		assertEquals("暂无数据，无法生成图表", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		pick(screen, R.id.history_time_start_ll, F.format(end - 3600000L));
		pick(screen, R.id.history_time_end_ll, F.format(end));
		click(R.id.history_search_btn);
		// The chart has one x value per reading time.
		int readings = times("1001").size();
		screen.findViewById(R.id.history_left_pic).performClick();
		Activity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(screen).getNextStartedActivity())
				.setup().get();
		// Charts are split by kind, and this device has no energy chart. The sensor series are
		// read from index 1 upward, each labelled with its name and threshold.
		assertEquals(View.GONE, chart.findViewById(R.id.chart_kwh).getVisibility());
		LineChart current = (LineChart) chart.findViewById(R.id.chart_current);
		assertEquals(View.VISIBLE, current.getVisibility());
		assertEquals(readings, current.getData().getXVals().size());
		LineDataSet set = current.getData().getDataSets().get(1);
		assertEquals("A相电流-阀值:40.0A", set.getLabel());
		assertEquals(readings, set.getYVals().size());
		LineChart rest = (LineChart) chart.findViewById(R.id.chart_current_rest);
		assertEquals("剩余电流-阀值:300.0mA", rest.getData().getDataSets().get(1).getLabel());
		LineChart temperature = (LineChart) chart.findViewById(R.id.chart_temperature);
		assertEquals("温度-阀值:70.0℃", temperature.getData().getDataSets().get(1).getLabel());
		assertEquals("环境温度-阀值:45.0℃", temperature.getData().getDataSets().get(2).getLabel());

		// with three sensors the second page starts inside a reading time: each point stays under its own time
		server.data.entity("1001").sensors.remove(0);
		server.data.entity("1001").sensors.get(0).name = "线缆温度";
		pick(screen, R.id.history_time_start_ll, F.format(end - 6 * 3600000L));
		click(R.id.history_search_btn);
		click(R.id.history_left_next);
		assertTrue(row(0, R.id.history_item_data).startsWith("剩余电流 "));
		screen.findViewById(R.id.history_left_pic).performClick();
		chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		temperature = (LineChart) chart.findViewById(R.id.chart_temperature);
		assertEquals("环境温度-阀值:45.0℃", temperature.getData().getDataSets().get(1).getLabel());
		// The ambient-temperature point of time 33 sits at x 0. The renamed sensor's first point
		// on this page belongs to time 34, at x 1, because its row for time 33 was on page one.
		assertEquals(0, temperature.getData().getDataSets().get(1).getYVals().get(0).getXIndex());
		assertEquals("线缆温度-阀值:70.0℃", temperature.getData().getDataSets().get(2).getLabel());
		assertEquals(1, temperature.getData().getDataSets().get(2).getYVals().get(0).getXIndex());
	}
}
