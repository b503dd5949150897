/*
 * Follows the app's start through Robolectric against the server of ServerTestBase: each step
 * builds an activity, waits until it finishes, takes the intent it started from its shadow and
 * builds the next activity from that intent. The first two tests answer the consent dialog that
 * privacyDialog finds, and the third begins with auto-login already chosen.
 * AnFangApplication.mUserInfo carries state from screen to screen within a test, such as the
 * remembered password and the session id.
 */
package com.evbedor.anfang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start (privacy dialog, guide) and the start with auto-login, from the launcher activity. */
public class StartTest extends ServerTestBase {

	/**
	 * Fails unless the most recent dialog is showing and carries the privacy-policy title, so both
	 * consent tests stop at once if some other dialog came last.
	 */
	private static Dialog privacyDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("隐私权政策", ((TextView) dialog.findViewById(R.id.custom_dialog_title)).getText().toString());
		return dialog;
	}

	@Test
	public void disagreeClosesTheApp() {
		LoadingPage splash = Robolectric.buildActivity(LoadingPage.class).setup().get();
		// The refusing label sits on the view with id custom_dialog_positive and the agreeing one
		// on custom_dialog_negative; the text assertions pin which view is which.
		TextView disagree = privacyDialog().findViewById(R.id.custom_dialog_positive);
		assertEquals("不同意", disagree.getText().toString());
		disagree.performClick();
		assertTrue(splash.isFinishing());
		// Refusing finishes the splash, and the flag read by getFirstDialog stays true.
		assertTrue(AnFangApplication.mUserInfo.getFirstDialog());
	}

	@Test
	public void agreeShowsGuideThenLoginRemembered() throws Exception {
		final LoadingPage splash = Robolectric.buildActivity(LoadingPage.class).setup().get();
		Dialog dialog = privacyDialog();
		TextView agree = dialog.findViewById(R.id.custom_dialog_negative);
		assertEquals("确定并同意", agree.getText().toString());
		agree.performClick();
		assertFalse(dialog.isShowing());
		// The guide intent is read only once the splash is finishing; the test waits for that
		// rather than expecting it within the click.
		waitFor(splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GuidePage.class.getName(), next.getComponent().getClassName());

		GuidePage guide = Robolectric.buildActivity(GuidePage.class, next).setup().get();
		assertEquals(4, ((ViewPager) guide.findViewById(R.id.vp_guidepage)).getAdapter().getCount());
		guide.findViewById(R.id.img_ljty_guidepage).performClick();
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// log in with the password remembered, without auto-login; the consent is not asked again
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// Identity with the consent dialog shows that building the login screen created no dialog
		// at all.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		View remember = login.findViewById(R.id.remember_img), auto = login.findViewById(R.id.auto_img);
		// Traced state: choosing auto-login selects both boxes, the first remember click clears
		// both, and the second selects remember alone, which the next start must restore.
		login.findViewById(R.id.auto_layout).performClick();
		assertTrue(remember.isSelected() && auto.isSelected());
		login.findViewById(R.id.remember_layout).performClick();
		assertFalse(remember.isSelected() || auto.isSelected());
		login.findViewById(R.id.remember_layout).performClick();
		LoginTest.logIn(login, "admin", "anfang123", false);
		waitFor(login::isFinishing);

		// the next start skips the guide and opens the login screen filled in
		final LoadingPage again = Robolectric.buildActivity(LoadingPage.class).setup().get();
		waitFor(again::isFinishing);
		next = shadowOf(again).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Captured before the login screen is built, so assertSame below proves that this screen
		// opens no new dialog.
		Dialog shown = ShadowDialog.getLatestDialog();
		LoginActivity filled = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertSame(shown, ShadowDialog.getLatestDialog());
		assertEquals("admin", ((TextView) filled.findViewById(R.id.user_name)).getText().toString());
		assertEquals("anfang123", ((TextView) filled.findViewById(R.id.pass_word)).getText().toString());
		assertTrue(filled.findViewById(R.id.remember_img).isSelected());
		assertFalse(filled.findViewById(R.id.auto_img).isSelected());
	}

	@Test
	public void autoLoginOnNextStart() throws Exception {
		LoginTest.autoLoginChosen("admin", "anfang123");
		assertTrue(AnFangApplication.mUserInfo.getAuto());
		String firstSession = AnFangApplication.mUserInfo.getSessionId();

		final LoadingPage splash = Robolectric.buildActivity(LoadingPage.class).setup().get();
		waitFor(splash::isFinishing);
		assertEquals(MenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		String session = AnFangApplication.mUserInfo.getSessionId();
		// Each start with auto-login yields a session id that differs from the earlier login's,
		// and the server maps the new id to admin.
		assertFalse(session.equals(firstSession));
		assertEquals("admin", server.data.sessions.get(session));

		// the stored password no longer fits: the start falls back to the login screen
		server.data.user("admin").password = "changed1";
		final LoadingPage failed = Robolectric.buildActivity(LoadingPage.class).setup().get();
		waitFor(() -> "原始密码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
	}
}
