/*
 * Login screen that checks the typed credentials, sends them in a SOAP login request on a
 * background task, and on success stores the user profile and the saved-login choices in the
 * shared user info object. After a successful login it sends the push client id for the user, runs
 * an update check, and then takes one of two paths. If the launching intent carries an entity id,
 * it queries that entity's status and opens its detail screen; otherwise it registers for alarm
 * pushes and opens the menu. mLoginTask and mGetEntityTask hold the running SOAP tasks so that
 * cancelling the shared progress dialog can stop them, and each task clears its field when it
 * ends. A privacy-policy dialog appears when the stored flag is set or the stored version code
 * differs from the installed one.
 */
package com.evbedor.anfang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daoshun.lib.util.DensityUtils;
import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.result.BaseResult;
import com.evbedor.anfang.util.BaseAsyncTask;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.util.CustomDialog;
import com.evbedor.anfang.util.JPushHelper;
import com.evbedor.anfang.util.ResultHandler;
import com.evbedor.anfang.view.CusAlertDialog;

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * @ClassName: LoginActivity
 * @Description: 登录界面
 */
public class LoginActivity extends BaseActivity {
	private LinearLayout mRememberBtn;
	/**
	 * The selected state of mRememberImg and mAutoImg is the only record of the two checkbox
	 * choices until a login succeeds and they are written to user info.
	 */
	private ImageView mRememberImg;
	private LinearLayout mAutoBtn;
	private ImageView mAutoImg;
	private Button mLoginBtn;
	private Button mForgetBtn;
	private EditText mUserName, mPassWord;
	private TextView mPhoneText;
	private CusAlertDialog mCusDialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Running login task or null; set by the login button and cleared in onPostExecute or stop(),
	 * so the dialog's cancel listener knows what to cancel.
	 */
	private loginTask mLoginTask;
	/**
	 * Time in ms of the last back press, used by the double-press exit check.
	 */
	private long mExitTime;
	private getEntityStatusTask mGetEntityTask;
	private FrameLayout mFL;
	private LinearLayout mLL;
	private TextView mVersionCode;
	private deviceIdTask mdeviceIdTask;
	private String mClient_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		findViews();
		initViews();

		// The message must be loaded before showDialogs reads it below.
		mMess = getResources().getString(R.string.agreement_hide);

		boolean fistdialog = AnFangApplication.mUserInfo.getFirstDialog();
		int versioncode = AnFangApplication.mUserInfo.getFirstDialogInt();
		// The current version code is saved before the dialog is shown, so an agreed dialog does
		// not return until the installed version changes; a refusal keeps the flag true, so it
		// returns on the next launch.
		if (fistdialog || (versioncode != CommonUtils.getVersionCode(this))) {
			AnFangApplication.mUserInfo.setFirstDialogInt(CommonUtils
					.getVersionCode(this));
			showDialogs();
		}

		JPushHelper.init(this);
		// Runs after findViews because it fills the fields found there.
		initLoginData();

		AnFangApplication.getInstance().clearFrontActivity();

		AnFangApplication.getInstance().mActivityList.add(this);

		Html.fromHtml("修&nbsp;改");
		Html.fromHtml("关&nbsp;闭");
	}

	private String mMess;

	/**
	 * The positive button is the refusal, which ends the app through mApplication.finish; the
	 * negative button records agreement and only closes the dialog.
	 */
	private void showDialogs() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(mMess);
		builder.setTitle("隐私权政策");
		builder.setPositiveButton("不同意", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 点击不同意退出客户端
				AnFangApplication.mUserInfo.setFirstDialog(true);
				dialog.dismiss();
				mApplication.finish();
			}
		});

		builder.setNegativeButton("确定并同意", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 同意用户案件不在弹出
				AnFangApplication.mUserInfo.setFirstDialog(false);
				dialog.dismiss();

			}
		});
		builder.create().show();
	}

	private void findViews() {
		mRememberBtn = (LinearLayout) findViewById(R.id.remember_layout);
		mRememberImg = (ImageView) findViewById(R.id.remember_img);
		mAutoBtn = (LinearLayout) findViewById(R.id.auto_layout);
		mAutoImg = (ImageView) findViewById(R.id.auto_img);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mUserName = (EditText) findViewById(R.id.user_name);
		mPassWord = (EditText) findViewById(R.id.pass_word);
		mFL = (FrameLayout) findViewById(R.id.login_fl);
		mLL = (LinearLayout) findViewById(R.id.login_edit_ll);
		mPhoneText = (TextView) findViewById(R.id.phone);
		mVersionCode = (TextView) findViewById(R.id.versioncode);
	}

	private void initViews() {
		String versionName = CommonUtils.getVersionName(this);
		mVersionCode.setText("版本号 :" + versionName);
		// 获取系统屏幕
		Rect frame = new Rect();
		mFL.getWindowVisibleDisplayFrame(frame);
		// 登陆按钮距离边框多少距离
		int x = (Settings.DISPLAY_WIDTH - DensityUtils.dp2px(mBaseActivity, 125)) / 2;
		// With a visible frame height of 1848px, y = 1848 * 49 / 80 = 1131 after integer division.
		int y = (frame.bottom - frame.top) * 49 / 80;
		mLoginBtn.setX(x);
		mLoginBtn.setY(y);

		// The edit fields go at a quarter of the same height, 462px in that example.
		y = (frame.bottom - frame.top) * 20 / 80;
		mLL.setY(y);

		// One progress dialog is shared by the login, entity-status and alarm-push steps;
		// cancelling it stops whichever SOAP task is still held.
		mProgressDialog = new ProgressDialog(LoginActivity.this);
		mProgressDialog.setMessage(getString(R.string.submit_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mLoginTask != null) {
					mLoginTask.stop();
				}
				if (mGetEntityTask != null) {
					mGetEntityTask.stop();
				}
			}
		});

		mRememberBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing remember also clears auto-login, and selecting auto-login below turns
				// remember on, so auto-login is shown only together with remember.
				if (mRememberImg.isSelected()) {
					mRememberImg.setSelected(false);
					mAutoImg.setSelected(false);
				} else {
					mRememberImg.setSelected(true);
				}
			}
		});

		mAutoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAutoImg.isSelected()) {
					mAutoImg.setSelected(false);
				} else {
					mAutoImg.setSelected(true);
					mRememberImg.setSelected(true);
				}
			}
		});

		mLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task is created only when both fields are non-blank, and it replaces
				// mLoginTask.
				if (loginFlag()) {
					mLoginTask = new loginTask();
					mLoginTask.execute();
				}
			}
		});
		mPhoneText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call itself.
				Uri uri = Uri.parse("tel:4000000000");
				// 创建Intent对象
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				// 启动Intent
				startActivity(intent);
			}
		});
	}

	/**
	 * 初始化登录界面数据
	 */
	private void initLoginData() {
		mUserName.setText(AnFangApplication.mUserInfo.getLoginUserName());
		// The cursor goes after the name; the trimmed length matches because the name is saved
		// trimmed at login.
		mUserName.setSelection(mUserName.getText().toString().trim().length());
		// The password is restored only when remember was chosen at the last successful login.
		if (AnFangApplication.mUserInfo.getRemember()) {
			mRememberImg.setSelected(true);
			mPassWord.setText(AnFangApplication.mUserInfo.getLoginPassWord());
		}
		if (AnFangApplication.mUserInfo.getAuto()) {
			mAutoImg.setSelected(true);
		}
	}

	/**
	 * Returns true only when both trimmed fields are non-empty; the first empty field gets a toast
	 * and focus, so a blank name is reported before a blank password.
	 */
	private boolean loginFlag() {
		boolean flag = false;
		if (mUserName.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getString(R.string.empty_user_name),
					Toast.LENGTH_SHORT).show();
			mUserName.setFocusable(true);
			mUserName.requestFocus();
		} else if (mPassWord.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getString(R.string.empty_pass_word),
					Toast.LENGTH_SHORT).show();
			mPassWord.setFocusable(true);
			mPassWord.requestFocus();
		} else {
			flag = true;
		}
		return flag;
	}

	// 极光推送接口的调用
	public void dodeviceIdTask() {
		mdeviceIdTask = new deviceIdTask(mBaseActivity);
		mdeviceIdTask.execute();
	}

	@Override
	public void onBackPressed() {
		// A first press, or one more than 2000 ms after the last, only warns and records the time;
		// a second press within 2000 ms ends the app.
		if ((System.currentTimeMillis() - mExitTime) > 2000L) {
			mExitTime = System.currentTimeMillis();
			Toast.makeText(this, R.string.warn_exit_msg, Toast.LENGTH_SHORT).show();
		} else {
			mApplication.finish();
		}
	}

	private class loginTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		/**
		 * Cancels through the outer field and nulls it, so a second call does nothing.
		 */
		private void stop() {
			if (mLoginTask != null) {
				mLoginTask.cancel(true);
				mLoginTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			/* 根据WSDL文档构建SoapObject对象 */
			SoapObject soapObject = new SoapObject("http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
			/* 通过SoapObject传递参数 */
			SoapObject param = new SoapObject();
			// Both values are sent trimmed, the same values loginFlag checked and that are saved
			// after success.
			param.addProperty("userName", mUserName.getText().toString().trim());
			param.addProperty("password", mPassWord.getText().toString().trim());
			soapObject.addProperty("param", param);
			/* 创建SoapSerializationEnvelope对象，同时指定Soap版本号 */
			SoapSerializationEnvelope se = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			se.dotNet = true;
			se.bodyOut = soapObject;
			/* 构建传输对象，并指定WSDL文档的URL */
			se.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/public/?wsdl");
			ht.debug = true;
			/* 调用WebService */
			/* 使用bodyIn获取WebService的返回结果 */
			try {
				// Any transport, parse or cast failure is printed and becomes a null result, which
				// onPostExecute reports as a network error.
				ht.call(null, se);
				return (SoapObject) se.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			// Cleared so that a later dialog cancel does not touch this finished task.
			mLoginTask = null;
			if (result != null) {
				// The profile and credentials are saved only when CommonUtils.codeFlag accepts the
				// numeric response code.
				if (CommonUtils.codeFlag(Integer.parseInt(result
						.getPropertyAsString("code")),
						LoginActivity.this, false)) {
					AnFangApplication.mUserInfo.saveUserInfo(result);
					AnFangApplication.mUserInfo.setLoginUserName(mUserName.getText().toString().trim());
					AnFangApplication.mUserInfo.setLoginPassWord(mPassWord.getText().toString().trim());

					// 登录成功后 保存DeviceId和UserId //极光推送
					dodeviceIdTask();
					// Without remember, both stored flags are cleared, and auto-login forces
					// remember on, so the stored pair is never auto-login without remember.
					if (mRememberImg.isSelected()) {
						AnFangApplication.mUserInfo.setRemember(true);
					} else {
						AnFangApplication.mUserInfo.setRemember(false);
						AnFangApplication.mUserInfo.setAuto(false);
					}
					if (mAutoImg.isSelected()) {
						AnFangApplication.mUserInfo.setAuto(true);
						AnFangApplication.mUserInfo.setRemember(true);
					} else {
						AnFangApplication.mUserInfo.setAuto(false);
					}

					// 检查版本更新
					new CheckUpdate(LoginActivity.this) {
						@Override
						public void doOnNoNewVersion() {
							if (getIntent().getStringExtra("id") != null) {
								mGetEntityTask = new getEntityStatusTask();
								mGetEntityTask.execute();
							} else {
								new AlarmPushTask(LoginActivity.this).execute();
							}
						}

						@Override
						public void doOnStartDownload() {
							finish();
						}

						// 忽略升级
						@Override
						public void doOnUpdateCanceled() {
							new AlarmPushTask(LoginActivity.this).execute();
						}
					}.startCheck();
				}
			} else {
				Toast.makeText(LoginActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private class getEntityStatusTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		private void stop() {
			if (mGetEntityTask != null) {
				mGetEntityTask.cancel(true);
				mGetEntityTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject soapObject = new SoapObject(
					"http://tempuri.org/ns-operator.xsd",
					"UDCCUQueryEntityDataStatus");
			SoapObject param = new SoapObject();
			// The entity id is the same intent extra that chose this path in doOnNoNewVersion; the
			// request also carries the session id from the saved user info.
			param.addProperty("entityIdList", getIntent().getStringExtra("id"));
			soapObject.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			soapObject.addProperty("param", param);
			SoapSerializationEnvelope se = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			se.dotNet = true;
			se.bodyOut = soapObject;
			se.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/operator/?wsdl");
			ht.debug = true;
			try {
				ht.call(null, se);
				return (SoapObject) se.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mGetEntityTask = null;
			// Only a response whose code is exactly 200 opens the detail screen; a null result or
			// any other code shows the network-error toast.
			if ((result != null)
					&& (200 == Integer.parseInt(result
							.getPropertyAsString("code")))) {
				Intent i = new Intent(LoginActivity.this,
						InformationDetailActivity.class);
				i.putExtra("name", getIntent().getStringExtra("name"));
				i.putExtra("from", "push");
				long currentTime = System.currentTimeMillis();
				// Converts to seconds so it can be compared with lastDataTime.
				currentTime = currentTime / 1000;
				// The second property of the response is taken as the entity's status object.
				SoapObject soap = (SoapObject) result.getProperty(1);
				String lastTime = null;
				try {
					lastTime = soap.getPropertyAsString("lastDataTime");
				} catch (Exception e) {
					lastTime = null;
				}
				// A missing or empty lastDataTime becomes "0", which marks the entity offline
				// below.
				if ((lastTime == null)) {
					lastTime = "0";
				} else if ((lastTime.length() == 0) || lastTime.equals("")) {
					lastTime = "0";
				}
				// Offline when no data time is known or the last data is more than 3600 s old: now
				// = 1000000 and lastDataTime = 996000 gives 4000 > 3600, so offline is "1".
				if (("0".equals(lastTime))
						|| ((currentTime - Float.parseFloat(lastTime)) > 60 * 60)) {
					i.putExtra("offline", "1");
				} else {
					i.putExtra("offline", "0");
				}
				// When the alarm status vector is absent, empty or the text "null", num is "-1";
				// otherwise num lists channel values.
				if ((soap.getPropertySafelyAsString("sensorAlarmStatusVect") == null)
						|| (soap.getPropertySafelyAsString("sensorAlarmStatusVect")
								.equals(""))
						|| (soap.getPropertySafelyAsString("sensorAlarmStatusVect")
								.equals("null"))) {
					i.putExtra("num", "-1");
				} else {
					String channels = "";
					// Scans every property except the last and joins the channel value of each one
					// whose text contains channel, so channels 1 and 3 give "1,3".
					for (int j = 0; j < soap.getPropertyCount() - 1; j++) {
						// 收集带 channel 的属性，逗号分隔
						if (soap.getPropertyAsString(j).contains("channel")) {

							if (channels.length() == 0) {
								channels = ((SoapObject) soap.getProperty(j))
										.getPropertyAsString("channel");
							} else {
								channels = channels
										+ ","
										+ ((SoapObject) soap.getProperty(j))
												.getPropertyAsString("channel");
							}

						}
					}
					i.putExtra("num", channels);
				}
				i.putExtra("id", getIntent().getStringExtra("id"));
				i.putExtra("orgId", getIntent().getStringExtra("orgId"));
				i.putExtra("orgname", getIntent().getStringExtra("orgname"));
				startActivity(i);
				finish();
			} else {
				Toast.makeText(LoginActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}
			// The dialog is dismissed on both outcomes; on success the activity is already
			// finishing.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Sends the client id stored under client_id in the push preferences for the current user; an
	 * empty string is sent when none is stored.
	 */
	private class deviceIdTask extends BaseAsyncTask<Void, Void, BaseResult> {

		public deviceIdTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(Void... params) {
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			String client_id = sp.getString("client_id", "");
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
			mapParams.put("deviceId", client_id);
			Log.e("deviceId", client_id);
			return accessor.execute("http://service.example/userapi/v1/setUserInfo", mapParams, BaseResult.class);
		}
		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			stop();
			ResultHandler.Handle(mBaseActivity, result, new ResultHandler.OnHandleListener<BaseResult>() {

				@Override
				public void onSuccess(BaseResult result) {
					
					result.getRESULT();
					
					// Only on success is the pending alias post cancelled and the alias set again
					// from this activity; errors and network failures are ignored here.
					JPushHelper.cancelPostAlias();
					JPushHelper.setAlias(LoginActivity.this);
				}

				@Override
				public void onError(String code) {

				}

				@Override
				public void onNetError() {

				}
			});
		}
	}

	/**
	 * Registers this device for alarm pushes with the same user and client id; only a successful
	 * result opens the menu and finishes the login screen.
	 */
	private class AlarmPushTask extends BaseAsyncTask<Void, Void, BaseResult> {

		public AlarmPushTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(Void... params) {
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			String client_id = sp.getString("client_id", "");
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
			mapParams.put("deviceId", client_id);
			return accessor.execute("http://service.example/userapi/v1/registerAlarmPush", mapParams, BaseResult.class);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			stop();
			// Dismisses the shared progress dialog if it is still showing, whatever the result.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			ResultHandler.Handle(LoginActivity.this, result, true,
					new ResultHandler.OnHandleListener<BaseResult>() {
						@Override
						public void onSuccess(BaseResult result) {
							Intent i = new Intent(LoginActivity.this, MenuActivity.class);
							i.putExtra("fromActivity", "LoginActivity");
							startActivity(i);
							finish();
						}

						@Override
						public void onError(String code) {
							// An error shows the returned code text as a toast through the
							// application object.
							Toast.makeText(BaseActivity.mApplication, code, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onNetError() {

						}
					});
		}
	}
}
