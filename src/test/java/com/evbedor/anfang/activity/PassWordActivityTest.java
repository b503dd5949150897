/*
 * Drives the password-change screen through its three text fields and submit button, then checks
 * the server's stored password, the saved login and the toasts shown. Each test starts logged in
 * as admin, with the screen built by openFromSettings. submit fills the fields and clicks. The
 * tests then wait for the screen to finish or for a toast before they read the server's user
 * records.
 */
package com.evbedor.anfang.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Changing the password from Settings. */
public class PassWordActivityTest extends ServerTestBase {

	/**
	 * Rebuilt before each test; the first-login test replaces it with a screen started with a
	 * FromActivity extra.
	 */
	private PassWordActivity screen;

	@Before
	public void openFromSettings() {
		loggedIn("admin", "anfang123");
		screen = Robolectric.buildActivity(PassWordActivity.class).setup().get();
	}

	private void submit(String old, String now, String twice) {
		((EditText) screen.findViewById(R.id.old_word)).setText(old);
		((EditText) screen.findViewById(R.id.now_word)).setText(now);
		((EditText) screen.findViewById(R.id.twice_word)).setText(twice);
		// Cleared just before the click so a toast left by an earlier submit cannot satisfy the
		// next assertion; the bad-input cases that show no toast rely on this to read null.
		ShadowToast.reset();
		screen.findViewById(R.id.submit_btn).performClick();
	}

	@Test
	public void changedPasswordLogsInNextTime() throws Exception {
		// an auto-login user: the screen logs in again before it changes the password
		AnFangApplication.mUserInfo.setAuto(true);
		submit("anfang123", "newpass99", "newpass99");
		// Finishing is the sign that the change went through, so the asserts below read state only
		// after it.
		waitFor(() -> screen.isFinishing());
		assertEquals("newpass99", server.data.users.get(0).password);
		assertEquals("newpass99", AnFangApplication.mUserInfo.getLoginPassWord());
		// A fresh login with the new password ends the test.
		loggedIn("admin", "newpass99");
	}

	@Test
	public void firstLoginChangeSaysSoWhenTheNetworkIsLostBeforeTheProfile() throws Exception {
		loggedIn("newuser", "welcome01");
		screen = Robolectric.buildActivity(PassWordActivity.class, new Intent().putExtra("FromActivity", "MenuActivity"))
				.setup().get();
		// Background tasks now queue on this executor instead of running, so the test decides when
		// each step runs and can cut the network between the password change and the profile save.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		submit("welcome01", "newpass99", "newpass99");
		// Runs the queued password change, then idles the main looper so its result is handled and
		// the next task is queued.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("newpass99", server.data.user("newuser").password);
		server.stop(); // the network is lost before the profile is saved
		// The remaining task now meets a stopped server; the screen must show the network-error
		// toast and close its progress dialog.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void badInputIsRejectedBeforeTheServer() {
		// Each row holds the old password, the new one, the repeated new one and the expected
		// toast id, where 0 means no toast at all.
		Object[][] cases = { { "", "pass99", "pass99", R.string.empty_ole_pass_word },
				{ "anfang123", "", "pass99", R.string.empty_now_pass_word },
				{ "anfang123", "pass99", "", R.string.empty_twice_pass_word },
				{ "anfang123", "anfang123", "anfang123", R.string.empty_pass_word_same },
				{ "anfang123", "pass99", "pass98", R.string.empty_pass_word_different },
				// length 6-16, letters and digits only, all digits only from 9 on: no toast, only the hints
				{ "anfang123", "ab1", "ab1", 0 }, { "anfang123", "abc_1234", "abc_1234", 0 },
				{ "anfang123", "12345678", "12345678", 0 } };
		for (Object[] c : cases) {
			submit((String) c[0], (String) c[1], (String) c[2]);
			int toast = (Integer) c[3];
			// For 0 the expected text is null, which holds only because submit reset the toast
			// record before the click.
			assertEquals(toast == 0 ? null : screen.getString(toast), ShadowToast.getTextOfLatestToast());
		}
		// After all cases the screen is still open, the stored password is unchanged and no dialog
		// was ever created, so no request went out.
		assertFalse(screen.isFinishing());
		assertEquals("anfang123", server.data.users.get(0).password);
		assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongOldPasswordShowsTheServerError() throws Exception {
		submit("wrongold1", "newpass99", "newpass99");
		// Waits for the server's error message, which is relayed as a toast.
		waitFor(() -> "原始密码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
		assertEquals("anfang123", server.data.users.get(0).password);
	}
}
