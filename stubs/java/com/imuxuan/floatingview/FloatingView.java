// Stand-in for the outside floating-view library (com.imuxuan.floatingview), written from its callers in this app.
package com.imuxuan.floatingview;

import android.app.Activity;
import android.app.Application;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The one floating icon of the app. add() makes it (a FloatingMagnetView holding an ImageView
 * that icon() fills); the app puts it on an activity's content frame (android.R.id.content) with
 * attach() when that activity starts and takes it off with detach() when it stops.
 */
public class FloatingView {

	private static FloatingView sInstance;

	private final Application mApplication;
	private FloatingMagnetView mView;
	private ImageView mIcon;
	private int mIconRes;
	private MagnetViewListener mListener;
	private ViewGroup.LayoutParams mLayoutParams;

	private FloatingView(Application application) {
		mApplication = application;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.END;
		mLayoutParams = params;
	}

	/** The instance of the running application (a new application process gets a new one). */
	public static synchronized FloatingView get() {
		Application application = currentApplication();
		if (sInstance == null || sInstance.mApplication != application) {
			sInstance = new FloatingView(application);
		}
		return sInstance;
	}

	private static Application currentApplication() {
		try {
			return (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Makes the floating view once; it shows from the next attach() on. */
	public FloatingView add() {
		if (mView == null) {
			mView = new FloatingMagnetView(mApplication);
			mIcon = new ImageView(mApplication);
			if (mIconRes != 0) {
				mIcon.setImageResource(mIconRes);
			}
			mView.addView(mIcon, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mView.setLayoutParams(mLayoutParams);
			mView.setMagnetViewListener(mListener);
		}
		return this;
	}

	/** The floating view, null before add(). */
	public FloatingMagnetView getView() {
		return mView;
	}

	public FloatingView icon(int resId) {
		mIconRes = resId;
		if (mIcon != null) {
			mIcon.setImageResource(resId);
		}
		return this;
	}

	public FloatingView layoutParams(ViewGroup.LayoutParams params) {
		mLayoutParams = params;
		if (mView != null) {
			mView.setLayoutParams(params);
		}
		return this;
	}

	public FloatingView listener(MagnetViewListener listener) {
		mListener = listener;
		if (mView != null) {
			mView.setMagnetViewListener(listener);
		}
		return this;
	}

	/** Puts the floating view on the activity's content frame. */
	public FloatingView attach(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (mView != null && mView.getParent() != content) {
			if (mView.getParent() != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
			content.addView(mView);
		}
		return this;
	}

	/** Takes the floating view off the activity's content frame. */
	public FloatingView detach(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (mView != null && mView.getParent() == content) {
			content.removeView(mView);
		}
		return this;
	}
}
