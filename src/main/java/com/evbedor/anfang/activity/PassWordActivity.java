/*
 * Lets the user change the account password through three fields: old, new and a repeat of the new
 * one. While the user types, hint icons and a confirmation text show how the new password meets
 * the local rules. On submit, upDateFlag must pass first. In auto mode a loginTask logs in again
 * and then starts upDateTask; otherwise upDateTask runs directly. A successful change stores the
 * new password in the shared user info, and when a FromActivity extra was passed,
 * ChangeUserBaseInfo also sends the description, phones and emails before the screen closes.
 */
package com.evbedor.anfang.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.data.AlarmSoundSwitch;
import com.evbedor.anfang.data.UserDescription;
import com.evbedor.anfang.util.AppWebserviceApi;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.TitleBar;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/*
 * 修改密码界面类
 */
public class PassWordActivity extends BaseActivity {

	private TitleBar mTitle;
	private EditText mOldWord;
	private EditText mNowWord;
	private EditText mTwiceWord;
	private Button mSubmit;
	private ImageView firstImageView;
	private ImageView sencondImageView;
	private ImageView thiredImageView;
	private TextView firstTextView;
	private TextView secondTextView;
	private TextView thiredTextView;
	/**
	 * Length rule result from check(): true when the new password has 6 to 16 characters.
	 */
	private boolean mFlagOne = false;
	/**
	 * Set false by check() when the new password is shorter than 9 characters and made only of
	 * digits.
	 */
	private boolean mFlagTwo = false;
	/**
	 * Set false by check() when the new password holds any character outside 0-9, A-Z and a-z.
	 */
	private boolean mFlagThree = false;
	private boolean mComfirmFlag = false;
	private TextView comfirmTextView;
	/**
	 * Current password-change task; it is set before execute and cleared in its onPostExecute or
	 * stop.
	 */
	private upDateTask mUpDateTask;
	private loginTask mLoginTask;//自动登录时先重新登录
	/**
	 * Comma-separated values from the intent; ChangeUserBaseInfo sends one request property per
	 * non-empty entry.
	 */
	private String phoneList;//从第一次登陆获取多个电话、邮箱
	private String emailList;
	private ProgressDialog mProgressDialog;
	/**
	 * Set only after a successful change on a first login, as the last task in the chain.
	 */
	private ChangeUserBaseInfo changeBaseInfoTask;
	private String descriptionStr;
	private String fromActivity;
	/**
	 * True when a FromActivity extra was passed; it decides whether ChangeUserBaseInfo follows a
	 * successful change.
	 */
	private boolean isFirstLogin=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_layout);
		getIntentData();
		// findViews must run before initViews, which dereferences every view field that findViews
		// fills.
		findViews();
		initViews();
	}

	private void getIntentData() {
		Intent intent=getIntent();
		phoneList=intent.getStringExtra("phoneList");
		emailList=intent.getStringExtra("emailList");
		fromActivity=intent.getStringExtra("FromActivity");
		// Any non-blank FromActivity counts, so a missing or whitespace-only extra leaves
		// isFirstLogin false.
		if (fromActivity!=null&&!fromActivity.trim().equals("")) {
			isFirstLogin=true;
		}
	}

	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
		mOldWord = (EditText) findViewById(R.id.old_word);
		mNowWord = (EditText) findViewById(R.id.now_word);
		mTwiceWord = (EditText) findViewById(R.id.twice_word);
		mSubmit = (Button) findViewById(R.id.submit_btn);
		firstImageView = (ImageView) findViewById(R.id.first_hint_left);
		sencondImageView = (ImageView) findViewById(R.id.sencond_hint_left);
		thiredImageView = (ImageView) findViewById(R.id.third_hint_left);
		firstTextView = (TextView) findViewById(R.id.first_hint);
		secondTextView = (TextView) findViewById(R.id.sencond_hint);
		thiredTextView = (TextView) findViewById(R.id.third_hint);
		comfirmTextView = (TextView) findViewById(R.id.comfirm_password_hint);
	}

	private void initViews() {
		mTitle.setLeftText(getString(R.string.update_title));				// 标题栏
		mTitle.setMore();
		// All three hints start in the neutral marks state; setFlag later switches each one to
		// mark or markn.
		firstImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.marks));
		sencondImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.marks));
		thiredImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.marks));
		comfirmTextView.setText("");
		
		// loginTask, upDateTask and ChangeUserBaseInfo share this one dialog, so it stays up
		// across the chained tasks until the last of them closes it.
		mProgressDialog = new ProgressDialog(PassWordActivity.this);
		mProgressDialog.setMessage(getString(R.string.submit_text));
		// Outside touches can't dismiss the dialog, but the back key can cancel it; the listener
		// then stops every task that is still referenced.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mLoginTask != null) {
					mLoginTask.stop();
				}
				if (mUpDateTask != null) {
					mUpDateTask.stop();
				}
				if (changeBaseInfoTask!=null) {
					changeBaseInfoTask.stop();
				}
			}
		});
		
		mTitle.setBack(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mSubmit.setOnClickListener(new View.OnClickListener() {	//提交按钮
					@Override
					public void onClick(View v) {
						// Nothing is sent unless upDateFlag passes every local rule.
						if (upDateFlag()) {
							// In auto mode the session is refreshed first, and loginTask starts
							// upDateTask itself on success. Any earlier task of the same kind is
							// stopped, so only one of each runs.
							if (AnFangApplication.mUserInfo.getAuto()) {
								if (mLoginTask != null) {
									mLoginTask.stop();
								}
								mLoginTask = new loginTask();
								mLoginTask.execute();
							} else {
								if (mUpDateTask != null) {
									mUpDateTask.stop();
								}
								mUpDateTask = new upDateTask();
								mUpDateTask.execute();
							}
						}
					}
				});
		
		mNowWord.addTextChangedListener(new TextWatcher() {		//第一次输入密码

					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// An empty field resets the three hints to neutral; otherwise check()
						// recomputes the flags and setFlag() shows them, so the icons follow every
						// keystroke.
						if (s == null) {
							resetFlag();
						} else {
							if (s.toString().length() == 0) {
								resetFlag();
							} else {
								check();						//输入密码后检验密码
								setFlag();
							}
						}
					}
				});
		
		
		mTwiceWord.addTextChangedListener(new TextWatcher() {		//第二次输入密码

							@Override
							public void onTextChanged(CharSequence s,int start, int before, int count) {
							}

							@Override
							public void beforeTextChanged(CharSequence s,int start, int count, int after) {
							}

							@Override
							public void afterTextChanged(Editable s) {
								// Reacts only to edits in the repeat field, comparing both values
								// after trimming; an empty match clears the message.
								if (s == null) {
									comfirmTextView.setText("请再次输入密码");
									comfirmTextView.setTextColor(Color.parseColor("#dc362e"));
								} else {
									if (s.toString().length() == 0) {
										comfirmTextView.setText("请再次输入密码");
										comfirmTextView.setTextColor(Color.parseColor("#dc362e"));
									} else {
										if (!mNowWord.getText().toString().trim().equals(mTwiceWord.getText().toString().trim())) {		//判断两次输入密码一致性
											comfirmTextView.setText("两次输入的密码不一致");
											comfirmTextView.setTextColor(Color.parseColor("#dc362e"));
										} else {
											comfirmTextView.setText("");
										}
									}
								}
							}
						});

	}

	/**
	 * Returns true only when every rule holds. The first five failures show a toast, while the
	 * length and character rules fail with no message and show only through the hint icons.
	 */
	private Boolean upDateFlag() {		//修改密码按钮
		if (mOldWord.getText().toString().trim().length() == 0) {
			Toast.makeText(PassWordActivity.this, getString(R.string.empty_ole_pass_word),Toast.LENGTH_SHORT).show();
			return false;
		}
		if (mNowWord.getText().toString().trim().length() == 0) {
			Toast.makeText(PassWordActivity.this, getString(R.string.empty_now_pass_word),Toast.LENGTH_SHORT).show();
			return false;
		}
		if (mTwiceWord.getText().toString().trim().length() == 0) {
			Toast.makeText(PassWordActivity.this, getString(R.string.empty_twice_pass_word),Toast.LENGTH_SHORT).show();
			return false;
		}
		// After trimming, the new password must differ from the old one and equal the repeated
		// one.
		if (mNowWord.getText().toString().trim().equals(mOldWord.getText().toString().trim())) {
			Toast.makeText(PassWordActivity.this,getString(R.string.empty_pass_word_same),Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!mNowWord.getText().toString().trim().equals(mTwiceWord.getText().toString().trim())) {
			Toast.makeText(PassWordActivity.this,getString(R.string.empty_pass_word_different),Toast.LENGTH_SHORT).show();
			return false;
		}
		// The length and character rules use the untrimmed text, so a space counts toward the
		// length and is then rejected as a non-alphanumeric character.
		if (mNowWord.getText().toString().length() < 6|| mNowWord.getText().toString().length() > 16) {
			return false;
		}
		int j = 0;
		// Counts characters outside the char ranges 48-57 ('0'-'9'), 65-90 ('A'-'Z') and 97-122
		// ('a'-'z'); any count above zero rejects the password.
		for (int i = 0; i < mNowWord.getText().toString().length(); i++) {
			char point = mNowWord.getText().toString().charAt(i);
			if (point > 47 && point < 58) {
				continue;
			} else if (point > 64 && point < 91) {
				continue;
			} else if (point > 96 && point < 123) {
				continue;
			} else {
				j++;
			}
		}
		if (j > 0) {
			return false;
		}
		// A password of 6 to 8 characters needs at least one letter. Example: "12345678" gives j =
		// 8, equal to the length, so it returns false; "123456789" skips this loop and passes.
		if (mNowWord.getText().toString().length() < 9) {			//输入的纯数字密码应大于等于9位
			j = 0;
			for (int i = 0; i < mNowWord.getText().toString().length(); i++) {
				char point = mNowWord.getText().toString().charAt(i);
				if (point > 47 && point < 58) {
					j++;
				}
			}
			if (j == mNowWord.getText().toString().length()) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/*
	 * 检验密码
	 */
	private void check() {				
		// Starts with every rule passing and clears each flag whose rule fails, mirroring the last
		// rules of upDateFlag. Example: "ab 12" has length 5 and a space, so mFlagOne and
		// mFlagThree turn false, while mFlagTwo stays true because only 2 of its 5 characters are
		// digits.
		mFlagOne = true;
		mFlagTwo = true;
		mFlagThree = true;
		if (mNowWord.getText().toString().length() < 6|| mNowWord.getText().toString().length() > 16) {	//密码长度应为6到16位
			mFlagOne = false;
		}
		int j = 0;
		for (int i = 0; i < mNowWord.getText().toString().length(); i++) {
			char point = mNowWord.getText().toString().charAt(i);
			if (point > 47 && point < 58) {
				continue;
			} else if (point > 64 && point < 91) {
				continue;
			} else if (point > 96 && point < 123) {
				continue;
			} else {
				j++;
			}
		}
		if (j > 0) {
			mFlagThree = false;
		}
		if (mNowWord.getText().toString().length() < 9) {
			j = 0;
			for (int i = 0; i < mNowWord.getText().toString().length(); i++) {
				char point = mNowWord.getText().toString().charAt(i);
				if (point > 47 && point < 58) {
					j++;
				}
			}
			if (j == mNowWord.getText().toString().length()) {
				mFlagTwo = false;
			}
		}
	}
	
	private void doChangeUserBaseInfo(){
		ChangeUserBaseInfo change=new ChangeUserBaseInfo();
		change.execute();
	}

	/**
	 * Maps each flag to the mark icon when true and to markn when false; call it after check().
	 */
	private void setFlag() {							//设置标记
		if (mFlagOne) {
			firstImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.mark));
		} else {
			firstImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.markn));
		}
		if (mFlagTwo) {
			sencondImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.mark));
		} else {
			sencondImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.markn));
		}
		if (mFlagThree) {
			thiredImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.mark));
		} else {
			thiredImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.markn));
		}
	}

	/**
	 * Restores the neutral icons used before any input.
	 */
	private void resetFlag() {
		firstImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.marks));
		sencondImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.marks));
		thiredImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.marks));
	}

	/**
	 * Logs in again with the stored login name and password before a password change in auto mode.
	 */
	private class loginTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		/**
		 * Cancels whatever task mLoginTask holds, which may not be this instance, and leaves the
		 * field set.
		 */
		private void stop() {
			if (mLoginTask != null) {
				mLoginTask.cancel(true);
			}
		}

		@Override
		protected SoapObject doInBackground(Void... arg0) {
			SoapObject object = new SoapObject();
			object.addProperty("userName", AnFangApplication.mUserInfo.getLoginUserName());
			object.addProperty("password", AnFangApplication.mUserInfo.getLoginPassWord());
			SoapObject rpc = new SoapObject("http://tempuri.org/ns-public.xsd","UDCUSERLogin");
			rpc.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			rpc.addProperty("param", object);
			// The SOAP 1.1 envelope uses dotNet and implicitTypes; the other two tasks set theirs
			// up the same way.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = rpc;
			envelope.implicitTypes = true;
			HttpTransportSE transport = new HttpTransportSE("http://service.example:4533/public/?wsdl");
			SoapObject result = null;
			try {
				// Any transport, parse, null or cast failure becomes a null result, which
				// onPostExecute reports as a network error.
				transport.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				result = null;
			}catch(NullPointerException | ClassCastException e){
				e.printStackTrace();
				result=null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mLoginTask = null;
			// Success needs a code property equal to 200. The reply is stored through saveUserInfo
			// before upDateTask is created, so the change request is built only afterwards.
			if (result != null && 200 == Integer.parseInt(result.getPropertyAsString("code"))) {
				AnFangApplication.mUserInfo.saveUserInfo(result);
				if (mUpDateTask != null) {
					mUpDateTask.stop();
				}
				mUpDateTask = new upDateTask();
				mUpDateTask.execute();
				
			} else {
				// On failure the chain ends here: the dialog closes and a network error toast
				// appears.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(PassWordActivity.this,getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class upDateTask extends AsyncTask<Void, Void, SoapObject> {// 按钮提交修改密码

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		/**
		 * Unlike the other stop methods, this one also clears mUpDateTask.
		 */
		private void stop() {
			if (mUpDateTask != null) {
				mUpDateTask.cancel(true);
				mUpDateTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			// 修改密码接口
			SoapObject rpc = new SoapObject("http://tempuri.org/ns-public.xsd","UDCUSERChangePassword");
			SoapObject soapObject = new SoapObject();
			// Both old and new values are sent trimmed, matching the trimmed comparisons in
			// upDateFlag.
			soapObject.addProperty("oldPassword", mOldWord.getText().toString().trim());
			soapObject.addProperty("newPassWord", mNowWord.getText().toString().trim());
			rpc.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			rpc.addProperty("passwordInfo",soapObject);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = rpc;
			envelope.implicitTypes = true;
			HttpTransportSE transport = new HttpTransportSE("http://service.example:4533/public/?wsdl");
			transport.debug = true;
			SoapObject result = null;
			try {
				transport.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				result = null;
			}catch(NullPointerException | ClassCastException e){
				e.printStackTrace();
				result=null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			// Both task fields are cleared before deciding what runs next; changeBaseInfoTask is
			// set again only on a first login.
			mUpDateTask = null;
			changeBaseInfoTask=null;
			if (result != null) {
				// The numeric code goes to CommonUtils.codeFlag, and the trimmed new password
				// becomes the stored login password only when codeFlag accepts the code.
				if (CommonUtils.codeFlag(Integer.parseInt(result.getPropertyAsString("code")), PassWordActivity.this, false)) {
					AnFangApplication.mUserInfo.setLoginPassWord(mNowWord.getText().toString().trim());
					// On a first login the dialog stays open and ChangeUserBaseInfo closes it
					// later; otherwise the screen closes now.
					if (isFirstLogin) {
						changeBaseInfoTask=new ChangeUserBaseInfo();
						changeBaseInfoTask.execute();
					}else {
						if (mProgressDialog != null&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						finish();
					}
				} else if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(PassWordActivity.this,getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	private class ChangeUserBaseInfo extends AsyncTask<Void,Void, SoapObject>{
		/**
		 * Cancels the task held in changeBaseInfoTask without clearing the field.
		 */
		private void stop() {
			if (changeBaseInfoTask != null) {
				changeBaseInfoTask.cancel(true);
			}
		}
		@Override
		protected SoapObject doInBackground(Void... params) {
			// 登录失败时返回登录结果
			SoapObject result=AppWebserviceApi.Login();
			
			// A fresh login gates the second call. If its result is null or its code is not the
			// string "200", that login result itself is returned and onPostExecute shows the
			// error.
			if (result != null && result.getPropertyAsString("code").equals("200")) {
				SoapObject param=new SoapObject();
				SoapObject rpc = new SoapObject("http://tempuri.org/ns-public.xsd","UDCUSERChangeUserBaseInfo");
				rpc.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
				
				// An existing JSON description keeps its other fields and only has isFirstLogin
				// turned off. A blank one is replaced by a new description carrying the EULA
				// version, with all four alarm sound switches on.
				descriptionStr=AnFangApplication.mUserInfo.getDescription();
				if (descriptionStr!=null&&!"".equals(descriptionStr.trim())) {
					UserDescription description=new Gson().fromJson(descriptionStr, UserDescription.class);
					description.setIsFirstLogin(false);
					param.addProperty("description", new Gson().toJson(description));
				}else {
					UserDescription description=new UserDescription();
					description.setAcceptedEulaVersion(AnFangApplication.mUserInfo.getEulaVersion());
					AlarmSoundSwitch alarmSoundSwitch=new AlarmSoundSwitch();
					alarmSoundSwitch.setCableTemperature(true);
					alarmSoundSwitch.setCaleCurrent(true);
					alarmSoundSwitch.setEnvironmentTemperature(true);
					alarmSoundSwitch.setResidualCurrent(true);
					description.setAlarmSoundSwitch(alarmSoundSwitch);
					description.setIsFirstLogin(false);
					param.addProperty("description", new Gson().toJson(description));
				}
				// Each comma-separated entry becomes its own mobilePhoneList property and empty
				// pieces are skipped, so "a,,b" yields two properties, "a" and "b".
				if (phoneList!=null&&!"".equals(phoneList.trim())) {
					String[] phoneStrs=phoneList.split(",");
					for (int i = 0; i < phoneStrs.length; i++) {
						if (phoneStrs[i]!=null&&!"".equals(phoneStrs[i])) {
							param.addProperty("mobilePhoneList", phoneStrs[i]);
						}
					}
				}
				// Email entries are split the same way into repeated eMailList properties.
				if (emailList!=null&&!"".equals(emailList.trim())) {
					String[] emailStrs=emailList.split(",");
					for (int i = 0; i < emailStrs.length; i++) {
						if (emailStrs[i]!=null&&!"".equals(emailStrs[i])) {
							param.addProperty("eMailList", emailStrs[i]);
						}
					}
				}
				rpc.addProperty("param", param);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.bodyOut = rpc;
				envelope.implicitTypes = true;
				HttpTransportSE transport = new HttpTransportSE("http://service.example:4533/public/?wsdl");
				try {
					transport.call(null, envelope);
					result = (SoapObject) envelope.bodyIn;
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					result = null;
				}catch(NullPointerException | ClassCastException e){
					e.printStackTrace();
					result=null;
				}
			}
			return result;
			
		}
		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			// The dialog always closes here, because this task ends the chain whether it succeeds
			// or fails.
			if (mProgressDialog != null&& mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// The screen finishes only on code 200; any other result keeps it open and shows a
			// network error toast.
			if (result!=null && 200==Integer.parseInt(result.getPropertyAsString("code"))) {
				finish();
			}
			else {
				Toast.makeText(PassWordActivity.this,getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}
