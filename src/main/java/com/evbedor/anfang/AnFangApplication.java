/*
 * Holds the process-wide state that screens read through static fields: the single Application
 * instance, the UserInfo preference wrapper, the local database helper and two shared lists of
 * SoapObject warnings. onCreate fills all of these before any activity starts, and it also sets
 * the download directories in Settings. BaseActivity registers every screen in mAliveActivityList,
 * while mActivityList holds only the front screens. finish() closes both groups so the whole app
 * exits.
 */
package com.evbedor.anfang;

import android.app.Activity;
import android.app.Application;

import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.data.UserInfo;
import com.evbedor.anfang.db.DatabaseAnFang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class AnFangApplication extends Application {

	/**
	 * Set in onCreate, so getInstance() returns null if it is called before the Application has
	 * been created.
	 */
	public static AnFangApplication mAnFangApplication;
	/** 用户信息 **/
	public static UserInfo mUserInfo;
	/** 本地数据库 **/
	public static DatabaseAnFang mDatabaseAnFang;
	public static List<SoapObject> mWarningList = new ArrayList<SoapObject>();
	public static List<SoapObject> mWarningStateList = new ArrayList<SoapObject>();

	/** 前台界面(登录页、主界面),新的前台界面打开时关闭 **/
	public List<Activity> mActivityList = new ArrayList<Activity>();
	/** 所有未销毁的界面,由BaseActivity登记 **/
	public List<Activity> mAliveActivityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		mAnFangApplication = this;
		mUserInfo = new UserInfo(this);
		mDatabaseAnFang = new DatabaseAnFang(this);

		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// files directory is the fallback, so APK_SAVE and TEMP_PATH are never built from null.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		Settings.APK_SAVE = dir.getPath() + "/apk";
		Settings.TEMP_PATH = dir.getPath() + "/temp";
		// mkdirs returns false when the directory already exists, and the result is ignored, so
		// repeated starts are harmless.
		new File(Settings.APK_SAVE).mkdirs();
		new File(Settings.TEMP_PATH).mkdirs();
	}

	public static AnFangApplication getInstance() {
		return mAnFangApplication;
	}

	/**
	 * 关闭前台界面
	 */
	public void clearFrontActivity() {
		// The activities are finished here but stay referenced until the list is cleared below.
		for (Activity activity : mActivityList) {
			activity.finish();
		}
		mActivityList.clear();
	}

	/**
	 * 退出程序,关闭所有界面
	 */
	public void finish() {
		clearFrontActivity();
		// A copy is iterated so the loop is not disturbed when BaseActivity.onDestroy removes
		// entries from mAliveActivityList.
		for (Activity activity : new ArrayList<Activity>(mAliveActivityList)) {
			activity.finish();
		}
	}
}
