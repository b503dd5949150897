/*
 * Drives the Settings screen for one push device registered to admin. The master alarm switch maps
 * to the device's isAlarmPush setting, the three type switches to the user's alarmSwitch entries,
 * and the other rows to logout, the update check and further screens. loginOnDevice registers push
 * and attaches the device to admin, and open waits for the screen's two load tasks. The on, type
 * and push helpers read the shown switch state and the server's stored state so the two can be
 * compared.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;
import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.util.JPushHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen: alarm push switches, logout, update check, its rows and the legal pages. */
public class SettingActivityTest extends ServerTestBase {

	/**
	 * admin's server record, set in loginOnDevice and read by the type and push helpers.
	 */
	private Data.User admin;
	/**
	 * The push client id, filled by the wait in loginOnDevice.
	 */
	private String device;

	/** admin, logged in on a device registered with push. */
	@Before
	public void loginOnDevice() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		JPushHelper.init(app);
		// Polls the JPush preferences until registration has stored a client id; the device can be
		// attached to admin only after that.
		waitFor(() -> !(device = app.getSharedPreferences("JPush", Context.MODE_PRIVATE).getString("client_id", "")).isEmpty());
		loggedIn("admin", "anfang123");
		admin = server.data.users.get(0);
		admin.pushDevices.add(device);
	}

	/** Opens Settings and waits until both its load tasks have run their onPostExecute. */
	private static SettingActivity open() throws Exception {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		waitFor(() -> {
			// Reads the two task fields by reflection, since the switches can be checked only
			// after both loads have finished.
			for (String task : new String[] { "mgetdeviceIdTasks", "mgetUserAlarmSwitch" }) {
				Field f = SettingActivity.class.getDeclaredField(task);
				f.setAccessible(true);
				if (((AsyncTask<?, ?, ?>) f.get(s)).getStatus() != AsyncTask.Status.FINISHED) {
					return false;
				}
			}
			return true;
		});
		return s;
	}

	private static boolean on(Activity s, int id) {
		return s.findViewById(id).isSelected();
	}

	/**
	 * The server's value for one type key, 1 when on and 0 when off in these tests.
	 */
	private int type(String key) {
		return admin.alarmSwitch.get(key);
	}

	/**
	 * False when the server holds no settings for this device at all.
	 */
	private boolean push(String value) {
		return admin.deviceSettings.containsKey(device)
				&& value.equals(admin.deviceSettings.get(device).get("isAlarmPush"));
	}

	@Test
	public void switchesFollowTheServerAndWriteTheirKeys() throws Exception {
		SettingActivity s = open();
		// Starting state from the server: master, temperature and cable current on, residual
		// current off.
		assertTrue(on(s, R.id.warning_img) && on(s, R.id.wendu_img) && on(s, R.id.dianliu_img));
		assertFalse(on(s, R.id.sy_img));
		assertEquals(View.VISIBLE, s.findViewById(R.id.re_set).getVisibility());

		// Each type click writes only its own key.
		s.findViewById(R.id.sydianliu).performClick();
		waitFor(() -> type("residualCurrent") == 1);
		s.findViewById(R.id.dianliu).performClick();
		waitFor(() -> type("cableCurrent") == 0);
		assertEquals(1, type("temperature"));

		// master off: every type off, the type rows hidden and ignored
		s.findViewById(R.id.warning_layout).performClick();
		// Master off writes isAlarmPush false and sets every type to 0.
		waitFor(() -> push("false") && type("temperature") == 0 && type("residualCurrent") == 0);
		assertFalse(on(s, R.id.warning_img));
		assertEquals(View.GONE, s.findViewById(R.id.re_set).getVisibility());
		// The hidden type rows ignore clicks while the master is off.
		s.findViewById(R.id.wendu).performClick();
		assertFalse(on(s, R.id.wendu_img));

		// opened again it shows the stored state; master on turns temperature on
		SettingActivity again = open();
		assertFalse(on(again, R.id.warning_img));
		// Turning the master back on restores temperature to 1.
		again.findViewById(R.id.warning_layout).performClick();
		waitFor(() -> push("true") && type("temperature") == 1);
		assertTrue(on(again, R.id.wendu_img));
	}

	@Test
	public void masterOffClearsTheTypesOnTheMainThread() throws Exception {
		SettingActivity s = open();
		PausedExecutorService tasks = new PausedExecutorService();
		// Background tasks now queue on this executor, so the master-off request can run alone.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		s.findViewById(R.id.warning_layout).performClick();
		// Runs only the first queued task, the master-off request, and the looper idle then
		// delivers its result.
		tasks.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		// master off answered; the all-off request is still queued, what the screen shows must not wait for it
		assertTrue(push("false"));
		assertFalse(on(s, R.id.warning_img));
		assertFalse(on(s, R.id.wendu_img) || on(s, R.id.dianliu_img));
	}

	@Test
	public void failedSwitchKeepsItsStateAndClosesTheProgress() throws Exception {
		SettingActivity s = open();
		// A user id unknown to the server makes the switch request fail with the server's message.
		admin.userId = "10999"; // the server no longer knows this user id
		s.findViewById(R.id.sydianliu).performClick();
		waitFor(() -> "用户id无法找到".equals(ShadowToast.getTextOfLatestToast()));
		// The failed switch keeps its state and its progress dialog is closed.
		assertFalse(on(s, R.id.sy_img));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		server.stop();
		s.findViewById(R.id.dianliu).performClick();
		waitFor(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(on(s, R.id.dianliu_img));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Reset so the next wait sees a new toast rather than the identical one just shown.
		ShadowToast.reset();
		s.findViewById(R.id.warning_layout).performClick();
		waitFor(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(on(s, R.id.warning_img));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void turningTheLastTypeOffTurnsThePushOff() throws Exception {
		SettingActivity s = open();
		// Temperature off, then cable current off: with residual current already off, the screen
		// turns the push off too and hides the type rows.
		s.findViewById(R.id.wendu).performClick();
		waitFor(() -> type("temperature") == 0);
		s.findViewById(R.id.dianliu).performClick();
		waitFor(() -> push("false") && type("cableCurrent") == 0 && !on(s, R.id.warning_img));
		assertEquals(View.GONE, s.findViewById(R.id.re_set).getVisibility());
	}

	@Test
	public void logoutUnregistersPushAndOpensLogin() throws Exception {
		SettingActivity s = open();
		s.findViewById(R.id.exit_layout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The exit row asks for confirmation, and the dialog's back button confirms.
		confirm.findViewById(R.id.cus_alert_dialog_back_button).performClick();
		// Logout removes this device from admin's push devices, clears the session id and turns
		// auto login off before starting the login screen.
		waitFor(() -> admin.pushDevices.isEmpty());
		assertEquals(LoginActivity.class.getName(), started(s).getComponent().getClassName());
		assertEquals("", AnFangApplication.mUserInfo.getSessionId());
		assertFalse(AnFangApplication.mUserInfo.getAuto());
	}

	private static Dialog checkUpdate(SettingActivity s) throws Exception {
		s.findViewById(R.id.update_layout).performClick();
		// Waits for the dialog that has the update button, not for any earlier progress dialog.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.update_btn) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void updateCheckWithoutNewVersionSaysSo() throws Exception {
		SettingActivity s = open();
		// also when the server's version has one number only, or is empty
		for (String version : new String[] { "1.0", "1", "" }) {
			// Each pass changes the server's version and runs the check again.
			server.data.appVersion.version = version;
			Dialog d = checkUpdate(s);
			assertEquals(s.getString(R.string.setting_newest),
					((TextView) d.findViewById(R.id.update_version)).getText().toString());
			// With no newer version the download button is hidden.
			assertEquals(View.GONE, d.findViewById(R.id.update_btn).getVisibility());
			d.dismiss();
		}
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		server.data.appVersion.version = "1.1";
		SettingActivity s = open();
		// the file at the download URL stands for an APK of this app with its signature
		File apk = new File(Settings.APK_SAVE, "update.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = s.getPackageName();
		// The installed package and the archive at the download path are given the same signature.
		archive.signatures = new Signature[] { new Signature("0123456789abcdef") };
		shadowOf(s.getPackageManager()).getInternalMutablePackageInfo(s.getPackageName()).signatures = archive.signatures;
		shadowOf(s.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

		Dialog d = checkUpdate(s);
		assertEquals("最新版本为1.1", ((TextView) d.findViewById(R.id.update_version)).getText().toString());
		d.findViewById(R.id.update_btn).performClick();
		// The download ends by starting an install Intent for the saved file with the
		// package-archive type.
		Intent install = started(s);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		// The saved file holds exactly what the server sent as the APK content.
		assertEquals(server.data.appVersion.apkContent, new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void rowsOpenTheirScreensAndTheLegalPages() throws Exception {
		Robolectric.buildActivity(MenuActivity.class).setup();
		// Building the menu screen loads the EULA version into the user info; the agreement page
		// opened later shows it.
		waitFor(() -> AnFangApplication.mUserInfo.getEulaVersion() == server.data.eula.version);
		SettingActivity s = open();
		// Each row must start exactly its screen; click checks the class and builds it.
		click(s, R.id.pass_word_layout, PassWordActivity.class);
		click(s, R.id.save_layout, MySaveInfoActivity.class);
		Activity law = click(s, R.id.law_layout, LawActivity.class);
		Activity eula = click(law, R.id.agreement_layout, UserAgreementActivity.class);
		assertEquals(server.data.eula.text, text(eula, R.id.agreement_data));
		assertEquals("version:" + server.data.eula.version, text(eula, R.id.agreement_version));
		assertEquals("隐私保护政策", text(click(law, R.id.hide_layout, HidePolicyActivity.class), R.id.left_title));
		Activity contact = click(s, R.id.feedback_layout, ContactActivity.class);
		assertEquals("软件使用许可协议", text(click(contact, R.id.contact_text, ProvisionActivity.class), R.id.left_title));
	}

	/** Clicks the view and opens the screen it starts, which must be that one. */
	private static Activity click(Activity from, int id, Class<? extends Activity> screen) {
		from.findViewById(id).performClick();
		// Replays the started Intent, so its extras reach the new screen as they would on a
		// device.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Like the lookup in click, but it polls, for starts that follow a background task.
	 */
	private static Intent started(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
