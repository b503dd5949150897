/*
 * Handles JPush broadcasts. onReceive switches on the intent action: it saves the registration id
 * to shared preferences, turns custom messages into a system notification, and opens LoadingPage
 * when a pushed notification is tapped. Both notification paths parse the EXTRA JSON string into
 * the extras class and pass entity and organisation fields to LoadingPage as the intent extras id,
 * name, orgId and orgname. Other actions are only logged.
 */
package com.evbedor.anfang.jpush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.activity.LoadingPage;

import java.util.Calendar;
import java.util.List;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch and printBundle read from this bundle, so each handled intent must carry
        // extras.
        Bundle bundle = intent.getExtras();

        Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

            //拿到JPush的id
            String clientId = JPushInterface.getRegistrationID(AnFangApplication.mAnFangApplication);
            SharedPreferences preferences = AnFangApplication.mAnFangApplication.getSharedPreferences("JPush",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor etEditor = preferences.edit();
            etEditor.putString("client_id", clientId);
            // commit writes to disk synchronously on the receiver's thread.
            etEditor.commit();

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
            // A custom message arrives as text plus EXTRA JSON and is turned into a local
            // notification here.
            NotifyCation(context, bundle);

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
            // Tapping a notification that JPush displayed launches LoadingPage directly, with no
            // notification built here.
            sysNotification(context, bundle);

        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * 当点击通知栏,进入系统
     *
     * @param context
     * @param bundle
     */
    private void sysNotification(Context context, Bundle bundle) {
        String sysextra = bundle.getString("cn.jpush.android.EXTRA");
        String allMessage = bundle.getString("cn.jpush.android.MESSAGE");
        Gson gson = new Gson();
        // The EXTRA string must be JSON that Gson can map onto extras; its four getters supply the
        // intent extras below.
        extras extras = gson.fromJson(sysextra, com.evbedor.anfang.jpush.extras.class);
        Intent mIntent = new Intent(context, LoadingPage.class);
        mIntent.putExtra("id", extras.getEntity_id());
        mIntent.putExtra("name", extras.getEntity_name());
        mIntent.putExtra("orgId", extras.getOrg_id());
        mIntent.putExtra("orgname", extras.getOrg_name());
        // The whole JPush bundle is copied in as well, so LoadingPage also receives the raw
        // message and EXTRA strings.
        mIntent.putExtras(bundle);
        // NEW_TASK is required when an activity is started from a receiver's non-activity context.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // These two keys hold an int and a boolean; reading them with getString would log a
            // type warning and return null.
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * 接收到服务器的告警时,推送消息产生的通知栏
     *
     * @param context
     * @param bundle
     */
    private void NotifyCation(Context context, Bundle bundle) {
        String extra = bundle.getString("cn.jpush.android.EXTRA");
        String allMessage = bundle.getString("cn.jpush.android.MESSAGE");
        Gson gson;
        extras extras;
        // The builder uses channel "1", which is created further down only on Android 8.0 and
        // later; older releases ignore the channel id.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "1")
                        .setSmallIcon(R.drawable.app_logo)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(allMessage)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When extra is null or "{}", the parsing block is skipped. The intent then carries no
        // extras and the notification id stays 1, so such notifications replace one another.
        Intent resultIntent = new Intent(context, LoadingPage.class);
        //用于标识通知
        int id = 1;
        //如果允许先将extra中的数据拿出来,添加到intent
        if (extra != null && !"{}".equals(extra)) {
            //先要解析extra,将其中的数据拿出来
            gson = new Gson();
            extras = gson.fromJson(extra, com.evbedor.anfang.jpush.extras.class);
            // indexOf checks that the raw JSON text contains the key name before the parsed field
            // is used; an empty value is treated as absent.
            if (extra.indexOf("entity_id") != -1 && !"".equals(extras.getEntity_id())) {
                resultIntent.putExtra("id", extras.getEntity_id());
                // For example, entity_id "12" at a moment whose millisecond count ends in
                // 123456789 gives id 12 + 123456789 = 123456801. A non-numeric entity_id leaves id
                // at 1.
                try {
                    // 以实体id加上时间戳的后9位作为通知id,使每条通知互不覆盖
                    id = Integer.parseInt(extras.getEntity_id()) + (int) (Calendar.getInstance().getTimeInMillis() % 1000000000);
                } catch (NumberFormatException e) {
                    //不做处理
                }
            }
            if (extra.indexOf("entity_name") != -1 && !"".equals(extras.getEntity_name())) {
                resultIntent.putExtra("name", extras.getEntity_name());
            } else {
                // A missing or empty entity_name falls back to 推送, and org_name does the same
                // below; org_id has no fallback.
                resultIntent.putExtra("name", "推送");
            }
            if (extra.indexOf("org_id") != -1 && !"".equals(extras.getOrg_id())) {
                resultIntent.putExtra("orgId", extras.getOrg_id());
            }
            if (extra.indexOf("org_name") != -1 && !"".equals(extras.getOrg_name())) {
                resultIntent.putExtra("orgname", extras.getOrg_name());
            } else {
                resultIntent.putExtra("orgname", "推送");
            }
        }
        // 此处设置跳转flag: 需要时重置任务
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // 使用 TaskStackBuilder 为 Activity 创建返回堆栈
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // 为堆栈添加要启动的 Intent
        stackBuilder.addNextIntent(resultIntent);
        // The parent activities come from the parent-activity declarations for LoadingPage in the
        // manifest, and they form the back stack behind the launched intent.
        stackBuilder.addParentStack(LoadingPage.class);
        // 点击通知时启动的 PendingIntent
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
        // The request code is id and the flag is FLAG_UPDATE_CURRENT, so each distinct id gets its
        // own PendingIntent, and a repeated id has its extras replaced by the newest ones.
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();

        String channelId="1";
        String channelName="alarmpush";
        int importance =  NotificationManager.IMPORTANCE_HIGH;
        // Creating a channel that already exists changes nothing, so this can run on every
        // message; on 8.0 and later it must run before notify for the notification to appear.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =new NotificationChannel(channelId, channelName, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        Log.w(TAG, "id"+id);
        // Posting with an id that is already showing replaces that notification instead of adding
        // another.
        mNotificationManager.notify(id, notification);
    }

    /**
     * Returns true when the top activity of the most recent task belongs to this package;
     * getRunningTasks(1) asks for that one task only.
     */
    private boolean isAppForground(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity.getPackageName().equals(mContext.getPackageName())) {
                return true;
            }
        }
        return false;
    }

}
