/*
 * Exercises HistoryListActivity, the tree of regions, organisations and devices that leads to a
 * device's history. Each level is a new activity built from the intent the previous row click
 * starts; openList builds it and waits until the adapter holds the row count expected from the
 * server data. The tests cover state labels, reuse of row views, the local search filter,
 * reloading on resume after the server's data changed or the server stopped, and the result
 * returned on back.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryListTest extends ServerTestBase {

	/** Opens the screen an intent names and waits until its list holds rows rows. */
	static ListView openList(Intent intent, int rows) throws Exception {
		Activity a = Robolectric.buildActivity(HistoryListActivity.class, intent).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	static String text(ListView list, int row, int id) {
		// Passing null as convertView forces a fresh row view, so the text read belongs only to
		// this row.
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks a row and returns the intent of the screen it opens. */
	static Intent tap(ListView list, int row) {
		// Uses the row index as both position and id. getNextStartedActivity consumes the intent,
		// so each click's intent can be read only once.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	@Test
	public void treeShowsStatesSearchesAndOpensDeviceHistory() throws Exception {
		loggedIn("admin", "anfang123");
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.module_history).performClick();
		Intent root = shadowOf(menu).getNextStartedActivity();
		assertEquals("历史数据", root.getStringExtra("name"));

		ListView list = openList(root, 2);
		assertEquals("华东区域", text(list, 0, R.id.name));
		assertEquals("报警", text(list, 0, R.id.state));
		assertEquals("华北区域", text(list, 1, R.id.name));
		assertEquals("正常", text(list, 1, R.id.state));
		// the row that showed 华东区域's alarm time, reused for 华北区域, shows no date
		View east = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, list.getAdapter().getView(1, east, list).findViewById(R.id.list_date).getVisibility());

		Activity screen = (Activity) list.getContext();
		EditText search = (EditText) screen.findViewById(R.id.list_search_et);
		// An empty search is refused with a toast and leaves the list unchanged.
		screen.findViewById(R.id.list_search_btn).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		search.setText("华北");
		screen.findViewById(R.id.list_search_btn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("华北区域", text(list, 0, R.id.name));
		// Clearing the text restores the full list without pressing search. The second pair checks
		// this also after text that was never searched for.
		search.setText("");
		assertEquals(2, list.getAdapter().getCount());
		search.setText("华");
		search.setText("");
		assertEquals(2, list.getAdapter().getCount());

		// Read from the inside out: tap row 1 of the root, open that level expecting one row, tap
		// its row, then open the device level expecting two rows.
		list = openList(tap(openList(tap(list, 1), 1), 0), 2);
		assertEquals("办公楼总配电箱", text(list, 0, R.id.name));
		assertEquals("正常", text(list, 0, R.id.state));
		assertEquals("地下车库配电箱", text(list, 1, R.id.name));
		assertEquals("离线", text(list, 1, R.id.state));

		// Opens the root again, since list now holds a deeper level.
		list = openList(tap(openList(root, 2), 0), 2);
		assertEquals("上海仓储中心", text(list, 0, R.id.name));
		list = openList(tap(list, 0), 2);
		assertEquals("1号配电箱", text(list, 0, R.id.name));
		assertEquals("正常", text(list, 0, R.id.state));
		assertEquals("2号配电箱", text(list, 1, R.id.name));
		assertEquals("报警", text(list, 1, R.id.state));

		// A device row starts HistoryActivity, carrying the device's entity id plus its
		// organisation's name and id.
		Intent history = tap(list, 1);
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("1002", history.getStringExtra("entityId"));
		assertEquals("上海仓储中心", history.getStringExtra("orgname"));
		assertEquals("21", history.getStringExtra("orgId"));
	}

	@Test
	public void reloadSearchesNewDataAndEndsWhenTheServerFails() throws Exception {
		loggedIn("admin", "anfang123");
		// The root intent is built by hand with the menu's extras, so the controller can be paused
		// and resumed.
		Intent root = new Intent().putExtra("name", "历史数据").putExtra("id", "1");
		ActivityController<HistoryListActivity> c = Robolectric.buildActivity(HistoryListActivity.class, root).setup();
		ListView list = (ListView) c.get().findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		((EditText) c.get().findViewById(R.id.list_search_et)).setText("华北");
		c.get().findViewById(R.id.list_search_btn).performClick();
		// Renaming the region on the server after the search shows that the resume reload fetches
		// again and reapplies the typed search text to the new data.
		server.data.org("3").name = "华北大区";
		c.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 1 && "华北大区".equals(text(list, 0, R.id.name)));

		// With the server stopped, the reload fails. The list must empty and the progress dialog
		// must close rather than stay up.
		server.stop();
		c.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backReturnsTheStateToTheCaller() throws Exception {
		loggedIn("admin", "anfang123");
		// With a type extra present, both the back button and the back key finish with a result
		// carrying state true and the same type.
		Intent root = new Intent().putExtra("name", "历史数据").putExtra("id", "1").putExtra("type", "1");
		Activity a = (Activity) openList(root, 2).getContext();
		a.findViewById(R.id.back_layout).performClick();
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("state", false));
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("type"));
		a = (Activity) openList(root, 2).getContext();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("state", false));
	}
}
