/*
 * Settings screen that reads and changes the user's alarm push preferences on a server and handles
 * logout. A master switch (mWaeningImg) is read through getdeviceIdTasks and flipped through
 * deviceIdTasks with the key isAlarmPush. Three sub-toggles (syImg, dianliuImg, wenduImg) are
 * loaded by getUserAlarmSwitch and sent one at a time to setUserAlarmSwitch. Every task shows the
 * shared mProgressDialog when it starts and dismisses it when it finishes. The isCheck1/2/3 flags
 * must stay in step with the selection state of the three images, because isCheck() decides from
 * the flags alone when to turn the master switch off.
 */
package com.evbedor.anfang.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.data.UseWarningInfo;
import com.evbedor.anfang.result.BaseResult;
import com.evbedor.anfang.result.BaseUserInfo;
import com.evbedor.anfang.util.BaseAsyncTask;
import com.evbedor.anfang.util.ResultHandler;
import com.evbedor.anfang.util.ResultHandler.OnHandleListener;
import com.evbedor.anfang.util.ResultReponseHandler;
import com.evbedor.anfang.view.CusAlertDialog;
import com.evbedor.anfang.view.CusAlertDialog.CusAlertDialogListener;
import com.evbedor.anfang.view.TitleBar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class SettingActivity extends BaseActivity {
	private TitleBar mTitle;
	private RelativeLayout mPassWord;
	private RelativeLayout mSave;
	private RelativeLayout mLaw;
	private RelativeLayout mUpDate;
	private RelativeLayout mFeedBack;
	private RelativeLayout mWarning;
	private ImageView mWaeningImg;
	private RelativeLayout mExit;
	private LinearLayout sydianliu,dianliu,wendu;
	private ImageView dianliuImg,wenduImg,syImg;
	/**
	 * Confirmation dialog for logout; built once in createCusAlertDialog and reused on every tap
	 * of mExit.
	 */
	private CusAlertDialog mCusAlertDialog;
	/**
	 * One progress dialog shared by every request on this screen, so the first task to finish
	 * dismisses it even if another request is still running.
	 */
	private ProgressDialog mProgressDialog;
	private getdeviceIdTasks mgetdeviceIdTasks;
	private deviceIdTasks mdeviceIdTasks;
	/**
	 * Progress dialog shown only while the logout request is in flight; dismissed in
	 * UnAlarmPushTask.onPostExecute.
	 */
	private ProgressDialog mExitDialog;
	/**
	 * Reused for every "no new version" notice; its content view is replaced each time the check
	 * reports no update.
	 */
	private Dialog mFlagDialog;
	private RelativeLayout re_set;
	private UseWarningInfo mUseWarningInfo;
	/**
	 * Mirror the selected state of syImg, dianliuImg and wenduImg in that order; every code path
	 * that changes one of those images also assigns its flag.
	 */
	boolean isCheck1,isCheck2,isCheck3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		mProgressDialog=new ProgressDialog(mBaseActivity);
		// Touching outside the dialog does not close it, so it can only disappear when a task
		// dismisses it.
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Both startup reads are launched here, one for the master switch and one for the three
		// sub-toggles; each dismisses mProgressDialog when its result arrives.
		dogetdeviceIdTasks();
		mProgressDialog.show();
		dogetUserAlarmSwitch();
		findViews();
		initViews();
		createCusAlertDialog();
	}

	/**
	 * Builds the logout confirmation: the ok button only closes the dialog, while the cancel
	 * button starts the server-side unregister and, on success, the local logout.
	 */
	private void createCusAlertDialog() {
		mExitDialog = new ProgressDialog(mBaseActivity);
		Spanned okStr = Html
				.fromHtml("取&nbsp;消");
		Spanned cancelStr = Html
				.fromHtml("退&nbsp;出");
		mCusAlertDialog = new CusAlertDialog(mBaseActivity, "退出登录后，您将无法收到报警消息推送!",okStr, cancelStr);
		mCusAlertDialog
				.setCusAlertDialogListener(new CusAlertDialogListener() {

					@Override
					public void onOkClick() {
						mCusAlertDialog.dismiss();

					}

					@Override
					public void onCancelClick() {
						// Logout starts only when no other request holds mProgressDialog, so a tap
						// during a pending request does nothing.
						if (mProgressDialog != null
								&& !mProgressDialog.isShowing()) {
							mExitDialog.show();
							doUnAlarmPushTask();
						}
					}

				});
	}
	/**
	 * A new task object on every call, since each task instance is executed once.
	 */
	private void doUnAlarmPushTask(){
		UnAlarmPushTask t=new UnAlarmPushTask(mBaseActivity);
		t.execute();
	}



	private class UnAlarmPushTask extends BaseAsyncTask<Void, Void, BaseResult> {
		public UnAlarmPushTask(Context context) {
			super(context);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected BaseResult doInBackground(Void... param) {
			// The push client id stored under "client_id" in the "JPush" preferences is sent as
			// deviceId; an empty string is used when none was saved.
			String udid=null;
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			udid = sp.getString("client_id", "");
			HashMap<String, Object> params=new HashMap<String, Object>();
			params.put("userId", AnFangApplication.mUserInfo.getUserId());
			params.put("deviceId", udid);
			return accessor.execute("http://server.example/userapi/v1/unregisterAlarmPush", params, BaseResult.class);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			stop();
			if(mExitDialog!=null){
				mExitDialog.dismiss();
			}
			
			// The confirmation dialog stays open during the request and is closed here whatever
			// the outcome.
			if (mCusAlertDialog != null && mCusAlertDialog.isShowing()) {
				mCusAlertDialog.dismiss();
			}
			
			ResultHandler.Handle(mBaseActivity, result, true, new OnHandleListener<BaseResult>() {

				@Override
				public void onSuccess(BaseResult result) {
					// Runs only on success: user info is cleared first, then JPush is stopped,
					// then the login screen opens. On error or network failure the user stays
					// logged in on this screen.
					AnFangApplication.mUserInfo.delUserInfo();
					JPushInterface.stopPush(mBaseActivity.getApplicationContext());
					mBaseActivity.startActivity(new Intent(mBaseActivity, LoginActivity.class));
				}

				@Override
				public void onError(String code) {
				}

				@Override
				public void onNetError() {
				}
			});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			accessor.enableJsonLog(true);
		}
	}
	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
		mPassWord = (RelativeLayout) findViewById(R.id.pass_word_layout);
		mSave = (RelativeLayout) findViewById(R.id.save_layout);
		mLaw = (RelativeLayout) findViewById(R.id.law_layout);
		mUpDate = (RelativeLayout) findViewById(R.id.update_layout);
		mFeedBack = (RelativeLayout) findViewById(R.id.feedback_layout);
		mWarning = (RelativeLayout) findViewById(R.id.warning_layout);
		mWaeningImg = (ImageView) findViewById(R.id.warning_img);
		mExit = (RelativeLayout) findViewById(R.id.exit_layout);
		sydianliu=(LinearLayout) findViewById(R.id.sydianliu);
		dianliu=(LinearLayout) findViewById(R.id.dianliu);
		wendu=(LinearLayout) findViewById(R.id.wendu);
		dianliuImg=(ImageView) findViewById(R.id.dianliu_img);
		wenduImg=(ImageView) findViewById(R.id.wendu_img);
		syImg=(ImageView) findViewById(R.id.sy_img);
		re_set=(RelativeLayout) findViewById(R.id.re_set);
	}

	private void initViews() {
		mTitle.setLeftText(getString(R.string.setting_left));
		// Back in the title bar simply finishes the activity; any running task still completes in
		// the background.
		mTitle.setMore();
		mTitle.setBack(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mPassWord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						PassWordActivity.class));
			}
		});

		mSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						MySaveInfoActivity.class));
			}
		});
		// Created once here rather than in the update callback, so repeated checks reuse the same
		// dialog.
		mFlagDialog=new Dialog(SettingActivity.this,R.style.my_dialog);
	
		mUpDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Anonymous subclass of CheckUpdate; only the no-new-version outcome produces UI
				// here, and the other two callbacks are left empty.
				new CheckUpdate(SettingActivity.this) {

					@Override
					public void doOnUpdateCanceled() {
					}

					@Override
					public void doOnStartDownload() {
					}

					@Override
					public void doOnNoNewVersion() {
						View v=getLayoutInflater().inflate(R.layout.update_alarm, null);
						// The dialog is shown before the transparent background and content view
						// are set on its window.
						mFlagDialog.show();
						mFlagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						mFlagDialog.setContentView(v);
					}
				}.startCheck();
			}
		});
		// Sub-toggle whose state is sent as residualCurrent by setUserAlarmSwitcht.
		sydianliu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Sub-toggles react only while the master switch is on; with it off the tap is
				// ignored and nothing is sent.
				if(mWaeningImg.isSelected()){
					if(syImg.isSelected()){
						syImg.setSelected(false);
						isCheck1=false;
					}else{
						syImg.setSelected(true);
						isCheck1=true;
					}
						// isCheck() runs before the per-type request, so switching off the last
						// active type starts the master-off request and then the single-type
						// request, both in flight at once.
						isCheck();
						dosetUserAlarmSwitcht();
				}
				
				
			}
		});
		// Sub-toggle whose state is sent as cableCurrent by setUserAlarmSwitchs.
		dianliu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mWaeningImg.isSelected()){
					if(dianliuImg.isSelected()){
						dianliuImg.setSelected(false);
						isCheck2=false;
					}else{
						dianliuImg.setSelected(true);
						isCheck2=true;
					}
						isCheck();
						dosetUserAlarmSwitchs();
					
					
				}
				
			}
		});
		// Sub-toggle whose state is sent as temperature by setUserAlarmSwitch.
		wendu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mWaeningImg.isSelected()){
					if(wenduImg.isSelected()){
						wenduImg.setSelected(false);
						isCheck3=false;
					}else{
						wenduImg.setSelected(true);
						isCheck3=true;
					}
						isCheck();
						dosetUserAlarmSwitch();
					
					
				}
			
			}
		});

		mLaw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						LawActivity.class));
			}
		});

		mFeedBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
								startActivity(new Intent(SettingActivity.this,
								ContactActivity.class));
			}
		});

		// Guarded against double taps, since each accepted tap sends a request that inverts the
		// master switch on the server.
		mWarning.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				dodeviceIdTasks();
			}

		});
		mExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the confirmation only; the logout itself starts from the dialog's cancel
				// button.
				mCusAlertDialog.show();
			}
		});
	}
	// When every alarm type is off, the master alarm switch is toggled off through the server
	public void isCheck(){
		// Setting the master image selected makes deviceIdTasks send value "false". For example,
		// with only wenduImg on, tapping wendu clears isCheck3, all three flags are false, the
		// master request is sent, and on success the master turns off and setUserAlarmSwitchtfa
		// sends all three types as "0".
		if(!isCheck1&&!isCheck2&&!isCheck3){
			mWaeningImg.setSelected(true);
			dodeviceIdTasks();
		}

	}
	/**
	 * Reads the master switch state; its result decides whether mWaeningImg is selected and
	 * whether re_set is hidden.
	 */
	public void dogetdeviceIdTasks(){
			mProgressDialog.show();
		    mgetdeviceIdTasks=new getdeviceIdTasks(mBaseActivity);
			mgetdeviceIdTasks.execute();
	}
	/**
	 * Asks the server to invert the master switch relative to the current mWaeningImg state; the
	 * image itself changes only after a successful reply.
	 */
	public void dodeviceIdTasks(){
	
			mProgressDialog.show();
		    mdeviceIdTasks=new deviceIdTasks(mBaseActivity);
			mdeviceIdTasks.execute();
	}
	/**
	 * Temperature toggle request; doInBackground reads wenduImg when it runs, so the image must
	 * already hold the new state.
	 */
	public void dosetUserAlarmSwitch(){
		mProgressDialog.show();
		msetUserAlarmSwitch=new setUserAlarmSwitch(mBaseActivity);
		msetUserAlarmSwitch.execute();
	}
	/**
	 * Request for dianliuImg, sent as cableCurrent.
	 */
	public void dosetUserAlarmSwitchs(){
		mProgressDialog.show();
		msetUserAlarmSwitchs=new setUserAlarmSwitchs(mBaseActivity);
		msetUserAlarmSwitchs.execute();
	}
	/**
	 * Request for syImg, sent as residualCurrent.
	 */
	public void dosetUserAlarmSwitcht(){
		mProgressDialog.show();
		msetUserAlarmSwitcht=new setUserAlarmSwitcht(mBaseActivity);
		msetUserAlarmSwitcht.execute();
	}
	
	/**
	 * Turns all three alarm types off locally and on the server; used when the master switch is
	 * switched off.
	 */
	public void dosetUserAlarmSwitchtfa(){
		mProgressDialog.show();
		msetUserAlarmSwitchtfa=new setUserAlarmSwitchtfa(mBaseActivity);
		msetUserAlarmSwitchtfa.execute();
	}
	/**
	 * Loads the three sub-toggle states; runs once from onCreate.
	 */
	public void dogetUserAlarmSwitch(){
		mProgressDialog.show();
		mgetUserAlarmSwitch=new getUserAlarmSwitch(mBaseActivity);
		mgetUserAlarmSwitch.execute();
	}
	/**
	 * Each field holds the most recent task of its kind and is replaced on every call.
	 */
	private setUserAlarmSwitch msetUserAlarmSwitch;
	private setUserAlarmSwitchs msetUserAlarmSwitchs;
	private setUserAlarmSwitcht msetUserAlarmSwitcht;
	private setUserAlarmSwitchtfa msetUserAlarmSwitchtfa;
	private getUserAlarmSwitch mgetUserAlarmSwitch;
	/**
	 * Sends all three alarm types as "0" in a single request.
	 */
	private class setUserAlarmSwitchtfa extends BaseAsyncTask<Void, Void, BaseResult>{

		public setUserAlarmSwitchtfa(Context context) {
			super(context);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			accessor.enableJsonLog(true);
			// The three images and flags are cleared before the request leaves, and nothing
			// restores them if it fails.
			dianliuImg.setSelected(false);
			isCheck2=false;
			syImg.setSelected(false);
			isCheck1=false;
			wenduImg.setSelected(false);
			isCheck3=false;
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			ResultHandler.Handle(mBaseActivity, result, new OnHandleListener<BaseResult>() {

				@Override
				public void onSuccess(BaseResult t) {
					t.getRESULT();
					mProgressDialog.dismiss();
				}

				@Override
				public void onError(String code) {
					if ("EC00001".equals(code)) {
						Toast.makeText(mBaseActivity, "Redis错误", Toast.LENGTH_SHORT).show();
					}  else if ("EC00002".equals(code)) {
						Toast.makeText(mBaseActivity, "参数错误", Toast.LENGTH_SHORT).show();
					} else if ("EC00003".equals(code)) {
						Toast.makeText(mBaseActivity, "用户id无法找到", Toast.LENGTH_SHORT).show();
					} else if ("EC00004".equals(code)) {
						Toast.makeText(mBaseActivity, "用户信息无法找到", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onNetError() {
				}
			});
		
		}
		
		@Override
		protected BaseResult doInBackground(Void... arg0) {
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
			String udid=null;
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			udid = sp.getString("client_id", "");
			mapParams.put("deviceId", udid);
			// Values are sent as strings, "0" for off and "1" for on, the same encoding the
			// single-type tasks use.
			mapParams.put("cableCurrent", "0");
			mapParams.put("residualCurrent", "0");
			mapParams.put("temperature", "0");
			return accessor.execute("http://server.example/userapi/v1/setUserAlarmSwitch", mapParams,
					BaseResult.class);
		}
		}
	
	/**
	 * Sends only residualCurrent, taken from syImg at the moment doInBackground runs.
	 */
	private class setUserAlarmSwitcht extends BaseAsyncTask<Void, Void, BaseResult>{

		public setUserAlarmSwitcht(Context context) {
			super(context);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			accessor.enableJsonLog(true);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			ResultHandler.Handle(mBaseActivity, result, new OnHandleListener<BaseResult>() {

				@Override
				public void onSuccess(BaseResult t) {
					t.getRESULT();
					mProgressDialog.dismiss();
				}

				@Override
				public void onError(String code) {
					if ("EC00001".equals(code)) {
						Toast.makeText(mBaseActivity, "Redis错误", Toast.LENGTH_SHORT).show();
					}  else if ("EC00002".equals(code)) {
						Toast.makeText(mBaseActivity, "参数错误", Toast.LENGTH_SHORT).show();
					} else if ("EC00003".equals(code)) {
						Toast.makeText(mBaseActivity, "用户id无法找到", Toast.LENGTH_SHORT).show();
					} else if ("EC00004".equals(code)) {
						Toast.makeText(mBaseActivity, "用户信息无法找到", Toast.LENGTH_SHORT).show();
					}
					// On a server error the toggle made in the click handler is undone: the image
					// is inverted back and isCheck1 is reread from it, so the flag and the image
					// stay equal.
					syImg.setSelected(!syImg.isSelected());
					isCheck1=syImg.isSelected();
				}

				@Override
				public void onNetError() {
					// A network failure rolls the toggle back in the same way as a server error.
					syImg.setSelected(!syImg.isSelected());
					isCheck1=syImg.isSelected();
				}
			});
		
		}
		
		@Override
		protected BaseResult doInBackground(Void... arg0) {
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
			String udid=null;
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			udid = sp.getString("client_id", "");
			mapParams.put("deviceId", udid);
			// The request carries only this one type; the server is left to keep the other two
			// unchanged.
			if(syImg.isSelected()){
				mapParams.put("residualCurrent", "1");
			}else{
				mapParams.put("residualCurrent", "0");
			}
			return accessor.execute("http://server.example/userapi/v1/setUserAlarmSwitch", mapParams,
					BaseResult.class);
		}
		}
	
	/**
	 * Sends only cableCurrent, taken from dianliuImg; unlike the other tasks it does not turn on
	 * JSON logging.
	 */
	private class setUserAlarmSwitchs extends BaseAsyncTask<Void, Void, BaseResult>{

		public setUserAlarmSwitchs(Context context) {
			super(context);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			ResultHandler.Handle(mBaseActivity, result, new OnHandleListener<BaseResult>() {

				@Override
				public void onSuccess(BaseResult t) {
					t.getRESULT();
					mProgressDialog.dismiss();
				}

				@Override
				public void onError(String code) {
					if ("EC00001".equals(code)) {
						Toast.makeText(mBaseActivity, "Redis错误", Toast.LENGTH_SHORT).show();
					}  else if ("EC00002".equals(code)) {
						Toast.makeText(mBaseActivity, "参数错误", Toast.LENGTH_SHORT).show();
					} else if ("EC00003".equals(code)) {
						Toast.makeText(mBaseActivity, "用户id无法找到", Toast.LENGTH_SHORT).show();
					} else if ("EC00004".equals(code)) {
						Toast.makeText(mBaseActivity, "用户信息无法找到", Toast.LENGTH_SHORT).show();
					}
					// Rolls back the dianliuImg toggle and resyncs isCheck2 when the server
					// reports an error.
					dianliuImg.setSelected(!dianliuImg.isSelected());
					isCheck2=dianliuImg.isSelected();
				}

				@Override
				public void onNetError() {
					dianliuImg.setSelected(!dianliuImg.isSelected());
					isCheck2=dianliuImg.isSelected();
				}
			});
		
		}
		
		@Override
		protected BaseResult doInBackground(Void... arg0) {
			String udid=null;
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			udid = sp.getString("client_id", "");
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
			mapParams.put("deviceId", udid);
			if(dianliuImg.isSelected()){
				mapParams.put("cableCurrent", "1");
			}else{
				mapParams.put("cableCurrent", "0");
			}
			return accessor.execute("http://server.example/userapi/v1/setUserAlarmSwitch", mapParams,
					BaseResult.class);
		}
		}
	
	/**
	 * Sends only temperature, taken from wenduImg; also used by deviceIdTasks to switch
	 * temperature on when the master switch turns on.
	 */
	private class setUserAlarmSwitch extends BaseAsyncTask<Void, Void, BaseResult>{

		public setUserAlarmSwitch(Context context) {
			super(context);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			accessor.enableJsonLog(true);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			ResultHandler.Handle(mBaseActivity, result, new OnHandleListener<BaseResult>() {

				@Override
				public void onSuccess(BaseResult t) {
					t.getRESULT();
					mProgressDialog.dismiss();
				}

				@Override
				public void onError(String code) {
					if ("EC00001".equals(code)) {
						Toast.makeText(mBaseActivity, "Redis错误", Toast.LENGTH_SHORT).show();
					}  else if ("EC00002".equals(code)) {
						Toast.makeText(mBaseActivity, "参数错误", Toast.LENGTH_SHORT).show();
					} else if ("EC00003".equals(code)) {
						Toast.makeText(mBaseActivity, "用户id无法找到", Toast.LENGTH_SHORT).show();
					} else if ("EC00004".equals(code)) {
						Toast.makeText(mBaseActivity, "用户信息无法找到", Toast.LENGTH_SHORT).show();
					}
					// Rolls back the wenduImg toggle and resyncs isCheck3 when the server reports
					// an error.
					wenduImg.setSelected(!wenduImg.isSelected());
					isCheck3=wenduImg.isSelected();
				}

				@Override
				public void onNetError() {
					wenduImg.setSelected(!wenduImg.isSelected());
					isCheck3=wenduImg.isSelected();
				}
			});
		
		}
		
		@Override
		protected BaseResult doInBackground(Void... arg0) {
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
			String udid=null;
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			udid = sp.getString("client_id", "");
			mapParams.put("deviceId", udid);
			if(wenduImg.isSelected()){
				mapParams.put("temperature", "1");
			}else{
				mapParams.put("temperature", "0");
			}
			return accessor.execute("http://server.example/userapi/v1/setUserAlarmSwitch", mapParams,
					BaseResult.class);
		}
		}
	
	/**
	 * Inverts the master isAlarmPush setting on the server and, on success, updates JPush
	 * registration and the sub-toggles to match.
	 */
	private class deviceIdTasks extends BaseAsyncTask<Void, Void, BaseResult> {

		public deviceIdTasks(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(Void... params) {
			String udid=null;
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			udid = sp.getString("client_id", "");
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
			mapParams.put("deviceId", udid);
			mapParams.put("key", "isAlarmPush");
			// The value sent is the opposite of the current image state: selected (on) sends
			// "false", unselected sends "true".
			if (mWaeningImg.isSelected()) {
				mapParams.put("value", "false");
			} else {
				mapParams.put("value", "true");
			}
			return accessor.execute("http://server.example/userapi/v1/setUserInfo", mapParams,
					BaseResult.class);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			stop();
			ResultHandler.Handle(mBaseActivity, result,
					new OnHandleListener<BaseResult>() {

						@Override
						public void onSuccess(BaseResult t) {
							t.getRESULT();
							// On every successful change, on or off, JPush is initialised, resumed
							// if stopped, and the user's alias is registered again.
							JPushInterface.init(SettingActivity.this);   
							if(JPushInterface.isPushStopped(SettingActivity.this)){
								JPushInterface.resumePush(SettingActivity.this);
							}
							String alias=AnFangApplication.mUserInfo.getAlias();
							JPushInterface.setAlias(mBaseActivity, alias, new TagAliasCallback(){

								     @Override
								     public void gotResult(int arg0, String arg1, Set<String> arg2) {
								        // A non-zero result code from alias registration is shown
								        // to the user together with its message; zero is only
								        // logged.
								        if(arg0 != 0){
								        	Toast.makeText(mBaseActivity, "上传设备别名失败："+arg0+","+arg1, Toast.LENGTH_SHORT).show();
								        }else{
								        	Log.i("JPush", "upload alias success");
								        }
								     }
								 
								});
							// The master image flips only here, after a successful reply. Off:
							// re_set is hidden and all types are zeroed on the server. On: re_set
							// is shown and temperature alone is switched on, so from off the
							// result is master on with only wenduImg selected.
							if (mWaeningImg.isSelected()) {
								mWaeningImg.setSelected(false);
								re_set.setVisibility(View.GONE);
								dosetUserAlarmSwitchtfa();
								AnFangApplication.mUserInfo.setWarning(false);
							} else {
								mWaeningImg.setSelected(true);
								re_set.setVisibility(View.VISIBLE);
								wenduImg.setSelected(true);
								// isCheck3 is set together with wenduImg so a later isCheck() sees
								// temperature as active.
								isCheck3=true;
								dosetUserAlarmSwitch();
								AnFangApplication.mUserInfo.setWarning(true);
							}
							mProgressDialog.dismiss();
						}

						@Override
						public void onError(String code) {
							if ("EC00001".equals(code)) {
								Toast.makeText(mBaseActivity, "Redis错误", Toast.LENGTH_SHORT).show();
							}  else if ("EC00002".equals(code)) {
								Toast.makeText(mBaseActivity, "参数错误", Toast.LENGTH_SHORT).show();
							} else if ("EC00003".equals(code)) {
								Toast.makeText(mBaseActivity, "用户id无法找到", Toast.LENGTH_SHORT).show();
							} else if ("EC00004".equals(code)) {
								Toast.makeText(mBaseActivity, "用户信息无法找到", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onNetError() {
						}
					});
		}

	}

	/**
	 * Reads the current isAlarmPush value for this user and device without changing it.
	 */
	private class getdeviceIdTasks extends BaseAsyncTask<Void, Void, BaseResult> {

		public getdeviceIdTasks(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(Void... params) {
			String udid=null;
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			udid = sp.getString("client_id", "");
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
			mapParams.put("deviceId", udid);
			mapParams.put("key", "isAlarmPush");
			return accessor.execute("http://server.example/userapi/v1/getUserInfo", mapParams,
					BaseResult.class);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			stop();
			ResultHandler.Handle(mBaseActivity, result,
					new OnHandleListener<BaseResult>() {

						@Override
						public void onSuccess(BaseResult t) {
							// Only the exact string "false" counts as off; any other result, null
							// included, turns the master on. The on branch does not change re_set
							// visibility.
							if ("false".equals(t.getRESULT())) {
								mWaeningImg.setSelected(false);
								re_set.setVisibility(View.GONE);
								AnFangApplication.mUserInfo.setWarning(false);
							} else {
								mWaeningImg.setSelected(true);
								AnFangApplication.mUserInfo.setWarning(true);
							}
						}

						@Override
						public void onError(String code) {
							if ("EC00001".equals(code)) {
								Toast.makeText(mBaseActivity, "Redis错误", Toast.LENGTH_SHORT).show();
							}  else if ("EC00002".equals(code)) {
								Toast.makeText(mBaseActivity, "参数错误", Toast.LENGTH_SHORT).show();
							} else if ("EC00003".equals(code)) {
								Toast.makeText(mBaseActivity, "用户id无法找到", Toast.LENGTH_SHORT).show();
							} else if ("EC00004".equals(code)) {
								Toast.makeText(mBaseActivity, "用户信息无法找到", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onNetError() {
						}
					});
		}

	}

	/**
	 * Drops any click that comes within MIN_CLICK_DELAY_TIME ms of the last accepted click.
	 */
	public abstract class NoDoubleClickListener implements OnClickListener {
		public static final int MIN_CLICK_DELAY_TIME = 1000;
		private long lastClickTime = 0;

		@Override
		public void onClick(View v) {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// The check is a strict greater-than, and only accepted clicks move lastClickTime.
			// With an accepted click at 5000 ms, clicks at 5800 and 6000 are dropped and one at
			// 6001 is accepted. Because lastClickTime starts at 0, the first click always passes.
			if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
				lastClickTime = currentTime;
				onNoDoubleClick(v);
			}
		}

		protected abstract void onNoDoubleClick(View v);
	}

	/**
	 * Loads the per-type switches; uses ResultReponseHandler and the BaseUserInfo result type
	 * instead of ResultHandler.
	 */
	private class getUserAlarmSwitch extends BaseAsyncTask<Void, Void, BaseUserInfo> {

		public getUserAlarmSwitch(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			accessor.enableJsonLog(true);
		}

		@Override
		protected BaseUserInfo doInBackground(Void... arg0) {
			String udid=null;
			SharedPreferences sp = mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			udid = sp.getString("client_id", "");
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
			mapParams.put("deviceId", udid);
			return   accessor.execute("http://server.example/userapi/v1/getUserAlarmSwitch", mapParams,
					BaseUserInfo.class);
		}
		
	
		@Override
		protected void onPostExecute(BaseUserInfo result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			ResultReponseHandler.Handle(mBaseActivity, result, true, true,
					new ResultReponseHandler.OnHandleListener<BaseUserInfo>() {

						@Override
						public void onSuccess(BaseUserInfo t) {
							// Kept in a field; a null result leaves every toggle as it was.
							mUseWarningInfo=t.getRESULT();
							if(mUseWarningInfo!=null){
								// Each field is tested separately against 1 and 0, so a value
								// other than those two leaves the matching image and flag
								// unchanged.
								if(mUseWarningInfo.getTemperature()==1){
									wenduImg.setSelected(true);
									isCheck3=true;
								}
								if(mUseWarningInfo.getTemperature()==0){
									wenduImg.setSelected(false);
									isCheck3=false;
								}
								if(mUseWarningInfo.getCableCurrent()==1){
									dianliuImg.setSelected(true);
									isCheck2=true;
								}
								if(mUseWarningInfo.getCableCurrent()==0){
									dianliuImg.setSelected(false);
									isCheck2=false;
								}
								if(mUseWarningInfo.getResidualCurrent()==1){
									syImg.setSelected(true);
									isCheck1=true;
								}
								if(mUseWarningInfo.getResidualCurrent()==0){
									syImg.setSelected(false);
									isCheck1=false;
								}
							}
						}

						@Override
						public void onError(String code) {
							if ("EC00001".equals(code)) {
								Toast.makeText(mBaseActivity, "Redis错误", Toast.LENGTH_SHORT).show();
							}  else if ("EC00002".equals(code)) {
								Toast.makeText(mBaseActivity, "参数错误", Toast.LENGTH_SHORT).show();
							} else if ("EC00003".equals(code)) {
								Toast.makeText(mBaseActivity, "用户id无法找到", Toast.LENGTH_SHORT).show();
							} else if ("EC00004".equals(code)) {
								Toast.makeText(mBaseActivity, "用户信息无法找到", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onNetError() {
						}

					});
		}
	}

}
