/*
 * Checks a SOAP service for a newer app version, offers it in a dialog, then downloads the APK and
 * opens the system installer. startCheck runs CheckTask, which asks the service for the latest
 * version and compares it with the installed versionName through compareVer. The server's download
 * URL is kept in mUrl, which DownloadTask later reads, so a download makes sense only after a
 * check has filled it. Subclasses learn the outcome through doOnStartDownload, doOnNoNewVersion
 * and doOnUpdateCanceled. DownloadTask shows progress in a notification and checks the package
 * name and signature before installing.
 */
package com.evbedor.anfang.activity;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.daoshun.lib.communication.data.DownloadParameter;
import com.daoshun.lib.communication.http.DownloadAccessor;
import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract because the caller decides what happens after each outcome; every instance is bound to
 * one Context, which shows all dialogs and toasts.
 */
public abstract class CheckUpdate {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * One dialog per instance, built once and reused for every check.
	 */
	private Dialog mFlagDialog;
	/**
	 * Written by CheckTask.onPostExecute and read by DownloadTask.doInBackground; it stays null
	 * until a successful check has run.
	 */
	private String mUrl;

	public CheckUpdate(Context context) {
		mContext = context;
		mFlagDialog = new Dialog(context);
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Each call starts a new background check; nothing stops two checks from overlapping.
	 */
	public void startCheck(){
		new CheckTask().execute();
	}
	
	private class CheckTask extends AsyncTask<Void, Void, SoapObject> {

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getString(R.string.loading_text));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			// The request carries the session id held in AnFangApplication.mUserInfo, so a user
			// session must exist before a check.
			SoapObject object = new SoapObject("http://tempuri.org/ns-public.xsd",
					"UDCUSERGetAppVersionInfo");
			object.addProperty("sessionId",AnFangApplication.mUserInfo.getSessionId());
			SoapObject param = new SoapObject();
			param.addProperty("os", "1");
			object.addProperty("param", param);

			SoapObject result;
			SoapSerializationEnvelope se = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			se.dotNet = true;
			se.bodyOut = object;
			se.implicitTypes = true;

			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/public/?wsdl");
			ht.debug = true;

			// Every failure, including a bodyIn that is not a SoapObject, becomes null, and
			// onPostExecute reports it as a network error.
			try {
				ht.call(null, se);
				result = (SoapObject) se.bodyIn;
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				result = null;
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				result = null;
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(final SoapObject result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			// When codeFlag rejects the response code, none of the three callbacks runs.
			if(result!=null){
				if (CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						mContext,false)) {
					SoapObject appVersion = (SoapObject) result
							.getProperty("appVersion");
					String version = appVersion.getPropertyAsString("version");
					mUrl = appVersion.getPropertyAsString("downloadUrl");
					// Stays empty if the installed package cannot be looked up.
					String appVer = "";
					try {
						PackageInfo packageInfo = mContext
								.getPackageManager()
								.getPackageInfo(
										mContext.getPackageName(),
										PackageManager.GET_CONFIGURATIONS);
						appVer = packageInfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					String[] newvers = version.split("\\.");
					String[] nowvers = appVer.split("\\.");
					boolean isExist = true;
					// Only the server version is checked against the pattern; for example "1.2b"
					// skips the update prompt and goes to the no-new-version path.
					if (!version.matches("\\d+(\\.\\d+)*") || nowvers.length == 0) {
						isExist = false;
					}
					if (isExist && compareVer(newvers, nowvers)) {
						View v = mInflater.inflate(R.layout.update_alarm, null);
						// The dialog is shown first and its content view is set afterwards, inside
						// the window that show() produced.
						mFlagDialog.show();
						mFlagDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						mFlagDialog.setContentView(v);
						TextView tv = (TextView) v
								.findViewById(R.id.update_version);
						Button btn = (Button) v.findViewById(R.id.update_btn);
						tv.setText("最新版本为"+version);
						btn.setVisibility(View.VISIBLE);
						btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The flag on the shared user info is set before the download
								// starts.
								AnFangApplication.mUserInfo.setFirstDialog(true);
								mFlagDialog.dismiss();
								// The new task downloads from mUrl, which was set a few lines
								// above.
								DownloadTask downloadTask = new DownloadTask();
								downloadTask.execute();
								doOnStartDownload();
							}
						});
						// Cancelling, for example with the back key, reports doOnUpdateCanceled
						// and not doOnNoNewVersion.
						mFlagDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface arg0) {
										mFlagDialog.dismiss();
										doOnUpdateCanceled();
									}
								});
					} else {
						// Inside SettingActivity the up-to-date toast is left out, but the
						// callback still runs.
						if(!(CheckUpdate.this.mContext instanceof SettingActivity)){
							Toast.makeText(mContext, mContext.getString(R.string.setting_newest),
								Toast.LENGTH_SHORT).show();
						}
						doOnNoNewVersion();
					}
				}
			}else {
				Toast.makeText(mContext, mContext.getString(R.string.net_error),
						Toast.LENGTH_SHORT).show();
				doOnNoNewVersion();
			}
		}
	}

	/**
	 * Returns true when newvers is strictly newer, comparing the parts as integers. For example
	 * 2.0 vs 1.9.9 is true by the major part, 1.3 vs 1.2.9 by the minor part, and 1.2.3 vs 1.2.1
	 * by the third part when both have three parts. When one side has two parts and the minor
	 * parts are equal, the one with more parts counts as newer, so 1.2.1 vs 1.2 is true and 1.2 vs
	 * 1.2.5 is false.
	 */
	public boolean compareVer(String[] newvers, String[] nowvers) {
		return Integer.parseInt(newvers[0]) > Integer.parseInt(nowvers[0])
				|| (newvers.length > 1 && nowvers.length > 1
						&& Integer.parseInt(newvers[0]) == Integer
						.parseInt(nowvers[0]) && Integer
						.parseInt(newvers[1]) > Integer.parseInt(nowvers[1]))
				|| ((newvers.length == 3 && nowvers.length == 3)
						&& Integer.parseInt(newvers[0]) == Integer.parseInt(nowvers[0])
						&& (Integer
						.parseInt(newvers[1]) == Integer.parseInt(nowvers[1])) && Integer
						.parseInt(newvers[2]) > Integer.parseInt(nowvers[2]))
				|| ((newvers.length == 2 || nowvers.length == 2)
						&& newvers.length > 1 && nowvers.length > 1
						&& Integer.parseInt(newvers[0]) == Integer.parseInt(nowvers[0])
						&& (newvers[1]
						.equals(nowvers[1]) ? newvers.length > nowvers.length
						: Integer.parseInt(newvers[1]) > Integer
								.parseInt(nowvers[1])));
	}

	/**
	 * Called right after the download task has been started.
	 */
	public abstract void doOnStartDownload();

	/**
	 * Called when the installed version is current and also when the request fails.
	 */
	public abstract void doOnNoNewVersion();

	public abstract void doOnUpdateCanceled();

	/**
	 * Its params are not read; the URL comes from the enclosing mUrl.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, File> {
		private DownloadAccessor mDownloadAccessor;
		private Notification mNotification;// 使用自定义的View
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		public Notification getNotification() {
			return mNotification;
		}

		@Override
		protected void onPreExecute() {
			// 显示消息
			mNotification = new Notification(
					R.drawable.app_logo,
					mContext.getString(R.string.update_content, 0),
					System.currentTimeMillis()); // 创建一个Notification状态栏变量
			// Keeps the progress notification from being swiped away while the download runs.
			mNotification.flags = Notification.FLAG_NO_CLEAR;
			mNotification.contentView = new RemoteViews(
					mContext.getPackageName(), R.layout.notification_layout);
			// Tapping the notification opens LoginActivity.
			Intent notificationIntent = new Intent(mContext,
					LoginActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mNotification.contentIntent = PendingIntent.getActivity(mContext,
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentView.setTextViewText(
					R.id.notify_text,
					mContext.getString(R.string.update_content,
							0));
			mNotification.contentView.setProgressBar(R.id.notify_pb, 100, 0,
					false);// 设置进度提示
			// Every notify and cancel in this task uses id 4, so updates replace the same
			// notification.
			mNotificationManager.notify(4, mNotification);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is a percentage from 0 to 100, which fits the progress bar's maximum of
			// 100.
			mNotification.contentView.setTextViewText(R.id.notify_text,
					mContext.getString(R.string.update_content, values[0]));
			mNotification.contentView.setProgressBar(R.id.notify_pb, 100,
					values[0], false);
			mNotificationManager.notify(4, mNotification);
		}

		@Override
		protected void onPostExecute(File result) {
			// A null result means the download or the signature check failed, so only the
			// notification is removed.
			if(result!=null){
				Intent intent = new Intent(Intent.ACTION_VIEW);// 调用系统安装程序
				intent.setDataAndType(Uri.fromFile(result),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
			// Runs on success and on failure.
			mNotificationManager.cancel(4);
		}

		@Override
		protected File doInBackground(String... params) {
			mDownloadAccessor = new DownloadAccessor(mContext);
			mDownloadAccessor.setOnProgressListener(
					new DownloadAccessor.OnProgressListener() {

						@Override
						public void onProgress(long completedSize,
								long totalSize) {
							// Converts bytes to a percentage; for example 512 of 2048 gives
							// (512*100)/2048 = 25.
							publishProgress((int) ((completedSize * 100) / totalSize));
						}
					}, 2000);
			DownloadParameter parameter = new DownloadParameter();
			parameter
					.setSaveFilePath(Settings.APK_SAVE + "/update.apk");
			parameter
					.setTempFilePath(Settings.TEMP_PATH + "/temp.apk");
			Boolean downloaded = mDownloadAccessor.execute(mUrl, parameter); // 开始下载
			// Always reports 100, even when the download failed; onPostExecute then removes the
			// notification either way.
			publishProgress(100);
			// The result is a boxed Boolean, so null is treated as failure.
			if (downloaded != null && downloaded == true) {
				File apk = new File(Settings.APK_SAVE,
						"update.apk");
				// A file that does not pass the signature check is deleted and never handed to the
				// installer.
				if (hasSameSignature(apk)) {
					return apk;
				}
				apk.delete();
			}
			return null;
		}

		/**
		 * Accepts the archive only if it parses, has this app's package name and carries exactly
		 * the installed app's signature array, compared element by element with Arrays.equals.
		 */
		private boolean hasSameSignature(File apk) {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !mContext.getPackageName().equals(archive.packageName)) {
				return false;
			}
			try {
				PackageInfo installed = pm.getPackageInfo(
						mContext.getPackageName(), PackageManager.GET_SIGNATURES);
				return installed.signatures != null
						&& Arrays.equals(installed.signatures, archive.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Safe to call before doInBackground has created the accessor; the notification is
		 * cancelled either way.
		 */
		public void stop() {
			if (mDownloadAccessor != null)
				mDownloadAccessor.stop();
			mNotificationManager.cancel(4);
		}

	}
}
