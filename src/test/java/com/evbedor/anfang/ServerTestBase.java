/*
 * Gives every Robolectric test a freshly started StandInServer on a free port, and sends the app's
 * HTTP through it by setting the JVM proxy properties. Tests first call loggedIn, which fills the
 * app's static user info and logs in on the test thread. They then drive screens and use waitFor
 * to pump the main looper while the app's AsyncTasks run on background threads. stopServer drains
 * both the serial executor and the main looper before it stops the server.
 */
package com.evbedor.anfang;

import android.os.AsyncTask;
import android.os.Looper;

import com.evbedor.anfang.util.AppWebserviceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts a fresh stand-in server for each test and points the app's hosts at it through the JVM proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server choose a free port. The port it actually got is read back for the
		// proxy property below.
		server = StandInServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** Lets the app's queued calls end against this test's server first, so that none of them answers in the next test. */
	@After
	public void stopServer() throws Exception {
		// Each of up to ten rounds posts a marker to AsyncTask's serial executor and waits for it,
		// so every background call queued earlier has ended. Idling the main looper then delivers
		// their results, which may start new calls; that is why this loops.
		for (int i = 0; i < 10; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			// The return value of await is ignored, so a call still hanging after 15 s does not
			// stop the teardown.
			done.await(15, TimeUnit.SECONDS);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				break;
			}
			shadowOf(Looper.getMainLooper()).idle(); // delivers the results, which may queue further calls
		}
		server.stop();
	}

	/** Runs the main looper until the condition holds; the app's AsyncTasks talk to the server on their own threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for at most 15 s. Each round idles the main looper first, so results posted by
		// background threads are delivered before the condition is read. The 20 ms sleep gives
		// those threads time to run.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Logs in with the app's own re-login call, as a user who already passed the login screen. */
	protected void loggedIn(String user, String password) {
		AnFangApplication.mUserInfo.setLoginUserName(user);
		AnFangApplication.mUserInfo.setLoginPassWord(password);
		// Login runs on the test thread, so it blocks until the server answers. Any code other
		// than "200" fails the test at once.
		SoapObject result = AppWebserviceApi.Login();
		assertEquals("200", result.getPropertyAsString("code"));
	}
}
