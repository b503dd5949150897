/*
 * Shows one alarm, built entirely from Intent extras, and lets the user either mark it handled on
 * a SOAP server or keep a local copy. The "from" extra picks the screen mode in initViews and
 * decides whether a detail request starts at once. Handling runs an optional re-login task that
 * chains into the confirmation task. All three AsyncTasks share one progress dialog and clear
 * their own field when they finish or are stopped, which is how later code tests whether one is
 * running. Local copies go through WarningSaveInfoDao, both from the save dialog and after a
 * successful confirmation.
 */
package com.evbedor.anfang.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.data.WarningSaveInfo;
import com.evbedor.anfang.db.dao.WarningSaveInfoDao;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.TitleBar;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class AlarmDetailActivity extends BaseActivity {
	
	private ProgressDialog mProgressDialog;
	private Button mDeal;
	private Button mSave;
	/**
	 * Each task field holds the task in flight, or null; both stop() and onPostExecute reset it.
	 */
	private loginTask mLoginTask;
	private confirmationTask mConfirmationTask;
	private TextView mOrgName;
	private TextView mSensorName;
	private TextView mLevel;
	private TextView mData;
	private TextView mTime;
	private EditText mMessage;
	private getAlarmDetailTask mDetailTask;
	private TitleBar mTitle;
	private Dialog mFlagDialog;
	/**
	 * Stays null if the DAO constructor threw SQLException in onCreate.
	 */
	private WarningSaveInfoDao mWarningSaveInfoDao;
	private LinearLayout mStateLL;
	private TextView mState;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_alarm_layout);
		findViews();
		initViews();
		// The DAO is built after initViews, but only click handlers and a finished confirmation
		// use it, so it exists before any of them can run.
		try {
			mWarningSaveInfoDao = new WarningSaveInfoDao(
				AnFangApplication.mDatabaseAnFang);
		} catch (SQLException e2) {
			e2.printStackTrace();
		}
	}
	
	private void findViews(){
		mTitle = (TitleBar) findViewById(R.id.title);
		mOrgName = (TextView) findViewById(R.id.recent_warning_org);
		mSensorName = (TextView) findViewById(R.id.recent_warning_sensor);
		mLevel = (TextView) findViewById(R.id.recent_warning_level);
		mData = (TextView) findViewById(R.id.recent_warning_data);
		mTime = (TextView) findViewById(R.id.recent_warning_time);
		mMessage = (EditText) findViewById(R.id.recent_warning_msg);
		mDeal = (Button) findViewById(R.id.recent_warning_deal);
		mSave = (Button) findViewById(R.id.recent_warning_save); 
		mStateLL = (LinearLayout) findViewById(R.id.recent_warning_state_ll);
		mState = (TextView) findViewById(R.id.recent_warning_state);
	}
	
	private void initViews(){
		mProgressDialog = new ProgressDialog(AlarmDetailActivity.this);
		mProgressDialog.setMessage(getString(R.string.submit_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Outside touches are ignored, so only a cancel such as the back key gets here. It stops
		// every task, and a cancelled AsyncTask skips onPostExecute, so none of them will dismiss
		// the dialog or report a result.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	            if (mLoginTask != null) {
	            	mLoginTask.stop();
	            }
	            if (mConfirmationTask != null) {
	            	mConfirmationTask.stop();
	            }
	            if (mDetailTask != null) {
	            	mDetailTask.stop();
	            }
	        }
	    });
		// "mysave1" and the final else both show the handled state and request details at once;
		// "mysave1" also hides Save. "mysave2" only hides Save, and the recent-alarm value keeps
		// Save visible and fetches nothing.
		if (getIntent().getStringExtra("from").equals("mysave1")) {
			mStateLL.setVisibility(View.VISIBLE);
			// An isDealed of "0" shows the not-handled label; any other value shows the handled
			// label.
			if (getIntent().getStringExtra("isDealed").equals("0")) {
				mState.setText("未处理");
			}else {
				mState.setText("已处理");
			}
			mSave.setVisibility(View.INVISIBLE);
			mTitle.setTitle("历史告警详细信息");
			mDetailTask = new getAlarmDetailTask();
			mDetailTask.execute();
		}else if (getIntent().getStringExtra("from").equals("mysave2")) {
			mSave.setVisibility(View.INVISIBLE);
			mTitle.setTitle("最近告警详细信息");
		}else if (getIntent().getStringExtra("from").equals("最近告警")) {
			mTitle.setTitle("最近告警详细信息");
		}else {
			mStateLL.setVisibility(View.VISIBLE);
			if (getIntent().getStringExtra("isDealed").equals("0")) {
				mState.setText("未处理");
			}else {
				mState.setText("已处理");
			}
			mTitle.setTitle("历史告警详细信息");
			mDetailTask = new getAlarmDetailTask();
			mDetailTask.execute();
		}
		mTitle.setMore();
		mTitle.setBack(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The entity name follows the organisation name in full-width parentheses.
		mOrgName.setText(getIntent().getStringExtra("orgName")+
				"（"+getIntent().getStringExtra("entityName")+"）");
		mSensorName.setText(getIntent().getStringExtra("sensor"));
		// A level of "0" selects the warning text; every other level shows the pre-warning text.
		if (getIntent().getStringExtra("level").equals("0")) {
			mLevel.setText(this.getString(R.string.recent_warning_warning));
		}else {
			mLevel.setText(this.getString(R.string.recent_warning_pre));
		}
		mData.setText(getIntent().getStringExtra("data"));
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd  HH:mm:ss");
		// The time extra is whole seconds since the epoch, and times 1000 gives the milliseconds
		// Date expects. For example, "60" becomes 60000 ms, one minute past the epoch, rendered in
		// the device's time zone.
		String time = simpleDateFormat.format(new Date(Long.parseLong(
				getIntent().getStringExtra("time"))*1000)); 
		mTime.setText(time);
		//处理
		mDeal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A blank or whitespace-only message is rejected before any network call.
				if (0 == mMessage.getText().toString().trim().length()) {
					Toast.makeText(AlarmDetailActivity.this, 
							getString(R.string.information_detail_warning_dialog_hint) , Toast.LENGTH_SHORT)
							.show();
				}else {
					//如果是自动登录，先重新登录
					if (AnFangApplication.mUserInfo.getAuto()) {
						// A task still in flight is stopped first, so at most one of each kind
						// runs. With auto login, confirmation starts only from
						// loginTask.onPostExecute.
						if (mLoginTask != null) {
							mLoginTask.stop();
						}
						mLoginTask = new loginTask();
						mLoginTask.execute();
					}
					//如果不是自动登录
					else {
						if (mConfirmationTask != null) {
							mConfirmationTask.stop();
						}
						mConfirmationTask = new confirmationTask();
						mConfirmationTask.execute();
					}
				}
			}
		});
		//保存
		mFlagDialog = new Dialog(AlarmDetailActivity.this);
		mSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View layout = getLayoutInflater().inflate(
						R.layout.information_detail_alarm, null);
				// A fresh layout is inflated and set on every click, so the buttons wired below
				// are always the ones on screen.
				mFlagDialog.show();
				mFlagDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				mFlagDialog.setContentView(layout);
				Button btn_ok = (Button) layout.findViewById(R.id.detail_alarm_ok);
				Button btn_cancel = (Button) layout.findViewById(R.id.detail_alarm_cancel);
				ImageView img = (ImageView) layout.findViewById(R.id.detail_alarm_close_img);
				TextView tv = (TextView) layout.findViewById(R.id.detail_alarm_title);
				LinearLayout et = (LinearLayout) layout.findViewById(R.id.detail_alarm_et_ll);
				// The text-entry row of the dialog layout is hidden because saving needs no input.
				et.setVisibility(View.GONE);
				tv.setText(getString(R.string.information_detail_save_dialog_title));
				btn_ok.setText(getString(R.string.information_detail_save_dialog_message));
				btn_ok.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The record copies the intent extras, and entityName fills both the
						// entity and the location name.
						WarningSaveInfo info = new WarningSaveInfo();
						info.setUsername( AnFangApplication.mUserInfo.
								getLoginUserName());
						info.setNum(getIntent().getStringExtra("id"));
						info.setNodeId(getIntent().getStringExtra("nodeId"));
						info.setSensorNo(getIntent().getStringExtra("sensorNo"));
						info.setTime(getIntent().getStringExtra("time"));
						info.setOrgName(getIntent().getStringExtra("orgName"));
						info.setEntityName(getIntent().getStringExtra("entityName"));
						info.setLevel(getIntent().getStringExtra("level"));
						info.setData(getIntent().getStringExtra("data"));
						info.setSensor(getIntent().getStringExtra("sensor"));
						info.setLocationname(getIntent().getStringExtra("entityName"));
						// A source whose value equals the footer_warning string stores type "2"
						// with no handled flag. Any other source stores type "1" and copies the
						// isDealed extra unchanged.
						if (getIntent().getStringExtra("from").
								equals(getString(R.string.footer_warning))) {
							info.setType("2");
						}else {
							info.setType("1");
							info.setIsDealed(getIntent().getStringExtra("isDealed"));
						}
						// A failed insert is only logged, and the success toast below still
						// appears.
						try {
							mWarningSaveInfoDao.insertMessage(info);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						
						Toast.makeText(AlarmDetailActivity.this, 
								getString(R.string.success_text), Toast.LENGTH_SHORT).show();
						mFlagDialog.dismiss();
					}
				});
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mFlagDialog.dismiss();
						
					}
				});
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mFlagDialog.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * 确定登陆任务
	 */
	private class loginTask extends AsyncTask<Void, Void, SoapObject>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
		@Override
		protected SoapObject doInBackground(Void... params) {
			// The credentials go inside a "param" child of the UDCUSERLogin request.
			SoapObject params_object = new SoapObject();
			params_object.addProperty("userName", AnFangApplication.mUserInfo.
					getLoginUserName());
			params_object.addProperty("password", AnFangApplication.mUserInfo.
					getLoginPassWord());
			SoapObject object = new SoapObject(
					"http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
			object.addProperty("param", params_object);
			
			// The request is sent as SOAP 1.1 in .NET style, and implicitTypes leaves type
			// attributes off the properties.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = object;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE(
					"http://server.example:4533/public/?wsdl");
			SoapObject soap = null;
			// Network, parse, null and cast failures all collapse to a null result, which
			// onPostExecute reports as a network error.
			try {
				ht.call(null, envelope);
				soap = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return soap;
		}
		/**
		 * Acts on the field rather than on this instance: it cancels whatever task the field
		 * holds, interrupting it, and clears the field.
		 */
		private void stop() {
			if (mLoginTask != null) {
				mLoginTask.cancel(true);
				mLoginTask = null;
			}
		}
		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mLoginTask = null;
			// Only code 200 counts as a successful login. The response is stored through
			// saveUserInfo before confirmation starts, and confirmation reads the session id from
			// mUserInfo. The progress dialog stays up, because confirmation's onPreExecute sees it
			// showing and leaves it.
			if (null != result && 200 == Integer.parseInt(
					result.getPropertyAsString("code"))) {
				AnFangApplication.mUserInfo.saveUserInfo(result);
				if (mConfirmationTask != null) {
					mConfirmationTask.stop();
				}
				mConfirmationTask = new confirmationTask();
				mConfirmationTask.execute();
			}else { 
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(AlarmDetailActivity.this, 
						getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * 确定任务 
	 */
	private class confirmationTask extends AsyncTask<Void, Void, SoapObject>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
		@Override
		protected SoapObject doInBackground(Void... params) {
			// The alarm is identified by nodeId, sensorNo and time, plus the user's message. The
			// sessionId sits beside the param block rather than inside it.
			SoapObject params_object = new SoapObject();
			params_object.addProperty("nodeId", getIntent().
					getStringExtra("nodeId"));
			params_object.addProperty("sensorNo", getIntent().
					getStringExtra("sensorNo"));
			params_object.addProperty("time", getIntent().
					getStringExtra("time"));
			params_object.addProperty("message", mMessage.getText().toString());
			SoapObject object = new SoapObject(
					"http://tempuri.org/ns-operator.xsd", 
					"UDCCUDealWithAlarm");
			object.addProperty("sessionId", AnFangApplication.mUserInfo.
					getSessionId());
			object.addProperty("param", params_object);
					
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = object;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE(
					"http://server.example:4533/operator/?wsdl");
	        ht.debug = true;
			SoapObject soap = null;
			try {
				ht.call(null, envelope);
				soap = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return soap;
		}
		private void stop() {
			if (mConfirmationTask != null) {
				mConfirmationTask.cancel(true);
				mConfirmationTask = null;
			}
		}
		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mConfirmationTask = null;
			if (result != null ) {
				// Success is judged by CommonUtils.codeFlag on the numeric response code.
				if (CommonUtils.codeFlag(Integer.parseInt(result.getPropertyAsString("code")),
							AlarmDetailActivity.this, false)) {
					if (mLoginTask != null) {
						mLoginTask.stop();
					}
					Toast.makeText(AlarmDetailActivity.this, 
							getString(R.string.success_text), Toast.LENGTH_SHORT).show();
					// RESULT_OK tells the calling activity that the alarm was handled, before this
					// one finishes.
					setResult(RESULT_OK);
					
					// A local copy is stored as in the save dialog, except that non-footer sources
					// are always marked handled ("1").
					WarningSaveInfo info = new WarningSaveInfo();
					info.setUsername( AnFangApplication.mUserInfo.
							getLoginUserName());
					info.setNum(getIntent().getStringExtra("id"));
					info.setNodeId(getIntent().getStringExtra("nodeId"));
					info.setSensorNo(getIntent().getStringExtra("sensorNo"));
					info.setTime(getIntent().getStringExtra("time"));
					info.setOrgName(getIntent().getStringExtra("orgName"));
					info.setEntityName(getIntent().getStringExtra("entityName"));
					info.setLevel(getIntent().getStringExtra("level"));
					info.setData(getIntent().getStringExtra("data"));
					info.setSensor(getIntent().getStringExtra("sensor"));
					info.setLocationname(getIntent().getStringExtra("entityName"));
					if (getIntent().getStringExtra("from").
							equals(getString(R.string.footer_warning))) {
						info.setType("2");
					}else {
						info.setType("1");
						info.setIsDealed("1");
					}
					try {
						mWarningSaveInfoDao.insertMessage(info);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					// The dialog dismissal below still runs, because finish only schedules the
					// close.
					finish();
				}else 
					Toast.makeText(AlarmDetailActivity.this, 
							getString(R.string.net_error), Toast.LENGTH_SHORT).show();
				// Runs on both outcomes of codeFlag, since the unbraced else covers only the
				// toast.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(AlarmDetailActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * 获取告警详细信息
	 */
	private class getAlarmDetailTask extends AsyncTask<Void, Void, SoapObject>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
		@Override
		protected SoapObject doInBackground(Void... params) {
			// Unlike confirmation, the detail request also sends the alarm id along with the node,
			// sensor and time keys.
			SoapObject params_object = new SoapObject();
			params_object.addProperty("id", getIntent().
					getStringExtra("id"));
			params_object.addProperty("nodeId", getIntent().
					getStringExtra("nodeId"));
			params_object.addProperty("sensorNo", getIntent().
					getStringExtra("sensorNo"));
			params_object.addProperty("time", getIntent().
					getStringExtra("time"));
			SoapObject object = new SoapObject(
					"http://tempuri.org/ns-operator.xsd", 
					"UDCCUGetAlarmDetail");
			object.addProperty("sessionId", AnFangApplication.mUserInfo.
					getSessionId());
			object.addProperty("param", params_object);
					
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = object;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE(
					"http://server.example:4533/operator/?wsdl");
	        ht.debug = true;
			SoapObject soap = null;
			try {
				ht.call(null, envelope);
				soap = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return soap;
		}
		private void stop() {
			if (mDetailTask != null) {
				mDetailTask.cancel(true);
				mDetailTask = null;
			}
		}
		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mDetailTask = null;
			if (result != null ) {
				// Only the response code is examined here. A failing code adds a network-error
				// toast before the dialog closes.
				if (!CommonUtils.codeFlag(Integer.parseInt(result.getPropertyAsString("code")),
							AlarmDetailActivity.this, false)) {
					Toast.makeText(AlarmDetailActivity.this, 
							getString(R.string.net_error), Toast.LENGTH_SHORT).show();
				}
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(AlarmDetailActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
			
		}
	}
}
