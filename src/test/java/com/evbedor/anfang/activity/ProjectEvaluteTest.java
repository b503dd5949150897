/*
 * Exercises the project-evaluation list and its detail screen. The list shows one header row above
 * the task orders, and a pull-down gesture reloads it. A row click starts the detail screen, whose
 * five ratings and feedback are either cleared by cancel or sent after a confirm dialog. text
 * reads a label from any view, pullDown fakes the drag, and openList logs in as admin before
 * building the list from an explicit Intent.
 */
package com.evbedor.anfang.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.Data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Project evaluation, started by an explicit Intent as Android would start it. */
public class ProjectEvaluteTest extends ServerTestBase {

	/**
	 * The five rating bars, in the order their scores appear in the stored appraisal array.
	 */
	private static final int[] RATING_IDS = { R.id.quilty, R.id.attitude, R.id.use_guide, R.id.clear, R.id.efficiency };

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * A down at y 0 and an up at y 1000 pixels 300 ms later, with no move between, is taken by the
	 * list as a pull-down.
	 */
	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 1000, 0));
	}

	private ProjectEvaluteActivity openList() {
		loggedIn("admin", "anfang123");
		return Robolectric.buildActivity(ProjectEvaluteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProjectEvaluteActivity.class)).setup().get();
	}

	@Test
	public void listShowsOrdersAndPullDownReloads() throws Exception {
		final ListView list = openList().findViewById(R.id.project_evalute_listview);
		// 1 + 3: the header row plus the three orders the server starts with.
		waitFor(() -> list.getAdapter().getCount() == 1 + 3);
		Data.TaskOrder first = server.data.taskOrders.get(0);
		// Position 1 is the first order, because position 0 is the header.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("订单号: GD202401001", text(row, R.id.project_evalute_ordernumber));
		// startWorkTime is in seconds, hence the multiplication by 1000 before formatting.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(first.startWorkTime * 1000)),
				text(row, R.id.project_evalute_date));

		Data.TaskOrder added = new Data.TaskOrder();
		added.orderNo = "GD202401009";
		added.userId = "10001";
		added.realname = "周师傅";
		added.startWorkTime = first.startWorkTime;
		// Added only on the server, so the list can show it only after the pull-down reloads.
		server.data.taskOrders.add(added);
		pullDown(list);
		waitFor(() -> list.getAdapter().getCount() == 1 + 4);
		assertEquals("订单号: GD202401009", text(list.getAdapter().getView(4, null, list), R.id.project_evalute_ordernumber));
	}

	@Test
	public void rowOpensDetailWhereCancelClearsAndConfirmSubmits() throws Exception {
		ProjectEvaluteActivity listScreen = openList();
		final ListView list = listScreen.findViewById(R.id.project_evalute_listview);
		waitFor(() -> list.getAdapter().getCount() == 1 + 3);
		Data.TaskOrder order = server.data.taskOrders.get(0);
		list.getAdapter().getView(1, null, list).performClick();
		// The row click starts the detail screen; its Intent is replayed to build that screen as
		// Android would.
		Intent intent = shadowOf(listScreen).getNextStartedActivity();
		final ProjectEvaluteDetailAcivity detail = Robolectric.buildActivity(ProjectEvaluteDetailAcivity.class, intent).setup().get();
		View screen = detail.getWindow().getDecorView();
		assertEquals("施工人员： 赵师傅", text(screen, R.id.project_evalute_detail_worker));
		assertEquals("订单号： GD202401001", text(screen, R.id.project_evalute_detail_order_number));
		assertEquals("施工日期：  " + new SimpleDateFormat("yyyy/MM/dd").format(new Date(order.startWorkTime * 1000)),
				text(screen, R.id.project_evalute_detail_date));

		for (int i = 0; i < 5; i++) {
			((RatingBar) detail.findViewById(RATING_IDS[i])).setRating(i + 1);
		}
		((EditText) detail.findViewById(R.id.feedback_ed)).setText("施工认真");
		// Cancel must reset every bar to 0 and empty the feedback field.
		detail.findViewById(R.id.cancel_btn).performClick();
		for (int id : RATING_IDS) {
			assertEquals(0f, ((RatingBar) detail.findViewById(id)).getRating(), 0f);
		}
		assertEquals("", text(screen, R.id.feedback_ed));

		for (int i = 0; i < 5; i++) {
			((RatingBar) detail.findViewById(RATING_IDS[i])).setRating(i + 1);
		}
		((EditText) detail.findViewById(R.id.feedback_ed)).setText("施工认真");
		detail.findViewById(R.id.confirm_btn).performClick();
		// Confirm opens a dialog whose back button is the confirming action; its label is compared
		// after non-breaking spaces are turned into plain ones.
		TextView confirm = ShadowDialog.getLatestDialog().findViewById(R.id.cus_alert_dialog_back_button);
		assertEquals("确 认", confirm.getText().toString().replace('\u00a0', ' '));
		confirm.performClick();
		waitFor(detail::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		Data.Appraisal kept = server.data.appraisals.get(0);
		assertEquals("GD202401001", kept.orderNo);
		assertEquals("10001", kept.thirdId);
		// Ratings of 1 to 5 stars are stored as 20 to 100, so the bar set to 3 stars is stored as
		// 60.
		assertArrayEquals(new int[] { 20, 40, 60, 80, 100 }, kept.appraise);
		assertEquals("施工认真", kept.feedback);
		// The order's status becomes 1 once it has been appraised.
		assertEquals(1, order.status);
	}

	@Test
	public void appraisalOfAnotherUsersOrderShowsTheServerMessage() throws Exception {
		loggedIn("admin", "anfang123");
		// Opens the detail screen directly, with an order number the server refuses for this user
		// and no rating set.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectEvaluteDetailAcivity.class)
				.putExtra("number", "GD202401004").putExtra("name", "赵师傅");
		final ProjectEvaluteDetailAcivity detail = Robolectric.buildActivity(ProjectEvaluteDetailAcivity.class, intent).setup().get();
		detail.findViewById(R.id.confirm_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cus_alert_dialog_back_button).performClick();
		waitFor(detail::isFinishing);
		// The refusal still finishes the screen and shows the server's message, and nothing is
		// stored.
		assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.data.appraisals.size());
	}
}
