/*
 * Shows paged history readings for one device, whose id and name arrive in the launching Intent,
 * and filters them by sensor name. A search click checks the time range, optionally runs
 * loginTask, then runs searchHistoryTask, which loads one page into mTemp, copies the matching
 * rows into mDatas for mAdapter, and then starts getThresholdTask to fill mThreshold for the chart
 * screen. All tasks share mProgressDialog and are cancelled through their stop() methods on dialog
 * cancel or destroy. mPosition and mCount drive paging. The type dialog re-filters mTemp into
 * mDatas without a network call.
 */
package com.evbedor.anfang.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.data.ChartInfo;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.FloatView;
import com.evbedor.anfang.view.TitleBar;
import com.imuxuan.floatingview.FloatingMagnetView;
import com.imuxuan.floatingview.FloatingView;
import com.imuxuan.floatingview.MagnetViewListener;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryActivity extends BaseActivity {

	private FloatView mFloatView;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowManagerParams;

	private TitleBar mTitle;
	private LinearLayout mSearchType;
	private TextView mTypeName;
	private LinearLayout mTimeStart, mTimeEnd;
	private TextView mStart, mEnd;
	private Button mSearch;
	private ListView mHistoryList;
	private TextView mPreBtn, mNextBtn, mPicBtn;
	private ProgressDialog mProgressDialog;
	/**
	 * Rows currently shown by mAdapter; always a subset of mTemp, chosen by the sensor name in
	 * mTypeName.
	 */
	private List<SoapObject> mDatas = new ArrayList<SoapObject>();
	// 存储查询到的数据
	private List<SoapObject> mTemp = new ArrayList<SoapObject>();
	// 存储历史查询中出现的type
	private List<String> mTypeList = new ArrayList<String>();
	/**
	 * Entries of the form "threshold,name" built by getThresholdTask, e.g. "80.0,T1"; the chart
	 * click matches them with contains() on the sensor name and keeps the text before the comma.
	 */
	private List<String> mThreshold = new ArrayList<String>();
	/**
	 * totalCount reported by the last successful history query; next-page checks compare it with
	 * mPosition.
	 */
	private int mCount;
	/**
	 * 1-based startLine sent to the server; moves in steps of 100, so pages start at 1, 101, 201
	 * and so on.
	 */
	private int mPosition;

	private SimpleDateFormat mFormat;
	private mAdapter mListAdapter;
	private ImageView mHistoryImg;
	private TextView mHistoryTv;

	private LinearLayout mInformatioLayout, mWarningLayout, mReportLayout;
	private FragmentActivity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_layout);
		findViews();
		// findViews must run first, because initViews attaches listeners to the views it finds;
		// the performClick below then runs the search handler set up in initViews, using today's
		// default time range.
		initViews();
		context = HistoryActivity.this;

		// 启动页面自动触发查询
		mSearch.performClick();
	}

	/**
	 * The listener is set again on every resume so that a tap on the floating icon opens warnings
	 * for this activity's entityId, tagged with from=history.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 监听悬浮点击事件
		FloatingView
				.get()
				.listener(
						new MagnetViewListener() {

							@Override
							public void onRemove(FloatingMagnetView magnetView) {

							}

							@Override
							public void onClick(FloatingMagnetView magnetView) {
								Intent it = new Intent(HistoryActivity.this,
										HistoryWarningActivity.class);
								it.putExtra("entityId", getIntent()
										.getStringExtra("entityId"));
								it.putExtra("name",
										getIntent().getStringExtra("name"));
								it.putExtra("from", "history");
								startActivity(it);
							}
						});
		// 悬浮图标显示
		FloatingView.get().getView().setVisibility(View.VISIBLE);

	}

	/**
	 * Hides the floating icon so it is only visible while this screen is in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 悬浮图标消失
		FloatingView.get().getView().setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each stop() calls cancel(true) and nulls its field; a cancelled AsyncTask gets
		// onCancelled instead of onPostExecute, so no result touches the views after destroy.
		if (mLoginTask != null) {
			mLoginTask.stop();
		}
		if (mHistoryTask != null) {
			mHistoryTask.stop();
		}
		if (mGetEntityTask != null) {
			mGetEntityTask.stop();
		}
		if (mGetThresholdTask != null) {
			mGetThresholdTask.stop();
		}
	}

	/**
	 * Request code 1 comes from the start-time picker and 2 from the end-time picker, as set by
	 * the click listeners below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 监听日历选择页面的返回值
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// The returned text is used as-is; the search click later parses it with mFormat, so
			// it must match that two-space pattern or the click only logs a ParseException.
			String time = data.getExtras().getString("time");
			mStart.setText(time);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			String time = data.getExtras().getString("time");
			mEnd.setText(time);
		}
	}

	private void findViews() {
		mFloatView = new FloatView(getApplicationContext());
		mTitle = (TitleBar) findViewById(R.id.title);
		mSearchType = (LinearLayout) findViewById(R.id.history_type_ll);
		mTypeName = (TextView) findViewById(R.id.history_type_tv);
		mTimeStart = (LinearLayout) findViewById(R.id.history_time_start_ll);
		mTimeEnd = (LinearLayout) findViewById(R.id.history_time_end_ll);
		mStart = (TextView) findViewById(R.id.history_time_start);
		mEnd = (TextView) findViewById(R.id.history_time_end);
		mSearch = (Button) findViewById(R.id.history_search_btn);
		mHistoryList = (ListView) findViewById(R.id.history_list);
		mPreBtn = (TextView) findViewById(R.id.history_left_preview);
		mNextBtn = (TextView) findViewById(R.id.history_left_next);
		mPicBtn = (TextView) findViewById(R.id.history_left_pic);
		mHistoryImg = (ImageView) findViewById(R.id.history_img);
		mHistoryTv = (TextView) findViewById(R.id.history_tv);

		mInformatioLayout = (LinearLayout) findViewById(R.id.module_information);
		mWarningLayout = (LinearLayout) findViewById(R.id.module_warning);
		mReportLayout = (LinearLayout) findViewById(R.id.module_report);
	}

	private void initViews() {
		// The floating view is added only when none exists yet, so repeated visits reuse the same
		// icon and layout.
		if (FloatingView.get().getView() == null) {
			FloatingView.get().add();
			FloatingView.get().icon(R.drawable.float_view);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			// The 70-pixel top margin places the icon below the top edge, at the right.
			lp.setMargins(0, 70, 0, 0);
			FloatingView.get().layoutParams(lp);
		}

		// Device-info click first queries the device status; getEntityStatusTask opens
		// InformationDetailActivity only if that call returns code 200.
		mInformatioLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取设备状态
				mGetEntityTask = new getEntityStatusTask();
				mGetEntityTask.execute();
			}
		});
		mWarningLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The "change" extra tells MenuActivity to open on its warning page.
				Intent it = new Intent(HistoryActivity.this, MenuActivity.class);
				it.putExtra("change", "warning");
				startActivity(it);
			}
		});
		mReportLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(HistoryActivity.this,
						ReportActivity.class);
				// ReportActivity receives the organisation id, and its "name" extra is this
				// activity's "orgname" extra, not the device name.
				it.putExtra("orgId", getIntent().getStringExtra("orgId"));
				it.putExtra("name", getIntent().getStringExtra("orgname"));
				startActivity(it);
			}
		});

		mHistoryTv.setSelected(true);
		mHistoryImg.setSelected(true);
		mPosition = 1;
		// The pattern has two spaces between date and time; the default texts below and every
		// parse in this class rely on exactly this format.
		mFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		Date date = new Date();
		String time = mFormat.format(date);
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
		String startTime = format2.format(date);
		// The default range runs from midnight today to now, e.g. "… 00:00:00" to the current
		// second.
		mStart.setText(startTime + "  00:00:00");
		mEnd.setText(time);
		mListAdapter = new mAdapter();

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.submit_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the progress dialog, e.g. with Back, stops whichever tasks are running;
		// touching outside is disabled just above.
		mProgressDialog
				.setOnCancelListener(new ProgressDialog.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mLoginTask != null) {
							mLoginTask.stop();
						}
						if (mHistoryTask != null) {
							mHistoryTask.stop();
						}
						if (mGetEntityTask != null) {
							mGetEntityTask.stop();
						}
						if (mGetThresholdTask != null) {
							mGetThresholdTask.stop();
						}
					}
				});

		mTitle.setTitle(getIntent().getStringExtra("name"));
		mTitle.setMore();
		mTitle.setBack(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mSearchType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the row stops a second dialog from opening on a quick double tap; it
				// is re-enabled on dismiss, cancel or item choice.
				mSearchType.setClickable(false);
				final Dialog dialog = new Dialog(HistoryActivity.this,
						R.style.my_dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				View dialogView = getLayoutInflater().inflate(
						R.layout.history_type_dialog, null, false);
				dialog.setContentView(dialogView);
				dialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mSearchType.setClickable(true);
					}
				});
				dialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						mSearchType.setClickable(true);
					}
				});
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				// The dialog spans the full display width and is pinned to the top.
				lp.width = Settings.DISPLAY_WIDTH;
				lp.gravity = Gravity.TOP;
				dialog.getWindow().setAttributes(lp);
				dialog.show();
				ListView typeList = (ListView) dialog
						.findViewById(R.id.type_list);
				RelativeLayout layout = (RelativeLayout) dialog
						.findViewById(R.id.dialog_layout);
				typeList.setAdapter(new typeAdapter());
				typeList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						dialog.dismiss();
						mSearchType.setClickable(true);
						mTypeName.setText(mTypeList.get(position));
						// Filtering only happens once a page is loaded; choosing "全部" copies every
						// row of mTemp, and any other entry keeps rows whose sensorName equals it
						// exactly.
						if (mTemp.size() != 0) {
							mDatas.clear();
							if (mTypeList.get(position).equals("全部")) {
								for (SoapObject obj : mTemp) {
									mDatas.add(obj);
								}
							} else {
								for (SoapObject obj : mTemp) {
									if (obj.getPropertyAsString("sensorName").equals(
											mTypeList.get(position))) {
										mDatas.add(obj);
									}
								}
							}
							mListAdapter.notifyDataSetChanged();
						}

					}
				});
				// Tapping the dialog's outer layout closes it, which fires the dismiss listener
				// and re-enables the row.
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});

		mTimeStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(HistoryActivity.this,
						CalendarActivity.class);
				// The "type" extra tells CalendarActivity which bound it edits; the current text
				// is passed so the picker can start from it.
				it.putExtra("type", 1);
				it.putExtra("time", mStart.getText());
				startActivityForResult(it, 1);
			}
		});

		mTimeEnd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(HistoryActivity.this,
						CalendarActivity.class);
				it.putExtra("type", 2);
				it.putExtra("time", mEnd.getText());
				startActivityForResult(it, 2);
			}
		});

		// 历史数据查询
		mSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Both lists are emptied before validation, so a rejected range still leaves
					// the list empty once the adapter refreshes.
					mDatas.clear();
					mTemp.clear();
					long start = mFormat.parse(mStart.getText().toString())
							.getTime();
					long end = mFormat.parse(mEnd.getText().toString())
							.getTime();
					// 7*24*60*60*2 is 1,209,600 seconds, so the span may be at most 14 days; for
					// example, start 1 Jan 00:00 and end 15 Jan 00:01 is 14 days plus 60 seconds
					// and shows the hint, as does an end before the start.
					if (((end - start) / 1000 > 7 * 24 * 60 * 60 * 2)
							|| (end - start) < 0) {
						// 提示话框
						Dialog hintDialog = new Dialog(HistoryActivity.this);
						hintDialog.show();
						hintDialog.setContentView(R.layout.hint_dialog_time);
						hintDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
					} else {
						// A new search always returns to the first page.
						mPosition = 1;// 每次查询点击都让mPosition初始值为1
						// With auto-login set, loginTask signs in again and starts
						// searchHistoryTask itself on success; otherwise the history query runs
						// directly with the stored session.
						if (AnFangApplication.mUserInfo.getAuto()) {
							if (mLoginTask != null) {
								mLoginTask.stop();
							}
							mLoginTask = new loginTask();
							mLoginTask.execute();
						} else {
							// 查询历史数据获取
							if (mHistoryTask != null) {
								mHistoryTask.stop();
							}
							mHistoryTask = new searchHistoryTask();
							mHistoryTask.execute();
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}

		});

		// 实现往前翻页功能
		mPreBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Paging only works after a page has loaded. mPosition below 101 means the first
				// page is shown; otherwise it steps back 100, e.g. 201 becomes 101.
				if (mTemp.size() != 0) {
					if (mPosition < 101) {
						Toast.makeText(HistoryActivity.this,
								getString(R.string.history_less),
								Toast.LENGTH_SHORT).show();
					} else {
						mDatas.clear();
						mTemp.clear();
						mPosition = mPosition - 100;
						if (AnFangApplication.mUserInfo.getAuto()) {
							if (mLoginTask != null) {
								mLoginTask.stop();
							}
							mLoginTask = new loginTask();
							mLoginTask.execute();
						} else {
							// 查询历史数据获取
							if (mHistoryTask != null) {
								mHistoryTask.stop();
							}
							mHistoryTask = new searchHistoryTask();
							mHistoryTask.execute();
						}
					}
				}

			}
		});

		// 实现往后翻页功能
		mNextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTemp.size() != 0) {
					// Moving forward needs at least 100 more rows on the server and a full current
					// page; e.g. mCount 250 moves mPosition 1 to 101 to 201, then 250 - 201 = 49
					// stops further paging.
					if (mCount - mPosition < 100 || mTemp.size() < 100) {
						Toast.makeText(HistoryActivity.this,
								getString(R.string.history_more),
								Toast.LENGTH_SHORT).show();
					} else {
						mDatas.clear();
						mTemp.clear();
						mPosition = mPosition + 100;
						if (AnFangApplication.mUserInfo.getAuto()) {
							if (mLoginTask != null) {
								mLoginTask.stop();
							}
							mLoginTask = new loginTask();
							mLoginTask.execute();
						} else {
							// 查询历史数据获取
							if (mHistoryTask != null) {
								mHistoryTask.stop();
							}
							mHistoryTask = new searchHistoryTask();
							mHistoryTask.execute();
						}
					}
				}

			}
		});

		// 实现图形化功能
		mPicBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chart uses the filtered rows, so an empty filter result shows the
				// history_null toast instead.
				if (mDatas.size() == 0) {
					Toast.makeText(HistoryActivity.this,
							getString(R.string.history_null), Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent it = new Intent(HistoryActivity.this,
							ChartActivity.class);
					String choice = null;
					String type = mTypeName.getText().toString();
					// The selected type name picks the chart mode: temperature gives "t", kWh
					// gives "k", residual or leakage current gives "ma", the "全部" and "传感器类型"
					// texts give "all", and any other name gives "a". The checks run in this
					// order, so the first match wins.
					if (type.contains("温度")) {
						choice = "t";
					} else if(type.contains("电度数")) {
						choice = "k";
					} else if(type.contains("剩余电流")||type.contains("漏电流")) {
						choice = "ma";
					}  else if(type.equals("全部")||type.equals("传感器类型")) {
						choice = "all";
					} else {
						choice = "a";
					}
					it.putExtra("choice", choice);
					it.putExtra("type", type);
					List<ChartInfo> infos = new ArrayList<ChartInfo>();
					// Each shown row becomes a ChartInfo with its sensor name, raw data string,
					// formatted time and, when one matches, a threshold.
					for (int i = 0; i < mDatas.size(); i++) {
						ChartInfo info = new ChartInfo();
						info.setSensorName(mDatas.get(i).getPropertyAsString(
								"sensorName"));
						info.setData(mDatas.get(i).getPropertyAsString("data"));
						// The server time is in seconds; multiplying by 1000L in long arithmetic
						// avoids int overflow, e.g. 1700000000 gives 1700000000000 ms.
						long dataTimeMills = 1000L
								* Long.parseLong(mDatas.get(i)
										.getPropertyAsString("time"));
						info.setTime(mFormat.format(new Date(dataTimeMills)));
						// The first mThreshold entry whose text contains the sensor name supplies
						// the value before the comma; if none matches, no threshold is set.
						for (String s : mThreshold) {
							if (s.contains(mDatas.get(i).getPropertyAsString("sensorName"))) {
								info.setThreshold(s.split(",")[0]);
								break;
							}
						}
						infos.add(info);
					}
					it.putExtra("data", (Serializable) infos);
					startActivity(it);
				}

			}
		});
		// "全部" is kept at index 0 as the show-everything option; searchHistoryTask appends each
		// new sensor name after it.
		mTypeList.add(0, "全部");
	}

	private loginTask mLoginTask;

	/**
	 * Logs in again with the stored credentials; on code 200 it saves the response and chains into
	 * searchHistoryTask, keeping the progress dialog open across both calls.
	 */
	private class loginTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && (!mProgressDialog.isShowing())) {
				mProgressDialog.show();
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject user = new SoapObject();
			user.addProperty("userName",
					AnFangApplication.mUserInfo.getLoginUserName());
			user.addProperty("password",
					AnFangApplication.mUserInfo.getLoginPassWord());
			// The user object is wrapped as the "param" child of the UDCUSERLogin request.
			SoapObject request = new SoapObject("http://tempuri.org/ns-public.xsd",
					"UDCUSERLogin");
			request.addProperty("param", user);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet and implicitTypes are ksoap2 settings: namespace-qualified parameters in the
			// .NET style, and no xsi:type attributes on the values.
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE(
					"http://udc.service.example:4533/public/?wsdl");
			SoapObject result = null;
			try {
				// Any network, parse or cast failure is only logged and leaves result null, which
				// onPostExecute reports as a network error.
				ht.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Cancels whichever login task is stored in the field and clears it, so a later null check
		 * treats it as finished.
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
			// Clearing the field here lets later clicks see that no login is running.
			mLoginTask = null;
			if (result != null
					&& 200 == Integer
							.parseInt(result.getPropertyAsString("code"))) {
				// The response is saved in mUserInfo; the history task then reads getSessionId()
				// from that same object.
				AnFangApplication.mUserInfo.saveUserInfo(result);
				// 查询历史数据获取
				mHistoryTask = new searchHistoryTask();
				// The progress dialog stays open, because searchHistoryTask's onPreExecute only
				// shows it when it is not already showing.
				mHistoryTask.execute();
			} else {
				Toast.makeText(HistoryActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}

	// 获取设备信息
	private getEntityStatusTask mGetEntityTask;

	/**
	 * Fetches this device's live status and opens InformationDetailActivity with an online flag
	 * and the alarm channel list.
	 */
	private class getEntityStatusTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && (!mProgressDialog.isShowing())) {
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
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUQueryEntityDataStatus");
			SoapObject param = new SoapObject();
			// entityIdList carries the single entityId from the Intent.
			param.addProperty("entityIdList",
					getIntent().getStringExtra("entityId"));
			request.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE(
					"http://udc.service.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject result = null;
			try {
				ht.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mGetEntityTask = null;
			if (result != null
					&& 200 == Integer
							.parseInt(result.getPropertyAsString("code"))) {
				Intent it = new Intent(HistoryActivity.this,
						InformationDetailActivity.class);
				it.putExtra("name", getIntent().getStringExtra("name"));
				it.putExtra("orgId", getIntent().getStringExtra("orgId"));
				it.putExtra("orgname", getIntent().getStringExtra("orgname"));
				// Seconds, matching the unit of lastDataTime from the server.
				long currentTime = System.currentTimeMillis() / 1000;//当前时间
				// Property 1 of the response is taken as the device status object.
				SoapObject soap = (SoapObject) result
						.getProperty(1);
				String lastDataTime = null;
				String offline = "0"; //在线
				// A missing or unreadable lastDataTime is treated the same as "0" below.
				try {
					lastDataTime = soap.getPropertySafelyAsString("lastDataTime");
				} catch (Exception e) {
					lastDataTime = null;
				}
				if (lastDataTime == null) {
					lastDataTime = "0";
				} else {
					if (lastDataTime.length() == 0 || lastDataTime.equals("")) {
						lastDataTime = "0";
					}
				}
				// Offline ("1") means no data time, or data older than 3600 s; e.g. current time
				// 10000 and lastDataTime 6000 gives 4000 > 3600, so the device is offline.
				if ("0".equals(lastDataTime)
						|| currentTime - Float.parseFloat(lastDataTime) > 60 * 60) {
					offline = "1"; //离线
					it.putExtra("offline", offline);
				} else {
					it.putExtra("offline", offline);
				}
				// "-1" marks a device with no alarm status vector; otherwise num joins the channel
				// of each property whose text contains "channel", e.g. "3,5".
				if (soap.getPropertySafelyAsString("sensorAlarmStatusVect") == null
						|| soap.getPropertySafelyAsString("sensorAlarmStatusVect").equals("")
						|| soap.getPropertySafelyAsString("sensorAlarmStatusVect").equals("null")) {
					it.putExtra("num", "-1");
				} else {
					String num = "";
					// The loop stops before the last property, which is never checked for a
					// channel.
					for (int i=0;i<soap.getPropertyCount()-1;i++) {
						if (!soap.getPropertyAsString(i).contains("channel")) {
							continue;
						}
						if (num.length() == 0) {
							num = ((SoapObject) soap.getProperty(i)).getPropertyAsString("channel");
						} else {
							num = num+","+((SoapObject) soap.getProperty(i)).getPropertyAsString("channel");
						}
					}
					it.putExtra("num", num);
				}
				it.putExtra("id", getIntent().getStringExtra("entityId"));
				startActivity(it);
			} else {
				Toast.makeText(HistoryActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}
			// The dialog is dismissed on both success and failure, because this task chains
			// nothing further.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	// 查询历史数据
	private searchHistoryTask mHistoryTask;

	/**
	 * Loads one page of history (startLine mPosition, up to 101 rows), fills mTemp, mDatas and
	 * mTypeList, then starts getThresholdTask.
	 */
	private class searchHistoryTask extends
			AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && (!mProgressDialog.isShowing())) {
				mProgressDialog.show();
			}
		}

		private void stop() {
			if (mHistoryTask != null) {
				mHistoryTask.cancel(true);
				mHistoryTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject data = new SoapObject();
			data.addProperty("entityId", getIntent().getStringExtra("entityId"));
			// sensorNo -1 is sent with no sensor chosen, so rows from all of the entity's sensors
			// come back and are filtered locally by name.
			data.addProperty("sensorNo", -1);
			try {
				// The text times are converted to epoch seconds; if either fails to parse, neither
				// time property is added.
				long start = mFormat.parse(mStart.getText().toString())
						.getTime()
						/ 1000;
				long end = mFormat.parse(mEnd.getText().toString()).getTime() / 1000;
				data.addProperty("beginTime", start);
				data.addProperty("endTime", end);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// count is 101, while the paging buttons move by 100 rows.
			data.addProperty("startLine", mPosition);
			data.addProperty("count", 101);
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUQueryHistoryData");
			request.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", data);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE(
					"http://udc.service.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject result = null;
			try {
				ht.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			if (result != null) {
				// CommonUtils.codeFlag decides whether the code counts as success; when it does
				// not, only the dialog is dismissed.
				if (CommonUtils.codeFlag(Integer.parseInt(result
						.getPropertyAsString("code")), HistoryActivity.this,
						false)) {
					mCount = Integer.parseInt(result
							.getPropertyAsString("totalCount"));
					// The first property and the last two are skipped; e.g. 103 properties give
					// rows at indexes 1 to 100, so 100 rows.
					for (int i = 1; i < result.getPropertyCount() - 2; i++) {
						mTemp.add((SoapObject) result.getProperty(i));
					}
					// The filter applies the type chosen before the search; "全部" and "传感器类型" both
					// show every row.
					if (mTypeName.getText().toString().equals("全部") || mTypeName.getText().toString().equals("传感器类型")) {
						for (SoapObject obj : mTemp) {
							mDatas.add(obj);
						}
					} else {
						for (SoapObject obj : mTemp) {
							if (obj.getPropertyAsString("sensorName")
									.equals(mTypeName.getText().toString())) {
								mDatas.add(obj);
							}
						}
					}
					// Sensor names are appended to the type list only on first sight, so the
					// dialog keeps one entry per name across pages and searches.
					for (SoapObject obj : mTemp) {
						if (mTypeList.indexOf(obj.getPropertyAsString("sensorName")) == -1) {
							mTypeList.add(obj.getPropertyAsString("sensorName"));
						}
					}
					// Setting the adapter again makes the list redraw from the refilled mDatas.
					mHistoryList.setAdapter(mListAdapter);
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					// 获取设备传感器阈值
					if (mGetThresholdTask != null) {
						mGetThresholdTask.stop();
					}
					// Thresholds are fetched after every successful page; that task shows the
					// progress dialog again while it runs.
					mGetThresholdTask = new getThresholdTask();
					mGetThresholdTask.execute();
				} else if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(HistoryActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Renders one row of mDatas: number, sensor name with value and unit, organisation, time, and
	 * a coloured alarm state.
	 */
	private class mAdapter extends BaseAdapter {
		/**
		 * The holder is a field reassigned on every getView call; it only points at the row being
		 * bound.
		 */
		private viewHolder holder;

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse their tagged holder, so every field below is set on each call to
			// replace the old row's values.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.history_list_item, null, false);
				holder = new viewHolder();
				holder.num = (TextView) convertView
						.findViewById(R.id.history_item_num);
				holder.data = (TextView) convertView
						.findViewById(R.id.history_item_data);
				holder.org = (TextView) convertView
						.findViewById(R.id.history_item_org);
				holder.time = (TextView) convertView
						.findViewById(R.id.history_item_time);
				holder.state = (TextView) convertView
						.findViewById(R.id.history_item_state);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			// The row number is the 1-based position in the filtered list, not the server line.
			holder.num.setText((position + 1) + "");

			// The unit comes from the sensor name, checked in order: temperature ℃, kWh KW.H,
			// residual or leakage current mA, percentage %, otherwise A.
			String unit = "";
			if (mDatas.get(position).getPropertyAsString("sensorName").contains("温度")) {
				unit = "℃";
			} else if (mDatas.get(position).getPropertyAsString("sensorName").contains("电度数")) {
				unit = "KW.H";
			} else if (mDatas.get(position).getPropertyAsString("sensorName").contains("剩余电流")
					|| mDatas.get(position).getPropertyAsString("sensorName").contains("漏电流")) {
				unit = "mA";
			} else if (mDatas.get(position).getPropertyAsString("sensorName").contains("百分比")) {
				unit = "%";
			} else {
				unit = "A";
			}
			
			String data = mDatas.get(position).getProperty("data")
					.toString();

			// Current readings in mA are rounded to whole numbers, e.g. 15.6 gives "16"; all
			// others keep two decimals, e.g. 23.456 gives "23.46".
			if (mDatas.get(position).getPropertyAsString("sensorName").contains("剩余电流")
					|| mDatas.get(position).getPropertyAsString("sensorName").contains("漏电流")) {
				double d = Double.parseDouble(data);
				data = String.format("%.0f", d);
			} else {
				double d = Double.parseDouble(data);
				data = String.format("%.2f", d);
			}
			holder.data.setText(mDatas.get(position).getPropertyAsString(
					"sensorName")
					+ " " + data + unit);

			holder.org.setText(mDatas.get(position).getPropertyAsString(
					"orgName"));
			// Time is epoch seconds scaled to milliseconds, as in the chart click.
			long dataTimeMills = 1000L
					* Long.parseLong(mDatas.get(position).getPropertyAsString(
							"time"));
			holder.time.setText(mFormat.format(new Date(dataTimeMills)));
			String isAlarm = mDatas.get(position).getProperty("isAlarm")
					.toString();
			String alarmLevel = mDatas.get(position).getProperty("alarmLevel")
					.toString();
			// isAlarm "0" paints the number and state cells green as normal; "1" with alarmLevel
			// "0" is orange pre-alarm, and any other level is red alarm. Other isAlarm values
			// leave both cells unchanged.
			if (isAlarm.equals("0")) {
				holder.num.setBackgroundColor(Color.parseColor("#099000"));
				holder.state.setBackgroundColor(Color.parseColor("#099000"));
				holder.state.setText(getString(R.string.history_normal));
			} else if (isAlarm.equals("1")) {
				if (alarmLevel.equals("0")) {
					holder.num.setBackgroundColor(Color.parseColor("#e59202"));
					holder.state.setBackgroundColor(Color.parseColor("#e59202"));
					holder.state.setText(getString(R.string.history_pre));
				} else {
					holder.num.setBackgroundColor(Color.parseColor("#b80000"));
					holder.state.setBackgroundColor(Color.parseColor("#b80000"));
					holder.state.setText(getString(R.string.history_warning));
				}
			}

			return convertView;
		}

		private class viewHolder {
			private TextView num, data, org, time, state;
		}

	}

	// 获取传感器阈值
	private getThresholdTask mGetThresholdTask;

	/**
	 * Fetches the entity's sensor list and records each sensor's threshold in mThreshold as
	 * "value,name".
	 */
	private class getThresholdTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && (!mProgressDialog.isShowing())) {
				mProgressDialog.show();
			}
		}

		private void stop() {
			if (mGetThresholdTask != null) {
				mGetThresholdTask.cancel(true);
				mGetThresholdTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUGetSensorListOfEntity");
			request.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("entityId", getIntent().getStringExtra("entityId"));
			SoapSerializationEnvelope ssEnvelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			ssEnvelope.dotNet = true;
			ssEnvelope.bodyOut = request;
			ssEnvelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE(
					"http://udc.service.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject result = null;
			try {
				ht.call(null, ssEnvelope);
				result = (SoapObject) ssEnvelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mGetThresholdTask = null;
			if (result != null
					&& 200 == Integer
							.parseInt(result.getPropertyAsString("code"))) {
				// A response with only one property is taken to carry no sensor list and is
				// skipped.
				if (result.getPropertyCount() != 1) {
					List<SoapObject> datas = new ArrayList<SoapObject>();
					for (int i = 0; i < ((SoapObject) result
							.getProperty("cuNodeList")).getPropertyCount(); i++) {
						// Child nodes that are null or whose text has no "num" are skipped, so
						// only sensor entries are read.
						if (((SoapObject) result
								.getProperty("cuNodeList")).getProperty(i) == null
								|| !((SoapObject) result
										.getProperty("cuNodeList"))
										.getProperty(i).toString()
										.contains("num")) {
							continue;
						}
						datas.add((SoapObject) ((SoapObject) result
								.getProperty("cuNodeList")).getProperty(i));
						SoapPrimitive sp = (SoapPrimitive) ((SoapObject) ((SoapObject) result
								.getProperty("cuNodeList"))
								.getProperty(i))
								.getProperty("thresholdValue");
						String name = ((SoapObject) ((SoapObject) result
								.getProperty("cuNodeList"))
								.getProperty(i))
								.getProperty("name").toString();
						// Parsing to Float normalises the text, e.g. "80" becomes "80.0" in the
						// stored entry.
						Float threshold = Float.parseFloat(sp.toString());
						// Entries are appended on every run; the chart click uses the first one
						// whose text contains the sensor name.
						mThreshold.add(threshold+","+name);
					}
				}
			} else {
				Toast.makeText(HistoryActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}
			// This is the last task in the search chain, so it always closes the dialog.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Lists mTypeList in the type dialog; the position it reports indexes mTypeList directly in
	 * the item click handler.
	 */
	private class typeAdapter extends BaseAdapter {

		viewHolder holder;

		@Override
		public int getCount() {
			return mTypeList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTypeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.type_list_item, null, false);
				holder = new viewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.type_name);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			holder.name.setText(mTypeList.get(position));
			return convertView;
		}

		private class viewHolder {
			private TextView name;
		}

	}
}
