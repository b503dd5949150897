/*
 * Follows the alarm history path. HistoryActivity attaches a floating button to its content view;
 * clicking it starts HistoryWarningActivity, which lists the device's alarms in a time range. The
 * test widens the range, checks each row's dealt state and message, and applies the three filter
 * choices. It then deals with an alarm in AlarmDetailActivity and checks that the returned result
 * reloads the list and that the server recorded it.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;
import com.imuxuan.floatingview.FloatingView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryWarningTest extends ServerTestBase {

	Activity screen;
	Dialog progress;
	ListView list;

	/**
	 * A null convertView gives a fresh row view for each read.
	 */
	String row(int row, int id) {
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the filter dialog and clicks one choice. The counts below show type_one as all,
	 * type_two as dealt and type_three as not dealt.
	 */
	void filter(int id) {
		screen.findViewById(R.id.history_warning_type_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	@Test
	public void alarmsInRangeFilterAndDealReloads() throws Exception {
		loggedIn("admin", "anfang123");
		Activity history = Robolectric.buildActivity(HistoryActivity.class, HistoryTest.historyIntent("1002", "2号配电箱"))
				.setup().get();
		// FloatingView is reached through a static get(). Its view must hang under this activity's
		// content view and be visible.
		assertSame(history.findViewById(android.R.id.content), FloatingView.get().getView().getParent());
		assertEquals(View.VISIBLE, FloatingView.get().getView().getVisibility());
		FloatingView.get().getView().performClick();
		Intent alarms = shadowOf(history).getNextStartedActivity();
		screen = Robolectric.buildActivity(HistoryWarningActivity.class, alarms).setup().get();
		progress = ShadowDialog.getLatestDialog();
		list = (ListView) screen.findViewById(R.id.history_warning_list);
		waitFor(() -> !progress.isShowing());

		String end = ((TextView) screen.findViewById(R.id.history_warning_time_end)).getText().toString();
		long endMs = HistoryTest.F.parse(end).getTime();
		// Setting the start seven days before the shown end makes the range hold both of this
		// device's alarms.
		HistoryTest.pick(screen, R.id.history_warning_time_start_ll, HistoryTest.F.format(endMs - 7 * 86400000L));
		screen.findViewById(R.id.history_warning_search_btn).performClick();
		waitFor(() -> !progress.isShowing());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("未处理", row(0, R.id.history_warning_deal));
		assertEquals("温度78.5℃", row(0, R.id.history_warning_data));
		assertEquals("报警", row(0, R.id.history_warning_state));
		assertEquals("暂无处理信息", row(0, R.id.history_warning_msg));
		assertEquals("已处理", row(1, R.id.history_warning_deal));
		assertEquals("负载已调整", row(1, R.id.history_warning_msg));

		filter(R.id.type_two);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("已处理", row(0, R.id.history_warning_deal));
		filter(R.id.type_one);
		assertEquals(2, list.getAdapter().getCount());
		filter(R.id.type_three);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("未处理", ((TextView) screen.findViewById(R.id.history_warning_type_tv)).getText().toString());

		// With the not-dealt filter on, row 0 is the only open alarm.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detailIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(AlarmDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(AlarmDetailActivity.class, detailIntent).setup().get();
		((EditText) detail.findViewById(R.id.recent_warning_msg)).setText("已降温");
		detail.findViewById(R.id.recent_warning_deal).performClick();
		// The deal request goes to the server in the background. The detail finishes only after
		// the answer arrives.
		waitFor(() -> detail.isFinishing());
		// The result is delivered by hand. The list reloads, and since the not-dealt filter is
		// still on, it comes back empty.
		shadowOf(screen).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		waitFor(() -> !progress.isShowing());
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(server.data.alarm("1").isDealed);
		filter(R.id.type_two);
		assertEquals(2, list.getAdapter().getCount());
		// Under the dealt filter, the alarm just handled comes first and shows the message typed
		// in the detail.
		assertEquals("已降温", row(0, R.id.history_warning_msg));
	}
}
