/*
 * Hosts the main screen with a four-item footer: the information and warning items swap fragments
 * inside R.id.fragment_layout, while the history and report items start separate activities. Each
 * fragment is created once and added under the tag "fragment" plus its footer view id. After that
 * it is only hidden and shown, and mCurrentfragmentTag records which one to hide on the next
 * switch. onResume re-applies mSelectedModule, so a fragment is present after creation and after
 * every return. On creation a background SOAP request fetches the user agreement and may open the
 * password or agreement screen, and two back presses within two seconds call mApplication.finish.
 */
package com.evbedor.anfang.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.util.CommonUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MenuActivity extends BaseActivity {

	private LinearLayout mFooterLayout;
	private LinearLayout mInformationLayout;
	private LinearLayout mWarningLayout;
	private LinearLayout mHistoryLayout;
	private LinearLayout mReportLayout;

	private TextView mInformationTv;
	private TextView mWarningTv;
	private TextView mHistoryTv;
	private TextView mReportTv;

	private ImageView mInformationImg;
	private ImageView mWarningImg;
	private ImageView mHistoryImg;
	private ImageView mReportImg;

	private FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction;
	/** 放置当前Fragment实例的变量 **/
	public Fragment mCurrentFragment;
	/**
	 * Fragment shown by the most recent fragment switch; getFront hands it to callers.
	 */
	public Fragment mFrontFragment;
	/**
	 * Instance built by the last makeFragment call, kept between calls.
	 */
	private Fragment mFragment;

	/** 放置当前Fragment标志的变量 **/
	private String mCurrentfragmentTag = "";
	/**
	 * Tag of the fragment being switched to, built as "fragment" plus its footer view id.
	 */
	private String mFrontTag;

	/**
	 * View id of the active footer item; click listeners compare against it so a tap on the active
	 * item does nothing.
	 */
	private int mSelectedModule;

	/**
	 * Time in milliseconds of the back press that last showed the exit toast; it starts at 0, so
	 * the first press always shows the toast.
	 */
	private long mExitTime;

	
	private boolean mFlag=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);

		findViews();

		initViews();
		doGetEula();
		// This must be set before the performClick below, because that click runs switchModule at
		// once and uses the manager.
		mFragmentManager = getSupportFragmentManager();
		
		
		// Information is the default, and the first onResume builds its fragment.
		mSelectedModule = R.id.module_information;
		
		Intent intent = getIntent();
		if(intent!=null){
			String change = intent.getStringExtra("change");
			if(change!=null&&change.equals("warning")){
				// The click runs synchronously: switchModule(warning, information) adds the
				// warning fragment and sets mSelectedModule to warning, so the later onResume
				// keeps warning instead of building information.
				mWarningLayout.performClick();
			}
		}
		
		// Clears the application's front-activity list before this activity is added to
		// mActivityList.
		AnFangApplication.getInstance().clearFrontActivity();
		AnFangApplication.getInstance().mActivityList.add(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// View.NO_ID never equals a view id, so the fragment branch always runs. mSelectedModule only ever
		// holds information or warning, so this never opens the history or report screens. Hide
		// and then show of the same fragment leaves it visible.
		switchModule(mSelectedModule, View.NO_ID);
		if (JPushInterface.isPushStopped(getApplicationContext())) {
			JPushInterface.resumePush(getApplicationContext());
		}
	}

	/**
	 * 控件初始化
	 */
	private void findViews() {

		mFooterLayout = (LinearLayout) findViewById(R.id.footer_layout);
		mInformationLayout = (LinearLayout) findViewById(R.id.module_information);
		mWarningLayout = (LinearLayout) findViewById(R.id.module_warning);
		mHistoryLayout = (LinearLayout) findViewById(R.id.module_history);
		mReportLayout = (LinearLayout) findViewById(R.id.module_report);

		mInformationTv = (TextView) findViewById(R.id.information_tv);
		mWarningTv = (TextView) findViewById(R.id.warning_tv);
		mHistoryTv = (TextView) findViewById(R.id.history_tv);
		mReportTv = (TextView) findViewById(R.id.report_tv);

		mInformationImg = (ImageView) findViewById(R.id.information_img);
		mWarningImg = (ImageView) findViewById(R.id.warning_img);
		mHistoryImg = (ImageView) findViewById(R.id.history_img);
		mReportImg = (ImageView) findViewById(R.id.report_img);
	}

	private void initViews() {

		// footer menu
		mInformationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v.getId() != mSelectedModule) {
					
					switchModule(R.id.module_information, mSelectedModule);

				}
			}
		});
		mWarningLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (v.getId() != mSelectedModule) {
					switchModule(R.id.module_warning, mSelectedModule);

				}
			}
		});
		mHistoryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v.getId() != mSelectedModule) {
					switchModule(R.id.module_history, mSelectedModule);
				}

			}
		});
		mReportLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() != mSelectedModule) {
					switchModule(R.id.module_report, mSelectedModule);

				}

			}
		});
	}

	@Override
	public void onBackPressed() {
		// Example: a press at 10000 ms shows the toast; a second press at 11500 ms is 1500 ms
		// later, not over 2000, so the else branch runs.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			mExitTime = System.currentTimeMillis();
			Toast.makeText(MenuActivity.this, R.string.warn_exit_msg,
					Toast.LENGTH_SHORT).show();
		} else {
			mApplication.finish();
		}
	}

	/**
	 * 获取当前用户协议;第一次登录时修改密码,尚未接受当前协议时显示用户协议
	 */
	private void doGetEula() {
		new AsyncTask<Void, Void, SoapObject>() {
			@Override
			protected SoapObject doInBackground(Void... params) {
				// Built inside doInBackground so the blocking network call stays off the main
				// thread; the empty SoapObject is sent as the param argument.
				SoapObject rpc = new SoapObject("http://tempuri.org/ns-public.xsd", "UDCUSERGetEula");
				rpc.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
				rpc.addProperty("param", new SoapObject());
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.bodyOut = rpc;
				envelope.implicitTypes = true;
				HttpTransportSE transport = new HttpTransportSE("http://service.example:4533/public/?wsdl");
				try {
					// Any transport or parsing exception ends in a null result, which
					// onPostExecute treats as "do nothing".
					transport.call(null, envelope);
					return (SoapObject) envelope.bodyIn;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(SoapObject result) {
				// Runs on the main thread; only a response whose code property parses to 200
				// updates the shared user info.
				if (result == null || 200 != Integer.parseInt(result.getPropertyAsString("code"))) {
					return;
				}
				AnFangApplication.mUserInfo.setEulaVersion(Integer.parseInt(result.getPropertyAsString("eulaVersion")));
				AnFangApplication.mUserInfo.setEulaData(result.getPropertyAsString("eulaData"));
				String description = AnFangApplication.mUserInfo.getDescription();
				// The two checks are independent, so both the password screen and the agreement
				// screen can be started, password first.
				if (CommonUtils.isFirstLogin(description)) {
					Intent intent = new Intent(MenuActivity.this, PassWordActivity.class);
					intent.putExtra("FromActivity", "MenuActivity");
					intent.putExtra("phoneList", AnFangApplication.mUserInfo.getPhoneList());
					intent.putExtra("emailList", AnFangApplication.mUserInfo.getEmailList());
					startActivity(intent);
				}
				if (CommonUtils.isAcceptedEulaVersion(description)) {
					startActivity(new Intent(MenuActivity.this, UserAgreementActivity.class));
				}
			}
		}.execute();
	}

	/**
	 * 底部菜单模块切换
	 * 
	 * @param moudleId
	 *            　当前选中的模块
	 */
	public void switchModule(int moudleId, int preMoudleId) {
		// History and report open their own activities and leave mSelectedModule and the fragments
		// unchanged, so the footer keeps its previous highlight.
		if (moudleId == R.id.module_history) {//历史数据
			Intent intent = new Intent(MenuActivity.this,
					HistoryListActivity.class);
			intent.putExtra("name", "历史数据");
			intent.putExtra("id", "1");
			startActivity(intent);
		} else if (moudleId == R.id.module_report) {//周报列表
			Intent intent = new Intent(MenuActivity.this,
					ReportListActivity.class);
			intent.putExtra("name", "监测周报");
			intent.putExtra("id", "1");
			startActivity(intent);
		} else if (moudleId != preMoudleId) {
			mFrontTag = "fragment" + moudleId;
			mTransaction = mFragmentManager.beginTransaction();
			mCurrentFragment = mFragmentManager
					.findFragmentByTag(mCurrentfragmentTag);
			// On the first switch mCurrentfragmentTag is still "", so nothing is hidden.
			if (null != mCurrentFragment) {
				mTransaction.hide(mCurrentFragment);
			}
			mFrontFragment = mFragmentManager.findFragmentByTag(mFrontTag);
			// An existing fragment is re-shown rather than recreated, so its state survives
			// between footer taps.
			if (null != mFrontFragment) {
				mTransaction.show(mFrontFragment);

			} else {
				mFrontFragment = makeFragment(moudleId);
				if (moudleId != R.id.module_history) {
					mTransaction.add(R.id.fragment_layout, mFrontFragment,
							mFrontTag);
				}

			}
			// The tag is updated before commit so the next switch hides this fragment.
			mCurrentfragmentTag = mFrontTag;
			mTransaction.commit();

			// Updates mSelectedModule through selectColor only after the transaction commits.
			selectColor(moudleId);
		}
	}

	/**
	 * 底部菜单选中状态设置
	 * 
	 * @param moudleId　选中的模块
	 */
	private void selectColor(int moudleId) {
		// Clears all eight footer views first, then marks the pair for moudleId; an id without a
		// case here, such as report, leaves every item unselected.
		mSelectedModule = moudleId;
		mInformationTv.setSelected(false);
		mInformationImg.setSelected(false);
		mWarningTv.setSelected(false);
		mWarningImg.setSelected(false);
		mHistoryTv.setSelected(false);
		mHistoryImg.setSelected(false);
		mReportTv.setSelected(false);
		mReportImg.setSelected(false);
		switch (moudleId) {
		case R.id.module_information:
			mInformationTv.setSelected(true);
			mInformationImg.setSelected(true);
			break;
		case R.id.module_history:
			mHistoryTv.setSelected(true);
			mHistoryImg.setSelected(true);

			break;
		case R.id.module_warning:
			mWarningTv.setSelected(true);
			mWarningImg.setSelected(true);
			break;
		}
	}

	public Fragment getFront() {

		// Returns null until the first switchModule call that reaches the fragment branch.
		return mFrontFragment;
	}

	/**
	 * 创建对应模块的Fragment
	 * 
	 * @param moduleId　选中的模块编号
	 * @return 对应模块的实例
	 */
	private Fragment makeFragment(int moduleId) {
		// For an id other than information or warning, it returns the instance left by the
		// previous call, or null before any.
		switch (moduleId) {
		case R.id.module_information:
			mFragment = new InformationFragment();
			break;
		case R.id.module_warning:
			mFragment = new WarningFragment();
			break;
		}
		return mFragment;
	}
	

	// 取标志位
	
	public boolean getbool(){
		
		// Always false unless this class changes it, because the field is private and starts
		// false.
		return mFlag;
	}
	
	
	
	/**
	 * 当前的fragment
	 */
	public Fragment mlast;
	
	/**
	 * Returns mlast, which this class never assigns; it stays null unless another class sets the
	 * public field.
	 */
	public Fragment getfront(){
		
		return mlast;
	}
}
