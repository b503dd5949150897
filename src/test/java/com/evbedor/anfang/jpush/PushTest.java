/*
 * Feeds JPush broadcasts to the app through the application context, runs the main looper so the
 * receiver handles them, and reads the outcome from Robolectric shadows: the posted notification
 * and its pending intent, or the activity started. notificationFor1003 posts a custom message for
 * device 1003 and returns the intent that tapping the notification would start. The later tests
 * hand that intent to LoadingPage and follow the start with auto-login chosen or without it. One
 * of them holds back the app's AsyncTasks so that the device status request is refused.
 */
package com.evbedor.anfang.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;
import com.evbedor.anfang.activity.InformationDetailActivity;
import com.evbedor.anfang.activity.LoadingPage;
import com.evbedor.anfang.activity.LoginActivity;
import com.evbedor.anfang.activity.LoginTest;
import com.evbedor.anfang.activity.MenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import static com.evbedor.anfang.activity.LoginTest.autoLoginChosen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the push service hands them to the app's receiver. */
public class PushTest extends ServerTestBase {

	/** Sends a custom message naming device 1003 and returns the intent its notification opens. */
	private static Intent notificationFor1003() {
		Context app = RuntimeEnvironment.getApplication();
		// Addressed to the app's package, so only its own receiver gets it; the extra JSON carries
		// the device and organisation ids and names.
		Intent message = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.getPackageName());
		message.putExtra("cn.jpush.android.MESSAGE", "冷库配电柜 温度告警");
		message.putExtra("cn.jpush.android.EXTRA",
				"{\"entity_id\":\"1003\",\"entity_name\":\"冷库配电柜\",\"org_id\":\"22\",\"org_name\":\"杭州配送站\"}");
		app.sendBroadcast(message);
		// Broadcasts are handled on the main looper, so it must be idled before the notification
		// exists.
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("安防", shadowOf(notification).getContentTitle().toString());
		assertEquals("冷库配电柜 温度告警", shadowOf(notification).getContentText().toString());
		// A pending intent can hold several intents; the last one saved is the activity that the
		// notification opens.
		Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
		return opened[opened.length - 1];
	}

	@Test
	public void customMessagePostsNotification() {
		Intent open = notificationFor1003();
		// The JSON keys entity_id, entity_name, org_id and org_name come back as the extras id,
		// name, orgId and orgname.
		assertEquals(LoadingPage.class.getName(), open.getComponent().getClassName());
		assertEquals("1003", open.getStringExtra("id"));
		assertEquals("冷库配电柜", open.getStringExtra("name"));
		assertEquals("22", open.getStringExtra("orgId"));
		assertEquals("杭州配送站", open.getStringExtra("orgname"));
	}

	@Test
	public void openedPushNotificationStartsTheApp() {
		Context app = RuntimeEnvironment.getApplication();
		Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName());
		opened.putExtra("cn.jpush.android.EXTRA", "{\"entity_id\":\"1002\",\"entity_name\":\"2号配电箱\",\"org_id\":\"21\"}");
		app.sendBroadcast(opened);
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver starts LoadingPage outside any activity, so the start is recorded on the
		// application's shadow.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoadingPage.class.getName(), started.getComponent().getClassName());
		assertEquals("1002", started.getStringExtra("id"));
		assertEquals("2号配电箱", started.getStringExtra("name"));
	}

	@Test
	public void openingItWithAutoLoginShowsTheDevice() throws Exception {
		autoLoginChosen("admin", "anfang123");
		Intent open = notificationFor1003();

		final LoadingPage splash = Robolectric.buildActivity(LoadingPage.class, open).setup().get();
		waitFor(splash::isFinishing);
		Intent detail = shadowOf(splash).getNextStartedActivity();
		assertEquals(InformationDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1003", detail.getStringExtra("id"));
		// After auto-login the push intent leads to the device detail, with from set to push and
		// the organisation id kept.
		assertEquals("push", detail.getStringExtra("from"));
		assertEquals("0,2", detail.getStringExtra("num"));
		assertEquals("0", detail.getStringExtra("offline"));
		assertEquals("22", detail.getStringExtra("orgId"));
		InformationDetailActivity shown = Robolectric.buildActivity(InformationDetailActivity.class, detail).setup().get();
		assertEquals("冷库配电柜", ((TextView) shown.findViewById(R.id.top_title)).getText().toString());
	}

	@Test
	public void failedStatusRequestStillOpensTheApp() throws Exception {
		autoLoginChosen("admin", "anfang123");
		Intent open = notificationFor1003();
		// Replacing AsyncTask's executor with a paused one queues each task until runAll, so the
		// test chooses which round of requests runs with a live session.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		LoadingPage splash = Robolectric.buildActivity(LoadingPage.class, open).setup().get();
		// Each round runs the queued tasks and then the main looper, where their results start the
		// next tasks.
		for (int step = 0; step < 2; step++) { // the login, then the push registration and the version check
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.data.sessions.clear(); // the device's status is asked with a session the server no longer knows
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The refused status request still lets the splash finish, and it opens MenuActivity
		// instead of the device detail.
		assertTrue(splash.isFinishing());
		assertEquals(MenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void openingItWithoutAutoLoginKeepsTheOrganisation() throws Exception {
		LoginTest.openLogin(new Intent()).finish();
		// With the first-start flag cleared, the push start goes to LoginActivity, as asserted
		// below.
		AnFangApplication.mUserInfo.setFirstTime(false);
		final LoadingPage splash = Robolectric.buildActivity(LoadingPage.class, notificationFor1003()).setup().get();
		waitFor(splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		LoginTest.logIn(login, "admin", "anfang123", false);
		waitFor(login::isFinishing);
		// After a manual login, the push's device id, organisation id and organisation name reach
		// InformationDetailActivity.
		Intent detail = shadowOf(login).getNextStartedActivity();
		assertEquals(InformationDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1003", detail.getStringExtra("id"));
		assertEquals("22", detail.getStringExtra("orgId"));
		assertEquals("杭州配送站", detail.getStringExtra("orgname"));
	}
}
