/*
 * Drives the title bar's more-menu from LawActivity: menu opens the dialog's list, click performs
 * an item click at a position, and open checks which activity that click started before building
 * it. Rows are used by position: 0 is the account, 1 settings, 2 about, 3 feedback and 4 logout.
 * Afterwards the server's data is read to check what feedback and logout changed there.
 */
package com.evbedor.anfang.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;
import com.evbedor.anfang.activity.AboutElectricActivity;
import com.evbedor.anfang.activity.FeedBackActivity;
import com.evbedor.anfang.activity.LawActivity;
import com.evbedor.anfang.activity.LoginActivity;
import com.evbedor.anfang.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The title bar's more-menu (account, 设置, 关于用电, 意见反馈 and sending feedback, 退出). */
public class TitleBarTest extends ServerTestBase {

	/** Opens the menu of a screen with a title bar and returns its list. */
	private static ListView menu(Activity screen) {
		screen.findViewById(R.id.more_layout).performClick();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.titlebar_listview);
	}

	private static void click(ListView list, int position) {
		// The position is passed as the id too, and the row view comes fresh from the adapter.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Clicks the menu row and opens the screen it starts, which must be that one. */
	private static <T extends Activity> T open(Activity from, int position, Class<T> screen) {
		click(menu(from), position);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String account(Activity screen) {
		ListView list = menu(screen);
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(R.id.titlebar_listtext)).getText().toString();
	}

	@Test
	public void menuRowsOpenTheirScreens() {
		loggedIn("admin", "anfang123");
		Activity law = Robolectric.buildActivity(LawActivity.class).setup().get();
		assertEquals("王工", account(law));
		open(law, 1, SettingActivity.class);
		// Choosing a row closes the menu dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Activity about = open(law, 2, AboutElectricActivity.class);
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_electric_text).getVisibility());

		// without an alias the account row shows the login name
		loggedIn("newuser", "welcome01");
		assertEquals("newuser", account(Robolectric.buildActivity(LawActivity.class).setup().get()));
	}

	@Test
	public void feedbackFromTheMenuIsStoredAndEmptyTextRefused() throws Exception {
		loggedIn("admin", "anfang123");
		FeedBackActivity screen = open(Robolectric.buildActivity(LawActivity.class).setup().get(), 3,
				FeedBackActivity.class);
		EditText text = (EditText) screen.findViewById(R.id.feed_back_info);
		// Text of spaces only is refused like empty text, with the empty-feedback string.
		text.setText("   ");
		screen.findViewById(R.id.submit_btn).performClick();
		assertEquals(screen.getString(R.string.empty_feedback), ShadowToast.getTextOfLatestToast());
		text.setText("告警推送有时延迟");
		screen.findViewById(R.id.submit_btn).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.data.feedbacks.size());
		assertEquals("告警推送有时延迟", server.data.feedbacks.get(0).comment);
		// The server stores the comment with the id of the logged-in user, 10001 for admin.
		assertEquals("10001", server.data.feedbacks.get(0).userId);
	}

	@Test
	public void logoutFromTheMenu() throws Exception {
		// a device registered with push (as MyReceiver stores it) and for alarm pushes of lisi
		RuntimeEnvironment.getApplication().getSharedPreferences("JPush", Context.MODE_PRIVATE).edit().putString("client_id", "d1").commit();
		loggedIn("lisi", "lisi2024");
		// Index 2 of the server's user list is taken as this user, and d1 is added to its push
		// devices directly.
		Data.User lisi = server.data.users.get(2);
		lisi.pushDevices.add("d1");

		Activity law = Robolectric.buildActivity(LawActivity.class).setup().get();
		click(menu(law), 4);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The button with the back-button id confirms the logout here.
		confirm.findViewById(R.id.cus_alert_dialog_back_button).performClick();
		// Logout removes d1 from the user's push devices on the server; the test waits for that
		// before looking for the login screen.
		waitFor(() -> lisi.pushDevices.isEmpty());
		// A one-element array lets the lambda store the intent, since captured locals must be
		// effectively final.
		Intent[] login = new Intent[1];
		waitFor(() -> (login[0] = shadowOf(law).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
		// The user id is cleared to an empty string and the confirm dialog is closed.
		assertEquals("", AnFangApplication.mUserInfo.getUserId());
		assertFalse(confirm.isShowing());
	}
}
