/*
 * Shows one monitored entity's sensors and lets the user confirm a warning, forward a summary by
 * SMS and save a snapshot to the local database. Loading runs as a chain of background SOAP calls.
 * An optional re-login (loginTask) leads to getNodeIdTask, which fetches the sensor list and
 * thresholds. That starts getDetailInfoTask, which fetches live readings and hands them to
 * addInformation to build the rows. addInformation also fills the shared strings (mShareStr,
 * mSaveInfo, mTime, mLevel) that the forward, save and confirm dialogs read later, and a Handler
 * repeats the whole chain every 30 seconds.
 */
package com.evbedor.anfang.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.data.WarningSaveInfo;
import com.evbedor.anfang.db.dao.WarningSaveInfoDao;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.FloatView;
import com.evbedor.anfang.view.TitleBar;
import com.imuxuan.floatingview.FloatingMagnetView;
import com.imuxuan.floatingview.FloatingView;
import com.imuxuan.floatingview.MagnetViewListener;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 信息明细界面
 */
@SuppressLint("SimpleDateFormat")
public class InformationDetailActivity extends BaseActivity {
	private TitleBar mTitle;
	private LinearLayout mInformationLayout, mWarningLayout, mReportLayout,
			mHistoryLayout;
	private ImageView mInformationImg;
	private TextView mInformationTv;
	private Button mOneBtn, mForwardBtn, mSaveBtn;
	private LinearLayout mOneLayout, mTwoLayout;
	private LinearLayout mThreeLayout, mFourLayout;
	private ViewGroup.LayoutParams floatwindowParams;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowManagerParams;
	/**
	 * Scratch builder for the warning explanation of the row being built; it is replaced for each
	 * row and then appended to mBuilderList.
	 */
	private StringBuilder mBuilder;
	/**
	 * One explanation per rendered row, so entry i - 1 belongs to response property i; it is
	 * cleared at the start of every addInformation call.
	 */
	private List<StringBuilder> mBuilderList = new ArrayList<StringBuilder>();
	/**
	 * Parsed "data" value of the current row, used only to compute the explanation text.
	 */
	private double mWarningData;
	/**
	 * Time of the last row with dataType "2", kept in milliseconds (server seconds plus "000");
	 * confirmationTask strips the three zeros again before sending.
	 */
	private String mTime = "";
	private FragmentActivity context;
	/**
	 * Each task field holds the running task or null; the task's stop() and onPostExecute both
	 * reset it to null, so a non-null value means a request is still pending.
	 */
	private getDetailInfoTask mDetailInfoTask;
	private confirmationTask mConfirmationTask;
	private getNodeIdTask mNodeIdTask;
	private loginTask mLoginTask;
	private Dialog mFlagDialog;
	/**
	 * SMS body and its timestamp, rebuilt on each render; the timestamp is the formatted time of
	 * the first row.
	 */
	private String mShareStr = "", mShareTime = "";
	private LayoutInflater mInflater;
	private EditText mAlarmInfo;
	private ProgressDialog mProgressDialog;
	/**
	 * Alarm level and the node/sensor pair sent with a warning confirmation; mNodeId and mSensorNo
	 * stay empty unless getNodeIdTask finds a sensor index listed in mState.
	 */
	private String mLevel = "", mNodeId = "", mSensorNo = "";
	/**
	 * Comma-separated sensor indexes that are in warning, taken from the "num" extra; "-1" means
	 * none and switches the main button to refresh mode.
	 */
	private String mState;
	/**
	 * Threshold per sensor, kept in the same order as the sensor list handed to getDetailInfoTask,
	 * so index i - 1 matches response property i.
	 */
	private List<Float> mThreshold = new ArrayList<Float>();
	private FloatView mFloatView;
	/**
	 * Snapshot text stored by the save button: six comma-separated fields per row, with rows
	 * joined by ":-:".
	 */
	private String mSaveInfo = "";
	private RelativeLayout mWarninginfoRl;
	private ImageView mWarningClose;
	private TextView mWarningInfo;
	/**
	 * Drives the 30-second auto refresh; the runnable re-posts itself, so callbacks must be
	 * removed when the screen goes away.
	 */
	private Handler handler;
	private Runnable runnable;
	private WarningSaveInfoDao mWarningSaveInfoDao;
	/**
	 * Shared formatter for row times; addInformation sets its time zone to GMT+08 before every
	 * format.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_detail_layout);
		// Read before initViews, because initdate chooses the button mode from this value.
		mState = getIntent().getStringExtra("num");
		findViews();
		initViews();
		// 自动登录
		if (AnFangApplication.mUserInfo.getAuto()) {
			// Same branching as update(): with auto login a fresh session is obtained first,
			// otherwise the stored session is used to go straight to the sensor list.
			if (mLoginTask != null) {
				mLoginTask.stop();
			}
			mLoginTask = new loginTask(false);
			mLoginTask.execute();
		} else {
			if (mNodeIdTask != null) {
				mNodeIdTask.stop();
			}
			mNodeIdTask = new getNodeIdTask();
			mNodeIdTask.execute();
		}

		// 实例化数据库操作类
		try {
			// The DAO is only used when the save dialog is confirmed; if construction throws, the
			// exception is printed and the field stays null.
			mWarningSaveInfoDao = new WarningSaveInfoDao(
					AnFangApplication.mDatabaseAnFang);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		context = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ① 更新浮标可见
		FloatingView.get().getView().setVisibility(View.VISIBLE);
		// ② 监听浮标的点击和删除事件
		FloatingView.get().listener(new MagnetViewListener() {
			@Override
			public void onRemove(FloatingMagnetView magnetView) {
			}

			@Override
			public void onClick(FloatingMagnetView magnetView) {
				// Tapping the floating icon opens the warning history of this entity, passing the
				// same "id" and "name" extras plus "from" = "info".
				Intent intent = new Intent(InformationDetailActivity.this,
						HistoryWarningActivity.class);
				intent.putExtra("entityId", getIntent()
						.getStringExtra("id"));
				intent.putExtra("name", getIntent()
						.getStringExtra("name"));
				intent.putExtra("from", "info");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hidden on pause and made visible again in onResume, so the floating icon shows only
		// while this screen is in front.
		FloatingView.get().getView().setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-repeating refresh before cancelling the tasks; otherwise the runnable
		// would keep starting new requests after the screen is destroyed.
		handler.removeCallbacks(runnable);
		if (mLoginTask != null) {
			mLoginTask.stop();
		}
		if (mDetailInfoTask != null) {
			mDetailInfoTask.stop();
		}
		if (mNodeIdTask != null) {
			mNodeIdTask.stop();
		}
		if (mConfirmationTask != null) {
			mConfirmationTask.stop();
		}
	}

	/**
	 * findViewById
	 */
	private void findViews() {
		mFloatView = new FloatView(getApplicationContext());
		mTitle = (TitleBar) findViewById(R.id.title);
		mInformationLayout = (LinearLayout) findViewById(R.id.module_information);
		mWarningLayout = (LinearLayout) findViewById(R.id.module_warning);
		mReportLayout = (LinearLayout) findViewById(R.id.module_report);
		mHistoryLayout = (LinearLayout) findViewById(R.id.module_history);
		mInformationImg = (ImageView) findViewById(R.id.information_img);
		mInformationTv = (TextView) findViewById(R.id.information_tv);
		mOneBtn = (Button) findViewById(R.id.one_btn);
		mForwardBtn = (Button) findViewById(R.id.forward_btn);
		mSaveBtn = (Button) findViewById(R.id.save_btn);
		mOneLayout = (LinearLayout) findViewById(R.id.one_layout);
		mTwoLayout = (LinearLayout) findViewById(R.id.two_layout);
		mThreeLayout = (LinearLayout) findViewById(R.id.three_layout);
		mFourLayout = (LinearLayout) findViewById(R.id.four_layout);
		mWarninginfoRl = (RelativeLayout) findViewById(R.id.detail_warninginfo_rl);
		mWarningInfo = (TextView) findViewById(R.id.detail_info_tv);
		mWarningClose = (ImageView) findViewById(R.id.detail_close_img);
	}

	private void initViews() {
		// The floating view is created and positioned only once; later instances find it already
		// present and reuse it.
		if (FloatingView.get().getView() == null) {
			FloatingView.get()
					// 设置浮标View
					.add();
			// 设置浮标图标
			FloatingView.get().icon(R.drawable.float_view);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParams.setMargins(0, 70, 0, 0);
			FloatingView.get().layoutParams(layoutParams);
		}
		mInformationTv.setSelected(true);
		mInformationImg.setSelected(true);
		mProgressDialog = new ProgressDialog(InformationDetailActivity.this);
		mProgressDialog.setMessage(getString(R.string.submit_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the progress dialog (for example with back) stops all four tasks, which ends
		// whatever request chain is running.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mLoginTask != null) {
					mLoginTask.stop();
				}
				if (mDetailInfoTask != null) {
					mDetailInfoTask.stop();
				}
				if (mNodeIdTask != null) {
					mNodeIdTask.stop();
				}
				if (mConfirmationTask != null) {
					mConfirmationTask.stop();
				}
			}
		});
		mTitle.setTitle(getIntent().getStringExtra("name"));
		mTitle.setMore();
		// Without a "from" extra the back arrow just closes this screen; with one it opens
		// MenuActivity instead, which matches onBackPressed.
		if (getIntent().getStringExtra("from") == null) {
			mTitle.setBack(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			mTitle.setBack(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InformationDetailActivity.this,
							MenuActivity.class);
					startActivity(intent);
				}
			});
		}
		// One Dialog is shared by the forward, save and confirm actions; each click inflates a
		// fresh layout and sets it as the content, so the listeners always belong to the current
		// view.
		mFlagDialog = new Dialog(InformationDetailActivity.this);
		mInflater = LayoutInflater.from(InformationDetailActivity.this);
		initdate();
		mForwardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty first row container means no readings have been rendered yet, so there
				// is nothing to forward.
				if (mOneLayout.getChildCount() == 0) {
					Toast.makeText(InformationDetailActivity.this,
							getString(R.string.information_detail_none),
							Toast.LENGTH_SHORT).show();
				} else {
					View view = mInflater.inflate(
							R.layout.information_detail_alarm, null);
					// 设置自定义对话框面板
					mFlagDialog.show();
					mFlagDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					mFlagDialog.setContentView(view);
					Button btn_ok = (Button) view
							.findViewById(R.id.detail_alarm_ok);
					Button btn_cancel = (Button) view
							.findViewById(R.id.detail_alarm_cancel);
					ImageView img = (ImageView) view
							.findViewById(R.id.detail_alarm_close_img);
					TextView tv = (TextView) view
							.findViewById(R.id.detail_alarm_title);
					LinearLayout ll = (LinearLayout) view
							.findViewById(R.id.detail_alarm_et_ll);
					// Forwarding needs no typed text, so the input row of the shared layout is
					// hidden.
					ll.setVisibility(View.GONE);
					tv.setText(getString(R.string.information_detail_forward_dialog_title));
					btn_ok.setText(getString(R.string.information_detail_forward_dialog_message));
					btn_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens an SMS composer with no recipient; the body is built from the
							// values stored by the last addInformation call.
							Intent intent = new Intent(Intent.ACTION_SENDTO,
									Uri.parse("smsto:"));
							intent.putExtra("sms_body", "设备运行报告("
									+ mShareTime + "):" + mShareStr);
							startActivity(intent);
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
			}
		});
		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOneLayout.getChildCount() == 0) {
					Toast.makeText(InformationDetailActivity.this,
							getString(R.string.information_detail_none),
							Toast.LENGTH_SHORT).show();
				} else {
					View view = mInflater.inflate(
							R.layout.information_detail_alarm, null);
					// 设置自定义对话框面板
					mFlagDialog.show();
					mFlagDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					mFlagDialog.setContentView(view);
					Button btn_ok = (Button) view
							.findViewById(R.id.detail_alarm_ok);
					Button btn_cancel = (Button) view
							.findViewById(R.id.detail_alarm_cancel);
					ImageView img = (ImageView) view
							.findViewById(R.id.detail_alarm_close_img);
					TextView tv = (TextView) view
							.findViewById(R.id.detail_alarm_title);
					LinearLayout ll = (LinearLayout) view
							.findViewById(R.id.detail_alarm_et_ll);
					// Saving also needs no text input, so the input row is hidden as in the
					// forward dialog.
					ll.setVisibility(View.GONE);
					tv.setText(getString(R.string.information_detail_save_dialog_title));
					btn_ok.setText(getString(R.string.information_detail_save_dialog_message));
					btn_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 将警情数据保存到数据库
							WarningSaveInfo mWarningSaveInfo = new WarningSaveInfo();
							mWarningSaveInfo
									.setUsername(AnFangApplication.mUserInfo
											.getLoginUserName());
							mWarningSaveInfo.setLocationname(getIntent()
									.getStringExtra("name"));
							// Stored as epoch milliseconds in text form, not as the formatted
							// display time.
							mWarningSaveInfo.setTime(new Date().getTime() + "");
							mWarningSaveInfo.setNum(mState);
							mWarningSaveInfo.setNodeId(mNodeId);
							mWarningSaveInfo.setSaveinfo(mSaveInfo);
							// Records saved from this screen are always written with type "0".
							mWarningSaveInfo.setType("0");
							mWarningSaveInfo.setLevel(mLevel);
							mWarningSaveInfo.setEntityName(getIntent()
									.getStringExtra("id"));
							// The state label is chosen in order: the "offline" extra equal to "1"
							// wins, otherwise any mState other than "-1" gives warning, and "-1"
							// gives normal.
							if (getIntent().getStringExtra("offline")
									.equals("1")) {
								mWarningSaveInfo
										.setState(getString(R.string.information_state_offline));
							} else {
								if (!("-1".equals(mState))) {
									mWarningSaveInfo
											.setState(getString(R.string.information_state_warning));
								} else {
									mWarningSaveInfo
											.setState(getString(R.string.information_state_normal));
								}
							}
							try {
								mWarningSaveInfoDao
										.insertMessage(mWarningSaveInfo);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							Toast.makeText(InformationDetailActivity.this,
									getString(R.string.success_text),
									Toast.LENGTH_SHORT).show();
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
			}
		});

		// Tapping either the warning panel or its close icon hides the panel again.
		mWarninginfoRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWarninginfoRl.setVisibility(View.GONE);
			}
		});

		mWarningClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWarninginfoRl.setVisibility(View.GONE);
			}
		});

		// Opens the entity history and forwards the entity and organisation extras received by
		// this screen.
		mHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InformationDetailActivity.this,
						HistoryActivity.class);
				intent.putExtra("entityId", getIntent().getStringExtra("id"));
				intent.putExtra("name", getIntent().getStringExtra("name"));
				intent.putExtra("orgId", getIntent().getStringExtra("orgId"));
				intent.putExtra("orgname", getIntent().getStringExtra("orgname"));
				intent.putExtra("from", "info");
				startActivity(intent);
			}
		});
		// Returns to MenuActivity with "change" = "warning" instead of opening a separate screen.
		mWarningLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				intent = new Intent(InformationDetailActivity.this,
						MenuActivity.class);
				intent.putExtra("change", "warning");
				startActivity(intent);
			}
		});
		// The report screen gets the organisation name under the "name" key, not the entity name.
		mReportLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				intent = new Intent(InformationDetailActivity.this,
						ReportActivity.class);
				intent.putExtra("orgId", getIntent().getStringExtra("orgId"));
				intent.putExtra("name", getIntent().getStringExtra("orgname"));
				startActivity(intent);
			}
		});
	}

	private void initdate() {
		// 执行定时任务
		handler = new Handler();
		// The runnable calls update() and then schedules itself again, giving a refresh every
		// 30000 ms until removeCallbacks is called.
		runnable = new Runnable() {

			@Override
			public void run() {
				update();
				handler.postDelayed(this, 30000);
			}
		};
		// Removing first ensures only one pending copy of the runnable exists before the first
		// post.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 30000);
		// With no warning listed the main button only refreshes; otherwise it opens the
		// confirmation dialog.
		if ("-1".equals(mState)) {
			mOneBtn.setText(R.string.information_detail_refresh);
			mOneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update();
				}
			});
		} else {
			mOneBtn.setText(R.string.information_detail_confirmation_warning);
			mOneBtn.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					// Confirmation is refused until readings have been rendered, because the
					// request uses mNodeId, mSensorNo and mTime, which loading fills in.
					if (mOneLayout.getChildCount() == 0) {
						Toast.makeText(InformationDetailActivity.this,
								getString(R.string.information_detail_none),
								Toast.LENGTH_SHORT).show();
					} else {
						View view = mInflater.inflate(
								R.layout.information_detail_alarm, null);
						// 设置自定义对话框面板
						mFlagDialog.show();
						mFlagDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						mFlagDialog.setContentView(view);
						Button btn_ok = (Button) view
								.findViewById(R.id.detail_alarm_ok);
						Button btn_cancel = (Button) view
								.findViewById(R.id.detail_alarm_cancel);
						ImageView img = (ImageView) view
								.findViewById(R.id.detail_alarm_close_img);
						// Kept in a field because confirmationTask reads its text in
						// doInBackground after this click returns.
						mAlarmInfo = (EditText) view
								.findViewById(R.id.detail_alarm_et);
						btn_ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Text that is empty after trimming is rejected with a hint and
								// nothing is sent.
								if (mAlarmInfo.getText().toString().trim()
										.length() == 0) {
									Toast.makeText(
											InformationDetailActivity.this,
											getString(R.string.information_detail_warning_dialog_hint),
											Toast.LENGTH_SHORT).show();
								} else {
									// 自动登录
									if (AnFangApplication.mUserInfo.getAuto()) {
										// loginTask(true) re-logs in and then starts
										// confirmationTask from its onPostExecute, so the
										// confirmation carries a fresh session.
										if (mLoginTask != null) {
											mLoginTask.stop();
										}
										mLoginTask = new loginTask(true);
										mLoginTask.execute();
									} else {
										if (mConfirmationTask != null) {
											mConfirmationTask.stop();
										}
										mConfirmationTask = new confirmationTask();
										mConfirmationTask.execute();
									}
								}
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
				}
			});
		}
	}

	/**
	 * Reloads the screen through the same chain as onCreate; used by the timer and by the refresh
	 * button.
	 */
	private void update() {
		// 自动登录
		if (AnFangApplication.mUserInfo.getAuto()) {
			if (mLoginTask != null) {
				mLoginTask.stop();
			}
			mLoginTask = new loginTask(false);
			mLoginTask.execute();
		} else {
			if (mNodeIdTask != null) {
				mNodeIdTask.stop();
			}
			mNodeIdTask = new getNodeIdTask();
			mNodeIdTask.execute();
		}
	}

	/**
	 * Rebuilds every sensor row from the real-data response. Property 0 of mObjects is skipped and
	 * property i is paired with list entry i - 1, mThreshold entry i - 1 and sensor index i - 1 in
	 * mState. It also rebuilds the share, save and explanation data, so those always describe the
	 * latest response.
	 */
	private void addInformation(SoapObject mObjects, List<SoapObject> list) {
		// All derived text is reset first, so a refresh never appends to the previous render.
		mShareStr = "";
		mShareTime = "";
		mSaveInfo = "";
		mBuilderList.clear();
		mOneLayout.removeAllViews();
		mTwoLayout.removeAllViews();
		mThreeLayout.removeAllViews();
		mFourLayout.removeAllViews();
		// Each row is nearly the full screen width: the stored display width minus 5 dp.
		int screenW = Settings.DISPLAY_WIDTH;
		int width = screenW - CommonUtils.dp2px(this, 5);
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		int margin = 5;
		// Starts at 1 because property 0 of the response is not a reading row.
		for (int i = 1; i < mObjects.getPropertyCount(); i++) {
			// mLevel ends up as the last non-"0" alarmLevel in the response; if every row reports
			// "0" it keeps its earlier value.
			if (!((SoapObject) mObjects.getProperty(i)).getPropertySafelyAsString("alarmLevel")
					.equals("0")) {
				mLevel = ((SoapObject) mObjects.getProperty(i)).getPropertySafelyAsString("alarmLevel");
			}
			viewHolder holder = new viewHolder();
			View convertView = getLayoutInflater().inflate(
					R.layout.information_detail_item, null);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.value = (TextView) convertView.findViewById(R.id.value);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			// Current time in seconds, to match the server's "time" field, which is in seconds.
			long time = System.currentTimeMillis() / 1000;
			String dataTime = null;
			
			// A missing or empty time becomes "0", which the next check treats as offline.
			try {
				dataTime = ((SoapObject) mObjects.getProperty(i))
						.getPropertySafelyAsString("time");
			} catch (Exception e) {}
			if(dataTime == null){
				dataTime = "0";
			}else if(dataTime.length() == 0 || dataTime.equals("")){
				dataTime = "0";
			}
			// 超过一小时没有数据视为离线
			if ("0".equals(dataTime) || time - Float.parseFloat(dataTime) > 3600) {
				// For example, with now at 10000 s and a data time of 6000 s the difference of
				// 4000 exceeds 3600, so the row is shown grey and offline whatever dataType says.
				holder.state.setText(getString(R.string.information_state_offline));
				holder.state.setBackgroundColor(Color
						.parseColor("#b3b3b3"));
			} else {
				// Only rows with recent data can be marked as warning, and only by dataType "2";
				// mTime then records that row's time with "000" appended, turning seconds into
				// milliseconds.
				if (((SoapObject) mObjects.getProperty(i)).getPropertySafelyAsString("dataType")
						.equals("2")) {
					holder.state.setText(getString(R.string.information_state_warning));
					holder.state.setBackgroundColor(Color
							.parseColor("#b80000"));
					mTime = ((SoapObject) mObjects.getProperty(i))
							.getPropertySafelyAsString("time") + "000";
				}
			}
			// Sensor entries whose text contains "type" are explained according to that type;
			// entries without it use the threshold explanation in the else branch.
			if (list.get(i - 1).toString().contains("type")) {
				SoapObject object = list.get(i - 1);
				mBuilder = new StringBuilder();
				// In the "电流" branch the explanation is built when the live dataType is "2",
				// unlike the other branches, which check the sensor index against mState.
				if ("电流".equals(object
						.getPrimitivePropertySafelyAsString("type"))) {
					holder.name
							.setText(((SoapObject) mObjects.getProperty(i))
									.getPropertySafelyAsString("sensorName"));
					if (((SoapObject) mObjects.getProperty(i))
							.getPropertySafelyAsString("dataType").equals("2")) {
						mWarningData = Double
								.parseDouble(((SoapObject) mObjects
										.getProperty(i))
										.getPropertySafelyAsString("data"));
						mBuilder = new StringBuilder();
						// Threshold for this sensor; the reading is compared with it exactly as a
						// double.
						float threshold = mThreshold.get(i - 1);
						if (mWarningData == threshold) {
							mBuilder.append(getString(R.string.information_detail_warning_current_head));
							mBuilder.append(threshold);
							mBuilder.append(getString(R.string.information_detail_warning_current_specialfoot));
						} else {
							mBuilder.append(getString(R.string.information_detail_warning_current_head));
							mBuilder.append(threshold);
							mBuilder.append(getString(R.string.information_detail_warning_current_body));

							// 电流误差%
							if (threshold != 0) {
								// Percentage over the threshold, truncated toward zero after
								// adding 1: threshold 10 and data 15 give 0.5 × 100 + 1 = 51, so
								// "51%". A zero threshold skips the percentage to avoid dividing
								// by zero.
								mBuilder.append(((int) (((mWarningData - threshold) / threshold) * 100 + 1))
										+ "%");
							}
							mBuilder.append(getString(R.string.information_detail_warning_current_foot));
						}
					}

				} else if ("温度".equals(object
						.getPrimitivePropertySafelyAsString("type"))) {
					holder.name
							.setText(((SoapObject) mObjects.getProperty(i))
									.getPropertySafelyAsString("sensorName"));
					if (checkState(i - 1)) {
						mWarningData = Double
								.parseDouble(((SoapObject) mObjects
										.getProperty(i))
										.getPropertySafelyAsString("data"));
						mBuilder = new StringBuilder();
						// Temperature rows are measured against the fixed value 70 instead of a
						// stored threshold.
						if (mWarningData == 70) {
							mBuilder.append(getString(R.string.information_detail_warning_temperature_special));
						} else {
							mBuilder.append(getString(R.string.information_detail_warning_temperature_head));
							// For example, data 105 gives (35 / 70) × 100 + 1 = 51.
							mBuilder.append(((int) (((mWarningData - 70) / 70) * 100 + 1))); // 过温%
							mBuilder.append(getString(R.string.information_detail_warning_temperature_foot));
						}
					}
				} else {
					holder.name
							.setText(((SoapObject) mObjects.getProperty(i))
									.getPropertySafelyAsString("sensorName"));
					// Any other type uses the stored threshold, with the same text as the "电流"
					// branch, but only when sensor index i - 1 is listed in mState.
					if (checkState(i - 1)) {
						mWarningData = Double
								.parseDouble(((SoapObject) mObjects
										.getProperty(i))
										.getPropertySafelyAsString("data"));
						mBuilder = new StringBuilder();
						float threshold = mThreshold.get(i - 1);
						if (mWarningData == threshold) {
							mBuilder.append(getString(R.string.information_detail_warning_current_head));
							mBuilder.append(threshold);
							mBuilder.append(getString(R.string.information_detail_warning_current_specialfoot));
						} else {
							mBuilder.append(getString(R.string.information_detail_warning_current_head));
							mBuilder.append(threshold);
							mBuilder.append(getString(R.string.information_detail_warning_current_body));

							// 电流误差%
							if (threshold != 0) {
								mBuilder.append(((int) (((mWarningData - threshold) / threshold) * 100 + 1))
										+ "%");
							}
							mBuilder.append(getString(R.string.information_detail_warning_current_foot));
						}
					}
				}
				// Exactly one builder is added per row, even an empty one, which keeps
				// mBuilderList aligned with row indexes.
				mBuilderList.add(mBuilder);
			} else {
				// Entries without a type get the threshold explanation when their index is listed
				// in mState.
				mBuilder = new StringBuilder();
				holder.name.setText(((SoapObject) mObjects.getProperty(i))
						.getPropertySafelyAsString("sensorName"));
				if (checkState(i - 1)) {
					mWarningData = Double
							.parseDouble(((SoapObject) mObjects
									.getProperty(i))
									.getPropertySafelyAsString("data"));
					mBuilder = new StringBuilder();
					float threshold = mThreshold.get(i - 1);
					if (mWarningData == threshold) {
						mBuilder.append(getString(R.string.information_detail_warning_current_head));
						mBuilder.append(threshold);
						mBuilder.append(getString(R.string.information_detail_warning_current_specialfoot));
					} else {
						mBuilder.append(getString(R.string.information_detail_warning_current_head));
						mBuilder.append(threshold);
						mBuilder.append(getString(R.string.information_detail_warning_current_body));

						// 电流误差%
						if (threshold != 0) {
							mBuilder.append(((int) (((mWarningData - threshold) / threshold) * 100 + 1))
									+ "%");
						}
						mBuilder.append(getString(R.string.information_detail_warning_current_foot));
					}
				}
				mBuilderList.add(mBuilder);
			}

			// The unit is chosen from the sensor name in this order, so a name containing both
			// "温度" and "漏电流" gets ℃; anything unmatched gets A.
			String unit = "";
			if (holder.name.getText().toString().contains("温度")) {
				unit = "℃";
			} else if (holder.name.getText().toString().contains("电度数")) {
				unit = "KW.H";
			} else if (holder.name.getText().toString().contains("剩余电流")
					|| holder.name.getText().toString().contains("漏电流")) {
				unit = "mA";
			} else if (holder.name.getText().toString().contains("百分比")) {
				unit = "%";
			} else {
				unit = "A";
			}

			String strData = ((SoapObject) mObjects.getProperty(i))
					.getPropertySafelyAsString("data");
			// Leakage current is shown with no decimals (12.6 becomes "13"); all other values get
			// two ("3.5" becomes "3.50").
			if (holder.name.getText().toString().contains("剩余电流")
					|| holder.name.getText().toString().contains("漏电流")) {
				double doubleData = Double.parseDouble(strData);
				strData = String.format("%.0f", doubleData);// 0位小数输出
			} else {
				double doubleData = Double.parseDouble(strData);
				strData = String.format("%.2f", doubleData);// 2位小数输出
			}
			holder.value.setText(strData + unit);
			// Server seconds plus "000" give milliseconds for Date, shown in GMT+08 whatever the
			// device's time zone.
			mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
			holder.time
					.setText(mDateFormat.format(new Date(Long
							.parseLong(((SoapObject) mObjects.getProperty(i))
									.getPropertySafelyAsString("time") + "000"))));
			// Only the first row's time is used as the timestamp of the SMS report.
			if (i == 1) {
				mShareTime = holder.time.getText().toString();
			}
			// The SMS text uses the raw double (for example 3.5, not 3.50) plus the unit, followed
			// by a warning or normal suffix chosen by mState.
			if (checkState(i - 1)) {
				mShareStr += holder.name.getText().toString()
						+ Double.parseDouble(((SoapObject) mObjects
								.getProperty(i)).getPropertySafelyAsString("data"))
						+ unit + getString(R.string.information_detail_sms_warning);
			} else {
				mShareStr += holder.name.getText().toString()
						+ Double.parseDouble(((SoapObject) mObjects
								.getProperty(i)).getPropertySafelyAsString("data"))
						+ unit + getString(R.string.information_detail_sms_normal);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
			layoutParams.setMargins(10, margin, margin, 0);
			convertView.setLayoutParams(layoutParams);
			// Every row except the last ends with ":-:", so splitting mSaveInfo on that separator
			// gives one six-field record per row.
			if (i != mObjects.getPropertyCount() - 1) {
				mSaveInfo += holder.name.getText().toString() + ","
						+ holder.value.getText().toString() + ","
						+ holder.time.getText().toString() + ","
						+ holder.name.getText().toString() + ","
						+ Double
						.parseDouble(((SoapObject) mObjects.getProperty(i))
								.getPropertySafelyAsString("data")) + 
								unit + "," + mBuilder.toString() + ":-:";
			} else {
				mSaveInfo += holder.name.getText().toString() + ","
						+ holder.value.getText().toString() + ","
						+ holder.time.getText().toString() + ","
						+ holder.name.getText().toString() + ","
						+ Double
						.parseDouble(((SoapObject) mObjects.getProperty(i))
								.getPropertySafelyAsString("data"))
								+ unit + "," + mBuilder.toString();
			}
			// Rows go three to a container: indexes 1–3, 4–6, 7–9 and 10–12. Only those twelve
			// indexes are placed.
			if (i < 4) {
				mOneLayout.addView(convertView);
			} else if (i < 7) {
				mTwoLayout.addView(convertView);
			} else if (i < 10) {
				mThreeLayout.addView(convertView);
			} else if (i < 13) {
				mFourLayout.addView(convertView);
			}
			// Only rows listed in mState can be tapped; the tap shows the explanation built for
			// this row in the overlay panel.
			if (checkState(i - 1)) {
				final StringBuilder temp = mBuilderList.get(i - 1);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mWarninginfoRl.setVisibility(View.VISIBLE);
						mWarningInfo.setText(temp);
						mWarningInfo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Matches the title back arrow: screens opened with a "from" extra go back to
		// MenuActivity, others just finish. The refresh is stopped in both cases.
		if (getIntent().getStringExtra("from") != null) {
			Intent intent = new Intent(InformationDetailActivity.this,
					MenuActivity.class);
			startActivity(intent);
		} else {
			finish();
		}
		handler.removeCallbacks(runnable);
	}

	/**
	 * Reports whether sensor index i is one of the comma-separated entries of mState. For example,
	 * with mState "0,2", checkState(2) is true and checkState(1) is false. With "-1" or null it is
	 * false for every index these callers pass, since they never pass a negative one.
	 */
	private boolean checkState(int i) {
		boolean flag = false;
		if (mState != null) {
			String[] temp = mState.split(",");
			for (int j = 0; j < temp.length; j++) {
				if((String.valueOf(i)).equals(temp[j])){
					flag = true;
					return flag;
				}
			}
		}
		return flag;
	}

	/**
	 * Groups the four text views of one inflated row; a new holder is made for each row and never
	 * reused.
	 */
	class viewHolder {
		TextView state;
		TextView name;
		TextView value;
		TextView time;
	}

	/**
	 * 告警确认
	 */
	private class confirmationTask extends
			AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		/**
		 * Cancels whatever task the field currently holds, not necessarily this instance, and
		 * clears the field so a new task can be started.
		 */
		private void stop() {
			if (mConfirmationTask != null) {
				mConfirmationTask.cancel(true);
				mConfirmationTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			// The request carries the node/sensor pair chosen by getNodeIdTask, the warning time
			// in seconds and the user's note.
			SoapObject object = new SoapObject();
			object.addProperty("nodeId", mNodeId);
			object.addProperty("sensorNo", mSensorNo);
			// Removes the "000" added in addInformation: "1234000" becomes "1234". An empty or
			// short mTime yields "" instead of throwing, because of Math.max.
			object.addProperty("time", mTime.substring(0, Math.max(0, mTime.length() - 3)));
			object.addProperty("message", mAlarmInfo.getText().toString());

			// The session id comes from the user info saved at the last login.
			SoapObject endObj = new SoapObject(
					"http://tempuri.org/ns-operator.xsd", "UDCCUDealWithAlarm");
			endObj.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			endObj.addProperty("param", object);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet and implicitTypes change how ksoap2 serialises the request; every task here
			// configures the envelope the same way.
			envelope.dotNet = true;
			envelope.bodyOut = endObj;
			envelope.implicitTypes = true;
			HttpTransportSE transport = new HttpTransportSE(
					"http://udc.example:4533/operator/?wsdl");
			transport.debug = true;
			SoapObject objects = null;
			try {
				// Network, parse, cast and null errors are all printed and turned into a null
				// result, which onPostExecute reports as a network error.
				transport.call(null, envelope);
				objects = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return objects;
		}

		@Override
		protected void onPostExecute(final SoapObject result) {
			super.onPostExecute(result);
			// Cleared first so callers can start a new confirmation as soon as this one has
			// finished.
			mConfirmationTask = null;
			if (result != null) {
				// Whether the code counts as success is decided by CommonUtils.codeFlag; only on
				// success is the screen switched to the no-warning state.
				if (CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						InformationDetailActivity.this, false)) {
					if (mLoginTask != null) {
						mLoginTask.stop();
					}
					Toast.makeText(InformationDetailActivity.this,
							getString(R.string.success_text), Toast.LENGTH_SHORT)
							.show();
					mFlagDialog.dismiss();
					// 点击【告警确认】后变【刷新】
					mState = "-1";
					// Reloads through loginTask(false) whatever the auto-login setting is; that
					// chain also closes the progress dialog that is still showing.
					mLoginTask = new loginTask(false);
					mLoginTask.execute();
					mOneBtn.setText(R.string.information_detail_refresh);
					// Rebinds the main button to refresh, because initdate bound it to the
					// confirmation dialog when the screen opened in warning mode.
					mOneBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 自动登录
							if (AnFangApplication.mUserInfo.getAuto()) {
								if (mLoginTask != null) {
									mLoginTask.stop();
								}
								mLoginTask = new loginTask(false);
								mLoginTask.execute();
							} else {
								if (mNodeIdTask != null) {
									mNodeIdTask.stop();
								}
								mNodeIdTask = new getNodeIdTask();
								mNodeIdTask.execute();
							}
						}
					});
				}
			} else {
				// Only a null result closes the dialog here; other outcomes close it at the end of
				// the follow-up chain.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(InformationDetailActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * 登录
	 */
	private class loginTask extends AsyncTask<Void, Void, SoapObject> {
		/**
		 * True when the login happens because of a warning confirmation, so success leads to
		 * confirmationTask instead of reloading the sensor list.
		 */
		Boolean mBoo;

		public loginTask(Boolean flag) {
			mBoo = flag;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject object = new SoapObject();
			// Logs in again with the stored user name and password to obtain a fresh session.
			object.addProperty("userName",
					AnFangApplication.mUserInfo.getLoginUserName());
			object.addProperty("password",
					AnFangApplication.mUserInfo.getLoginPassWord());

			SoapObject endObj = new SoapObject(
					"http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
			endObj.addProperty("param", object);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = endObj;
			envelope.implicitTypes = true;
			HttpTransportSE transport = new HttpTransportSE(
					"http://udc.example:4533/public/?wsdl");
			SoapObject objects = null;
			try {
				transport.call(null, envelope);
				objects = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return objects;
		}

		private void stop() {
			if (mLoginTask != null) {
				mLoginTask.cancel(true);
				mLoginTask = null;
			}
		}

		@Override
		protected void onPostExecute(final SoapObject result) {
			super.onPostExecute(result);
			// Cleared before branching so a follow-up task can replace it.
			mLoginTask = null;
			// Only code 200 counts as a successful login; any other code, or a null response,
			// closes the progress dialog and shows a network error.
			if (result != null
					&& 200 == Integer.parseInt(result.getPropertyAsString("code"))) {
				// 保存用户信息
				AnFangApplication.mUserInfo.saveUserInfo(result);
				// Stores the new session before the next request, which reads the session id from
				// the user info.
				if (mBoo) {
					if (mConfirmationTask != null) {
						mConfirmationTask.stop();
					}
					mConfirmationTask = new confirmationTask();
					mConfirmationTask.execute();
				} else {
					if (mNodeIdTask != null) {
						mNodeIdTask.stop();
					}
					mNodeIdTask = new getNodeIdTask();
					mNodeIdTask.execute();
				}
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(InformationDetailActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * 获取访问节点
	 */
	private class getNodeIdTask extends
			AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		private void stop() {
			if (mNodeIdTask != null) {
				mNodeIdTask.cancel(true);
				mNodeIdTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			// Asks for the sensor list of the entity given by the "id" extra, using the stored
			// session.
			SoapObject endObj = new SoapObject(
					"http://tempuri.org/ns-operator.xsd",
					"UDCCUGetSensorListOfEntity");
			endObj.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			endObj.addProperty("entityId", getIntent().getStringExtra("id"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = endObj;
			envelope.implicitTypes = true;
			HttpTransportSE transport = new HttpTransportSE(
					"http://udc.example:4533/operator/?wsdl");
			transport.debug = true;
			SoapObject objects = null;
			try {
				transport.call(null, envelope);
				objects = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return objects;
		}

		@Override
		protected void onPostExecute(final SoapObject result) {
			super.onPostExecute(result);
			// Cleared first so update() can start a new request even while this result is handled.
			mNodeIdTask = null;
			if (result != null) {
				if (CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						InformationDetailActivity.this, false)) {
					// A response with a single property holds nothing beyond the result code, so
					// the screen is left as it is.
					if (result.getPropertyCount() != 1) {
						List<SoapObject> objects = new ArrayList<SoapObject>();
						// Cleared together with building a new objects list, so the thresholds
						// stay in step with the sensors passed to getDetailInfoTask.
						mThreshold.clear();
						// 由nodeId和sensorNo获取数据
						for (int i = 0; i < ((SoapObject) result
								.getProperty("cuNodeList")).getPropertyCount(); i++) {
							// Only children of cuNodeList whose text contains "num" count as
							// sensors; other children add neither a sensor nor a threshold.
							if (((SoapObject) result.getProperty("cuNodeList"))
									.getProperty(i) != null
									&& ((SoapObject) result
											.getProperty("cuNodeList"))
											.getProperty(i).toString()
											.contains("num")) {
								objects.add((SoapObject) ((SoapObject) result
										.getProperty("cuNodeList"))
										.getProperty(i));
								// The threshold comes as a primitive and is parsed as a float; a
								// non-numeric value throws NumberFormatException here.
								SoapPrimitive sp = (SoapPrimitive) ((SoapObject) (
										(SoapObject) result
												.getProperty("cuNodeList"))
										.getProperty(i))
										.getProperty("thresholdValue");
								String thresholdText = sp.toString();
								Float threshold = Float.parseFloat(thresholdText);
								mThreshold.add(threshold);
							}
						}
						// Starts the live-data query for the collected sensors; its result is what
						// builds the rows.
						mDetailInfoTask = new getDetailInfoTask(
								((SoapObject) result.getProperty("cuNodeList"))
										.getPropertyAsString("nodeId"), objects,
										objects.size());
						mDetailInfoTask.execute();
						// mNodeId and mSensorNo are set only when some index from 0 to sensorCount
						// - 1 is listed in mState; mSensorNo then gets the whole "num" extra, not
						// a single index.
						int count = Integer.parseInt(((SoapObject) result
								.getProperty("cuNodeList"))
								.getPropertyAsString("sensorCount"));
						for (int i = 0; i < count; i++) {
							if (checkState(i)) {
								mNodeId = ((SoapObject) result
										.getProperty("cuNodeList"))
										.getPropertyAsString("nodeId");
								mSensorNo = getIntent().getStringExtra("num");
							}
						}
					}
				}
				// Closes the progress dialog as soon as the sensor list is handled, while the
				// live-data query may still be running.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(InformationDetailActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * 获取设备详细信息
	 */
	private class getDetailInfoTask extends
			AsyncTask<Void, Void, SoapObject> {
		/**
		 * The node id and sensor list come from getNodeIdTask; num is the sensor count sent in the
		 * request.
		 */
		String nodeId;
		List<SoapObject> objects;
		int num;

		public getDetailInfoTask(String nodeId, List<SoapObject> objects, int count) {
			this.nodeId = nodeId;
			this.objects = objects;
			num = count;
		}

		private void stop() {
			if (mDetailInfoTask != null) {
				mDetailInfoTask.cancel(true);
				mDetailInfoTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject endObj = new SoapObject(
					"http://tempuri.org/ns-operator.xsd", "UDCCUQueryRealData");
			SoapObject object = new SoapObject();
			// The request repeats a queryInfoList entry for each sensor in list order, each with
			// the shared node id and that sensor's "num".
			object.addProperty("count", num);
			for (int i = 0; i < objects.size(); i++) {
				SoapObject obj = new SoapObject();
				obj.addProperty("nodeId", nodeId);
				obj.addProperty("sensorNo", objects.get(i).getProperty("num"));
				object.addProperty("queryInfoList", obj);
			}
			endObj.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			endObj.addProperty("param", object);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = endObj;
			envelope.implicitTypes = true;
			HttpTransportSE transport = new HttpTransportSE(
					"http://udc.example:4533/operator/?wsdl");
			transport.debug = true;
			SoapObject responseObject = null;
			try {
				transport.call(null, envelope);
				responseObject = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return responseObject;
		}

		@Override
		protected void onPostExecute(final SoapObject result) {
			super.onPostExecute(result);
			mDetailInfoTask = null;
			if (result != null) {
				if (CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						InformationDetailActivity.this, false)) {
					// A single-property response means no readings were returned, so only a notice
					// is shown and the existing rows stay.
					if (result.getPropertyCount() == 1) {
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						Toast.makeText(InformationDetailActivity.this,
								getString(R.string.nothing), Toast.LENGTH_SHORT)
								.show();
					} else {
						// Passes the same sensor list the request was built from, so response
						// property i lines up with sensor i - 1 in addInformation.
						addInformation(result, objects);
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				}
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(InformationDetailActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
