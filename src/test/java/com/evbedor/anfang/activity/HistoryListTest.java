package com.evbedor.anfang.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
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
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks a row and returns the intent of the screen it opens. */
	static Intent tap(ListView list, int row) {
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

		Activity screen = (Activity) list.getContext();
		EditText search = (EditText) screen.findViewById(R.id.list_search_et);
		screen.findViewById(R.id.list_search_btn).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		search.setText("华北");
		screen.findViewById(R.id.list_search_btn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("华北区域", text(list, 0, R.id.name));
		search.setText("");
		assertEquals(2, list.getAdapter().getCount());

		list = openList(tap(openList(tap(list, 1), 1), 0), 2);
		assertEquals("办公楼总配电箱", text(list, 0, R.id.name));
		assertEquals("正常", text(list, 0, R.id.state));
		assertEquals("地下车库配电箱", text(list, 1, R.id.name));
		assertEquals("离线", text(list, 1, R.id.state));

		list = openList(tap(openList(root, 2), 0), 2);
		assertEquals("上海仓储中心", text(list, 0, R.id.name));
		list = openList(tap(list, 0), 2);
		assertEquals("1号配电箱", text(list, 0, R.id.name));
		assertEquals("正常", text(list, 0, R.id.state));
		assertEquals("2号配电箱", text(list, 1, R.id.name));
		assertEquals("报警", text(list, 1, R.id.state));

		Intent history = tap(list, 1);
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("1002", history.getStringExtra("entityId"));
		assertEquals("上海仓储中心", history.getStringExtra("orgname"));
		assertEquals("21", history.getStringExtra("orgId"));
	}
}
