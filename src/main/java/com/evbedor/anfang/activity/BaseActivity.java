/*
 * Common base for the app's screens. Each instance adds itself to the Application's
 * mAliveActivityList on create and removes itself on destroy, so AnFangApplication.finish can
 * close every open screen. Each create also refreshes the screen width and status bar height in
 * Settings. The shared floating view is attached only while the screen is started.
 */
package com.evbedor.anfang.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.common.Settings;
import com.imuxuan.floatingview.FloatingView;

public class BaseActivity extends FragmentActivity {

	public static AnFangApplication mApplication;
	protected BaseActivity mBaseActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseActivity = this;
		mApplication = (AnFangApplication) getApplication();
		mApplication.mAliveActivityList.add(this);

		Settings.DISPLAY_WIDTH = getResources().getDisplayMetrics().widthPixels;
		// Looks up the platform dimension status_bar_height. getIdentifier returns 0 when it is
		// absent, and Settings then keeps its previous value, which is 0 if it was never set.
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			Settings.STATUS_BAR_HEIGHT = getResources().getDimensionPixelSize(id);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Attaching in onStart and detaching in onStop keeps the floating view on whichever screen
		// is currently visible as the user moves between activities.
		FloatingView.get().attach(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FloatingView.get().detach(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApplication.mAliveActivityList.remove(this);
	}
}
