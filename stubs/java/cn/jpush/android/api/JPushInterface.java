// Stand-in for the outside JPush library (cn.jpush.android), written from its callers in this app.
// The push server can't be had: this stand-in keeps its state on the device, in SharedPreferences
// of its own, and never contacts a server.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

	private static final String TAG = "JPush";
	private static final String PREFS = "cn.jpush.android.standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_ALIAS = "alias";
	private static final String KEY_STOPPED = "stopped";

	private static boolean sDebug;

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	/** Registers this install once: makes its registration id and announces it to the app. */
	public static void init(Context context) {
		SharedPreferences sp = prefs(context);
		if (sp.getString(KEY_REGISTRATION_ID, null) != null) {
			return;
		}
		// Made on the device from a UUID cut to 19 characters, whereas JPush receives the id from
		// its server.
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
		sp.edit().putString(KEY_REGISTRATION_ID, id).commit();
		if (sDebug) {
			Log.d(TAG, "registered: " + id);
		}
		Intent intent = new Intent("cn.jpush.android.intent.REGISTRATION");
		intent.putExtra("cn.jpush.android.REGISTRATION_ID", id);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** The registration id of this install, "" before init. */
	public static String getRegistrationID(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	/** Statistics hook of the real service; the stand-in counts nothing. */
	public static void onResume(Context context) {
	}

	/** Statistics hook of the real service; the stand-in counts nothing. */
	public static void onPause(Context context) {
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean(KEY_STOPPED, false);
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, false).commit();
	}

	/** Stores the alias and tells the callback, on the main thread, that it was set. */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		prefs(context).edit().putString(KEY_ALIAS, alias).commit();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Always reports code 0 with null tags; JPush answers after its server handles the
				// request and can return an error code.
				callback.gotResult(0, alias, null);
			}
		});
	}
}
