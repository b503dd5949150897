/*
 * Wraps JPush setup and alias registration. init must run first; setAlias registers the logged-in
 * user's name joined with a stored client id and, on failure, schedules itself to retry every
 * minute through the shared aliasHandler, which cancelPostAlias uses to drop the pending retry.
 */
package com.evbedor.anfang.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.evbedor.anfang.AnFangApplication;

import java.util.Set;

public class JPushHelper {

    public static Handler aliasHandler;

    public static void init(Context context) {
        // Debug mode is set before init so it already applies during initialisation.
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);

    }

    public static void setAlias(final Context context) {

        if (JPushInterface.isPushStopped(context)) {
            // Push is resumed first, because a stopped push would also block the retry below.
            JPushInterface.resumePush(context);
        }
        SharedPreferences sp = context.getSharedPreferences("JPush", Context.MODE_PRIVATE);
        // With no stored client id the alias is the user name alone, since the default is an empty
        // string.
        String mClient_id = sp.getString("client_id", "");
        String username = AnFangApplication.mUserInfo.getLoginUserName();

        // No alias is sent, and no retry is scheduled, when nobody is logged in.
        if (username != null && !"".equals(username)) {
            JPushInterface.setAlias(context, username + mClient_id,
                    new TagAliasCallback() {
                        @Override
                        public void gotResult(int arg0, String arg1,
                                              Set<String> arg2) {
                            if (arg0 != 0) {
                                Log.i("JPush", "上传设备别名失败：" + arg0 + "," + arg1);
                                // 失败后一分钟重试
                                aliasHandler = new Handler();
                                aliasHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The retry is skipped if push was stopped during the
                                        // one-minute wait, which ends the retry chain.
                                        if (!JPushInterface.isPushStopped(context)) {
                                            setAlias(context);
                                        }
                                    }
                                }, 60000);
                            } else
                                Log.i("JPush", "upload alias success:" + arg1);
                        }
                    });
        }
    }

    public static void cancelPostAlias() {
        if (aliasHandler != null)
            aliasHandler.removeCallbacksAndMessages(null);
    }
}
