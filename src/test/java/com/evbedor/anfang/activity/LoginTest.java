/*
 * Tests the login screen and the first screens after it against the test server: a good login
 * registering the push id with the server, input checks and server errors, exit on a double back,
 * and the agreement and password screens a first login opens. openLogin, logIn and autoLoginChosen
 * are public static so that other tests can reach a logged-in state through the real screen. Any
 * tap on the form has to wait until openLogin has dismissed the first-run privacy dialog.
 */
package com.evbedor.anfang.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen as the splash opens it, against the stand-in server. */
public class LoginTest extends ServerTestBase {

	/** Opens the login screen and agrees to the privacy policy it asks for on a first run. */
	public static LoginActivity openLogin(Intent intent) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// The latest dialog is the first-run privacy prompt; getLatestDialog returns null when no
		// dialog was shown, so this line throws if the prompt ever stops appearing.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
		return login;
	}

	/** Types the credentials, ticks auto-login if asked, and taps the login button. */
	public static void logIn(LoginActivity login, String user, String password, boolean auto) {
		((EditText) login.findViewById(R.id.user_name)).setText(user);
		((EditText) login.findViewById(R.id.pass_word)).setText(password);
		if (auto) {
			// auto_layout toggles the auto-login tick, so it is tapped only when asked; a second
			// tap would clear it again.
			login.findViewById(R.id.auto_layout).performClick();
		}
		login.findViewById(R.id.login_btn).performClick();
	}

	/** A user who logged in on the login screen with auto-login ticked; the next start logs in by itself. */
	public static void autoLoginChosen(String user, String password) throws Exception {
		LoginActivity login = openLogin(new Intent());
		logIn(login, user, password, true);
		// The login screen finishes only after the server has accepted the login, so this waits
		// out the network call.
		waitFor(login::isFinishing);
	}

	@Test
	public void goodCredentialsOpenTheMainScreen() throws Exception {
		final LoginActivity login = openLogin(new Intent());
		// the push service's registration id, stored by MyReceiver, is what the login sends as deviceId
		String clientId = login.getSharedPreferences("JPush", Context.MODE_PRIVATE).getString("client_id", "");
		assertEquals(JPushInterface.getRegistrationID(login), clientId);
		// The id must be non-empty, or the deviceId checks below would pass without proving
		// anything.
		assertFalse(clientId.isEmpty());
		logIn(login, "admin", "anfang123", false);
		waitFor(login::isFinishing);

		Data.User admin = server.data.user("admin");
		// The new session id maps to the user name on the server, so the app stored the session
		// the server issued.
		assertEquals("admin", server.data.sessions.get(AnFangApplication.mUserInfo.getSessionId()));
		assertEquals("10001", AnFangApplication.mUserInfo.getUserId());
		assertTrue(admin.devices.contains(clientId));
		assertTrue(admin.pushDevices.contains(clientId));
		// The push alias is the user name followed by the registration id, read from the
		// preferences the push library writes.
		assertEquals("admin" + clientId, RuntimeEnvironment.getApplication()
				.getSharedPreferences("cn.jpush.android.standin", Context.MODE_PRIVATE).getString("alias", null));
		assertEquals(login.getString(R.string.setting_newest), ShadowToast.getTextOfLatestToast());
		// Auto-login stays off because logIn was called with auto false.
		assertFalse(AnFangApplication.mUserInfo.getAuto());

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
		assertEquals("消息", ((TextView) menu.findViewById(R.id.information_tv)).getText().toString());
		assertEquals("最近告警", ((TextView) menu.findViewById(R.id.warning_tv)).getText().toString());
		assertEquals("历史数据", ((TextView) menu.findViewById(R.id.history_tv)).getText().toString());
		assertEquals("监测周报", ((TextView) menu.findViewById(R.id.report_tv)).getText().toString());
		assertTrue(menu.findViewById(R.id.information_tv).isSelected());
		// The menu tags each tab's fragment as "fragment" plus the tab's view id, so the
		// information tab's fragment can be looked up directly.
		assertTrue(menu.getSupportFragmentManager().findFragmentByTag("fragment" + R.id.module_information) instanceof InformationFragment);
	}

	@Test
	public void rejectedInputAndErrors() throws Exception {
		LoginActivity login = openLogin(new Intent());
		// A name of only spaces is rejected like an empty one; these checks need no server, so the
		// toast can be read at once.
		logIn(login, "  ", "anfang123", false);
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		logIn(login, "admin", "", false);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		logIn(login, "admin", "wrong", false);
		// The server's refusal text is shown as it comes, so each case waits for its own toast.
		waitFor(() -> "原始密码不正确".equals(ShadowToast.getTextOfLatestToast()));
		logIn(login, "nobody", "wrong", false);
		waitFor(() -> "无此用户".equals(ShadowToast.getTextOfLatestToast()));
		// Nothing listens on port 1, so the next login cannot connect.
		System.setProperty("http.proxyPort", "1"); // no network
		logIn(login, "admin", "anfang123", false);
		waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		// A failed login leaves the session id empty and starts no screen.
		assertEquals("", AnFangApplication.mUserInfo.getSessionId());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void doubleBackExits() throws Exception {
		LoginActivity login = openLogin(new Intent());
		// The first back press only warns, and the second one finishes; MenuActivity below behaves
		// the same way.
		login.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		login.onBackPressed();
		assertTrue(login.isFinishing());

		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.onBackPressed();
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void firstLoginAsksForPasswordAndAgreement() throws Exception {
		loggedIn("newuser", "welcome01");
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The agreement screen is started first and the password screen after it, so the test
		// waits until the agreement intent is at the head of the queue before popping both.
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null
				&& shadowOf(menu).peekNextStartedActivity().getComponent().getClassName().endsWith("UserAgreementActivity"));
		Intent agreement = shadowOf(menu).getNextStartedActivity();
		assertEquals(UserAgreementActivity.class.getName(), agreement.getComponent().getClassName());
		Intent password = shadowOf(menu).getNextStartedActivity();
		assertEquals(PassWordActivity.class.getName(), password.getComponent().getClassName());
		assertNotNull(password.getStringExtra("FromActivity"));
		// The password screen receives the phone list that the server holds for this user.
		assertEquals("13900139000", password.getStringExtra("phoneList"));
		UserAgreementActivity shown = Robolectric.buildActivity(UserAgreementActivity.class, agreement).setup().get();
		assertEquals("version:2", ((TextView) shown.findViewById(R.id.agreement_version)).getText().toString());
	}
}
