/*
 * Drives CalendarActivity the way HistoryActivity starts it: a click on a time row yields the
 * intent, the calendar is built from that intent, and synthetic touches pick a day and an hour.
 * The calendar's result is then fed back to the history screen. The test checks month navigation,
 * the exact time string handed back, and that a future date is refused with a toast while the
 * screen stays open.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends ServerTestBase {

	/**
	 * Dispatches one touch at view-local coordinates. The event comes from MotionEvent's pool, so
	 * it is recycled after use.
	 */
	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the cell of day 15 of the month c holds, as the calendar draws it (weekday header first). */
	static void tapDay15(View calendar, Calendar c) {
		Calendar first = (Calendar) c.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Gives the grid index of day 15, counted from the first day row, with Sunday as column 0.
		// Day 15 lies 14 cells after the 1st. Example: a month starting on a Wednesday gives
		// DAY_OF_WEEK 4 - 1 + 14 = 17, which is column 3, row 2.
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 14;
		// The view is split into seven columns and seven rows. Row 0 holds the weekday header,
		// hence the +1, and the +0.5 aims at the cell centre. For cell 17: x = 3.5/7 of the width
		// and y = (2 + 1.5)/7 of the height.
		float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7, y = (cell / 7 + 1.5f) * calendar.getHeight() / 7;
		touch(calendar, MotionEvent.ACTION_DOWN, x, y);
		touch(calendar, MotionEvent.ACTION_UP, x, y);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The intent of the calendar started last, kept so that receiveResult can hand the calendar's
	 * answer back to the history screen.
	 */
	Intent started;

	/**
	 * Clicking the time row makes HistoryActivity start the calendar. Building the calendar from
	 * that same intent gives it the caller's extras, such as the title.
	 */
	Activity calendarFor(Activity history, int field) {
		history.findViewById(field).performClick();
		started = shadowOf(history).getNextStartedActivity();
		return Robolectric.buildActivity(CalendarActivity.class, started).setup().get();
	}

	@Test
	public void pickDateAndTimeRefusingTheFuture() throws Exception {
		loggedIn("admin", "anfang123");
		Activity history = Robolectric.buildActivity(HistoryActivity.class, HistoryTest.historyIntent("1001", "1号配电箱"))
				.setup().get();
		Activity pick = calendarFor(history, R.id.history_time_start_ll);
		assertEquals("开始时间", text(pick, R.id.top_title));
		Calendar c = Calendar.getInstance();
		assertEquals(c.get(Calendar.YEAR) + "年", text(pick, R.id.calendar_year));
		// Stepping back one month keeps day 15 in the past. c moves in step so the month label and
		// the tapDay15 grid match what the calendar shows.
		pick.findViewById(R.id.calendar_preview).performClick();
		c.add(Calendar.MONTH, -1);
		assertEquals((c.get(Calendar.MONTH) + 1) + "月", text(pick, R.id.calendar_month));
		tapDay15(pick.findViewById(R.id.calendar), c);
		View hour = pick.findViewById(R.id.hour_pv);
		// Dragging upward by a third of the picker's height scrolls the hour wheel. The string
		// expected below has the hour at 01.
		touch(hour, MotionEvent.ACTION_DOWN, 10, hour.getHeight() / 2f);
		touch(hour, MotionEvent.ACTION_MOVE, 10, hour.getHeight() / 2f - hour.getHeight() / 3f);
		touch(hour, MotionEvent.ACTION_UP, 10, hour.getHeight() / 2f - hour.getHeight() / 3f);
		pick.findViewById(R.id.calendar_ok).performClick();
		assertTrue(pick.isFinishing());
		c.set(Calendar.DAY_OF_MONTH, 15);
		// The app hands back the date, two spaces, then the time.
		String picked = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + "  01:00:00";
		assertEquals(picked, shadowOf(pick).getResultIntent().getStringExtra("time"));
		// Returning the calendar's own result code and intent checks that the start field shows
		// exactly the returned string.
		shadowOf(history).receiveResult(started, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals(picked, text(history, R.id.history_time_start));

		pick = calendarFor(history, R.id.history_time_end_ll);
		assertEquals("结束时间", text(pick, R.id.top_title));
		// Day 15 of next month is always after now. OK must therefore only show the refusal toast
		// and leave the activity open.
		pick.findViewById(R.id.calendar_next).performClick();
		c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		tapDay15(pick.findViewById(R.id.calendar), c);
		pick.findViewById(R.id.calendar_ok).performClick();
		assertEquals("不能超过当前时间", ShadowToast.getTextOfLatestToast());
		assertFalse(pick.isFinishing());
	}
}
