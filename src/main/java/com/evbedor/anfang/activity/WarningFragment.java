/*
 * Shows the most recent alarms as a pull-to-refresh list that can be filtered by sensor type. A
 * refresh starts on resume, when the fragment is unhidden, or on pull-down. With automatic login
 * it runs loginTask first, then getWarningInfoTask, which fetches recent alarms into mList and
 * starts getListStateTask to fetch each device's data status. That last task rebuilds the
 * WarningInfo table from both responses and reloads list from the DAO, and myAdapter renders list.
 * The three tasks share mProgressDialog: whichever starts first shows it, it is dismissed when the
 * chain ends or fails, and cancelling it stops all three.
 */
package com.evbedor.anfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daoshun.lib.listview.PullToRefreshBase;
import com.daoshun.lib.listview.PullToRefreshBase.Mode;
import com.daoshun.lib.listview.PullToRefreshBase.OnRefreshListener2;
import com.daoshun.lib.listview.PullToRefreshListView;
import com.google.gson.Gson;
import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.data.WarningInfo;
import com.evbedor.anfang.db.dao.WarningInfoDao;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.TitleBar;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 报警页面
 * 
 */
public class WarningFragment extends BaseFragment {
	// 容器
	private PullToRefreshListView mListView;
	// 进度条
	private ProgressDialog mProgressDialog;
	// 集合
	private List<SoapObject> mList = new ArrayList<SoapObject>();
	// 状态集合
	private List<SoapObject> mStateList = new ArrayList<SoapObject>();

	/**
	 * The adapter reads list, not mList, and list is only filled from warningInfoDao, so rows
	 * appear only after the local table has been written or queried.
	 */
	private myAdapter mAdapter = new myAdapter();
	// 布局
	private TitleBar mTitle;
	// 主Activity
	private MenuActivity mMainActivity;
	// 异步任务
	private getWarningInfoTask mWarningInfoTask;
	/**
	 * Each task field holds the running task or null; a task nulls its own field in onPostExecute
	 * and in stop(), and callers check the field before stopping it.
	 */
	private getListStateTask mListStateTask;
	private loginTask mLoginTask;
	/**
	 * Assigned in onInitView; it stays null if the DAO constructor throws SQLException.
	 */
	private WarningInfoDao warningInfoDao;
	// 类型
	private String mType;
	/**
	 * The rows currently displayed, in the order the DAO returns them; cleared and refilled on
	 * every filter choice and after every status refresh.
	 */
	private List<WarningInfo> list = new ArrayList<WarningInfo>();
	private LinearLayout mTypeBtn;
	/**
	 * Its text is the current type filter, read back whenever the list is reloaded from the table.
	 */
	private TextView mTypeName;

	// 加载fragment
	@Override
	public void onAttach(Activity activity) {
		// The cast runs before super, so the fragment must be hosted by MenuActivity; any other
		// host fails here with ClassCastException.
		mMainActivity = (MenuActivity) getActivity();
		super.onAttach(activity);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only becoming visible triggers a refresh; hiding the fragment does nothing.
		if (!hidden) {
			// With automatic login, any running login is cancelled and a new one starts; its
			// success path saves the response through saveUserInfo before starting the alarm
			// fetch, so the fetch reads the new session id.
			if (AnFangApplication.mUserInfo.getAuto()) {
				if (mLoginTask != null) {
					mLoginTask.stop();
				}
				mLoginTask = new loginTask();
				mLoginTask.execute();
			} else {
				mWarningInfoTask = new getWarningInfoTask();
				mWarningInfoTask.execute();
			}
		}
	}

	/**
	 * Same refresh path as onHiddenChanged and pull-down, so returning to the screen always
	 * reloads from the server.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AnFangApplication.mUserInfo.getAuto()) {
			if (mLoginTask != null) {
				mLoginTask.stop();
			}
			mLoginTask = new loginTask();
			mLoginTask.execute();
		} else {
			mWarningInfoTask = new getWarningInfoTask();
			mWarningInfoTask.execute();
		}
	}

	@Override
	public View onInitView(LayoutInflater inflater, ViewGroup container) {
		// 加载View
		View view = inflater.inflate(R.layout.warning_layout, container, false);

		// findViews must run before initViews, which dereferences every view it assigns.
		findViews(view);

		initViews();

		// The listeners set in initViews reach warningInfoDao only later, from clicks or task
		// completions, so creating it after them still precedes its first use.
		try {
			warningInfoDao = new WarningInfoDao(
					AnFangApplication.mDatabaseAnFang);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return view;
	}

	private void findViews(View view) {
		// 标题
		mTitle = (TitleBar) view.findViewById(R.id.title);
		// 列表
		mListView = (PullToRefreshListView) view.findViewById(R.id.listview);
		// 类型按钮
		mTypeBtn = (LinearLayout) view.findViewById(R.id.type_btn);
		// 类型显示
		mTypeName = (TextView) view.findViewById(R.id.type_name);
	}

	private void initViews() {

		// 设置标题并显示更多按钮
		mTitle.setTitle("最近报警");
		mTitle.setMore();

		// 菊花文字
		mProgressDialog = new ProgressDialog(mMainActivity);
		// Touching outside does not close it; only cancelling or the tasks themselves close it.
		mProgressDialog.setMessage(getString(R.string.loading_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		// A cancel stops every stage of the chain, so the follow-up status request is abandoned
		// too, not only the one running.
		mProgressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mListStateTask != null) {
					mListStateTask.stop();
				}

				if (mWarningInfoTask != null) {
					mWarningInfoTask.stop();
				}

				if (mLoginTask != null) {
					mLoginTask.stop();
				}
			}
		});

		// Set before the refresh listener; the adapter is already bound when the first task
		// completes.
		mListView.setAdapter(mAdapter);

		// 开启下拉刷新功能
		mListView.setMode(Mode.PULL_FROM_START);

		// Pull-down repeats the same login-or-fetch choice as onResume.
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				if (AnFangApplication.mUserInfo.getAuto()) {
					if (mLoginTask != null) {
						mLoginTask.stop();
					}
					mLoginTask = new loginTask();
					mLoginTask.execute();
				} else {
					mWarningInfoTask = new getWarningInfoTask();
					mWarningInfoTask.execute();
				}
			}

			// Left empty; only pulling from the start is enabled above.
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});
		// Opens the detail screen for the tapped alarm.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 跳转至告警的单独页面
				Intent mIntent = new Intent(getActivity(),
						AlarmDetailActivity.class);
				// List positions are offset by one from list indices, so position 1 maps to list
				// entry 0. Every extra comes from that same WarningInfo row, plus the
				// footer_warning label as from.
				mIntent.putExtra("nodeId", list.get(position - 1).getNodeId());
				mIntent.putExtra("sensorNo", list.get(position - 1).getNum());
				mIntent.putExtra("time", list.get(position - 1).getTime());
				mIntent.putExtra("orgName", list.get(position - 1).getOrgname());
				mIntent.putExtra("entityName", list.get(position - 1)
						.getLocationName());
				mIntent.putExtra("level", list.get(position - 1).getLevel());
				mIntent.putExtra("data", list.get(position - 1).getData());
				mIntent.putExtra("from", getString(R.string.footer_warning));
				mIntent.putExtra("sensor", list.get(position - 1).getName());
				startActivity(mIntent);
			}
		});
		// Opens a top-aligned dialog with five type options.
		mTypeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled while the dialog is open so a second tap cannot open another; the
				// dismiss and cancel listeners below both re-enable it.
				mTypeBtn.setClickable(false);
				final Dialog dialog = new Dialog(mMainActivity,
						R.style.my_dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.type_dialog);
				dialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mTypeBtn.setClickable(true);
					}
				});
				dialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						mTypeBtn.setClickable(true);
					}
				});
				// The window is stretched to Settings.DISPLAY_WIDTH and pinned to the top of the
				// screen.
				WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				lp.width = Settings.DISPLAY_WIDTH;
				lp.gravity = Gravity.TOP;
				dialog.getWindow().setAttributes(lp);
				dialog.show();
				// Each option is looked up after show(); each sets mTypeName to its own text and
				// reloads list.
				final TextView mOne = (TextView) dialog
						.findViewById(R.id.type_one);
				final TextView mTwo = (TextView) dialog
						.findViewById(R.id.type_two);
				final TextView mThree = (TextView) dialog
						.findViewById(R.id.type_three);
				final TextView mFour = (TextView) dialog
						.findViewById(R.id.type_four);
				final TextView mFive = (TextView) dialog
						.findViewById(R.id.type_five);
				RelativeLayout dialogLayout = (RelativeLayout) dialog
						.findViewById(R.id.dialog_layout);
				// The five option handlers are identical except for which TextView's text they
				// copy.
				mOne.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						mTypeBtn.setClickable(true);
						mTypeName.setText(mOne.getText().toString());
						try {
							list.clear();
							// The label 全部 is replaced by 传感器类型 before querying; any other label,
							// for example 温度, is passed unchanged to getWarning.
							String mName = mTypeName.getText().toString();
							if (mName.equals("全部")) {
								mName = "传感器类型";
							}
							// Reads only the local table; changing the filter makes no network
							// request.
							list.addAll(warningInfoDao.getWarning(mName));
							mAdapter.notifyDataSetChanged();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});

				mTwo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						mTypeBtn.setClickable(true);
						mTypeName.setText(mTwo.getText().toString());
						try {
							list.clear();
							String mName = mTypeName.getText().toString();
							if (mName.equals("全部")) {
								mName = "传感器类型";
							}
							list.addAll(warningInfoDao.getWarning(mName));
							mAdapter.notifyDataSetChanged();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});

				mThree.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						mTypeBtn.setClickable(true);
						mTypeName.setText(mThree.getText().toString());
						try {
							list.clear();
							String mName = mTypeName.getText().toString();
							if (mName.equals("全部")) {
								mName = "传感器类型";
							}
							list.addAll(warningInfoDao.getWarning(mName));
							mAdapter.notifyDataSetChanged();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});

				mFour.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						mTypeBtn.setClickable(true);
						mTypeName.setText(mFour.getText().toString());
						try {
							list.clear();
							String mName = mTypeName.getText().toString();
							if (mName.equals("全部")) {
								mName = "传感器类型";
							}
							list.addAll(warningInfoDao.getWarning(mName));
							mAdapter.notifyDataSetChanged();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});

				mFive.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						mTypeBtn.setClickable(true);
						mTypeName.setText(mFive.getText().toString());
						try {
							list.clear();
							String mName = mTypeName.getText().toString();
							if (mName.equals("全部")) {
								mName = "传感器类型";
							}
							list.addAll(warningInfoDao.getWarning(mName));
							mAdapter.notifyDataSetChanged();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});

				// Tapping the dialog's root layout dismisses it, and the dismiss listener
				// re-enables the type button.
				dialogLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

			}
		});
	}

	/**
	 * 获取最近报警
	 * 
	 */
	private class getWarningInfoTask extends
			AsyncTask<Void, Void, SoapObject> {

		/**
		 * Shows the dialog only if an earlier stage of the chain has not already shown it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			// The UDCCUQueryRecentAlarms request carries only the session id stored at login.
			SoapObject soapObject = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUQueryRecentAlarms");

			soapObject.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// In ksoap2, dotNet selects .NET-style encoding and implicitTypes omits type
			// attributes on the serialized properties.
			envelope.dotNet = true;
			envelope.bodyOut = soapObject;
			envelope.implicitTypes = true;

			HttpTransportSE httpTransportSE = new HttpTransportSE(
					"http://alarm-service.example:4533/operator/?wsdl");
			httpTransportSE.debug = true;
			SoapObject getResult = null;
			try {
				// No SOAP action is sent; the operation is chosen by the body alone. Transport,
				// parse, cast or null errors all become a null result, which onPostExecute reports
				// as a network error.
				httpTransportSE.call(null, envelope);
				getResult = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				getResult = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				getResult = null;
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				getResult = null;
			}
			return getResult;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			// Ends the pull animation whatever the outcome.
			mListView.onRefreshComplete();
			mWarningInfoTask = null;
			if (result != null) {
				// Records are extracted only when CommonUtils.codeFlag accepts the response code;
				// otherwise the dialog is simply closed.
				if (CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						mMainActivity, false)) {

					mList.clear();
					// mList is rebuilt from scratch on every successful fetch.
					for (int i = 0; i < result.getPropertyCount(); i++) {
						// In ksoap2, nested records print as anyType{...}, so this keeps the alarm
						// records and skips scalar properties such as code.
						if (result.getPropertyAsString(i).contains("anyType")) {
							mList.add((SoapObject) result.getProperty(i));
						}
					}

					// The dialog stays open and is handed on to the status task, which reads mList
					// on its background thread.
					if (mListStateTask != null) {
						mListStateTask.stop();
					}
					mListStateTask = new getListStateTask();
					mListStateTask.execute();
				} else if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} else {
				// Failure path: the chain ends here, so the dialog is closed before the toast.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(mMainActivity, getString(R.string.net_error),
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Called only after a null check on mWarningInfoTask. After cancel(true), AsyncTask skips
		 * onPostExecute, so the field is cleared here instead.
		 */
		private void stop() {
			mWarningInfoTask.cancel(true);
			mWarningInfoTask = null;
		}
	}

	/**
	 * Renders list rows; item ids are simply their positions.
	 */
	private class myAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			viewHolder holder = null;
			// Rows are inflated once and then reused through the viewHolder in the view's tag.
			if (convertView == null) {
				holder = new viewHolder();
				convertView = LayoutInflater.from(mMainActivity).inflate(
						R.layout.warning_item, null, false);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.entityName = (TextView) convertView
						.findViewById(R.id.entity_name);
				holder.orgName = (TextView) convertView
						.findViewById(R.id.location_name);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			// The unit follows the sensor name, tested in order. For example, a name 剩余电流 with
			// data 12.6 prints as 剩余电流, a line break, then 13mA. Since 环境温度 contains 温度, it gets
			// ℃. Names matching nothing keep A.
			String mUnit = "A";
			if (list.get(position).getName().toString().contains("温度")) {
				mUnit = "℃";
			} else if (list.get(position).getName().toString()
					.contains("电度数")) {
				mUnit = "KW.H";
			} else if (list.get(position).getName().toString()
					.contains("剩余电流")
					|| list.get(position).getName().toString()
							.contains("漏电流")) {
				mUnit = "mA";
			} else {
				mUnit = "A";
			}
			holder.name.setText(list.get(position).getName()
					+ "\n"
					+ Math.round(Double.parseDouble(list.get(position)
							.getData())) + mUnit);

			holder.orgName.setText(list.get(position).getOrgname());
			holder.entityName.setText(list.get(position).getLocationName());

			if (list.get(position).getTime() != null
					&& list.get(position).getTime().length() > 0) {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// The stored time is in seconds and is multiplied by 1000 for Calendar; the result
				// is formatted in the device's time zone.
				long mLongTime = Long.parseLong(list.get(position).getTime()) * 1000;
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(mLongTime);
				holder.time.setText(format.format(calendar.getTime()));
			} else {
				holder.time.setText("");
			}

			// 警告的状态

			holder.state.setText(getString(R.string.information_state_warning));
			// 告警级别为0时为主动告警，否则为平台预警
			if (Integer.parseInt(list.get(position).getLevel()) == 0) {
				holder.state.setText("主动告警");
				holder.state.setTextColor(Color.parseColor("#b80000"));
			} else {
				holder.state.setText("平台预警");
				holder.state.setTextColor(Color.rgb(230, 163, 89));
			}

			return convertView;
		}

		/**
		 * Caches the row's TextViews so that getView skips findViewById on reuse.
		 */
		class viewHolder {
			TextView name; // 传感器的名称
			TextView entityName; // 终端名称
			TextView orgName; // 机构名称
			TextView state; // 状态
			TextView time;
		}
	}

	/**
	 * Second stage: fetches data status for the entities in mList and writes the merged rows to
	 * the local table.
	 */
	private class getListStateTask extends
			AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject soapObject = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUQueryEntityDataStatus");
			
			// Adds one entityIdList property per mList record, in mList order, so the response can
			// be paired with mList by position.
			SoapObject mEntityIdList = new SoapObject();
			for (int i = 0; i < mList.size(); i++) {
				mEntityIdList.addProperty("entityIdList", mList.get(i).getPropertyAsString("entityID"));
			}
			
			soapObject.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			soapObject.addProperty("param", mEntityIdList);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = soapObject;
			envelope.implicitTypes = true;

			HttpTransportSE httpTransportSE = new HttpTransportSE(
					"http://alarm-service.example:4533/operator/?wsdl");
			httpTransportSE.debug = true;
			SoapObject getResult = null;
			try {
				httpTransportSE.call(null, envelope);
				getResult = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				getResult = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				getResult = null;
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				getResult = null;
			}
			return getResult;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);

			// This is the last stage, so the dialog closes before the result is examined.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mListStateTask = null;
			if (result != null) {
				if (CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						mMainActivity, false)) {

					// The table is emptied first so it mirrors only the latest response; if the
					// delete throws, the error is logged and the inserts still run.
					try {
						warningInfoDao.delete(warningInfoDao.queryForAll());
					} catch (SQLException e1) {
						e1.printStackTrace();
					}

					mStateList.clear();
					list.clear();
					// Property i is paired with mList entry i-1 and mStateList entry i-1. This
					// relies on the status response having exactly one leading non-record
					// property, such as code, and returning records in request order.
					for (int i = 0; i < result.getPropertyCount(); i++) {
						if (result.getPropertyAsString(i).contains("anyType")) {
							mStateList.add((SoapObject) result.getProperty(i));

							try {
								Gson gson = new Gson();
								// Maps the sensor name to a type key: 电流 gives CableCurrent, 温度
								// gives CableTemperature, 剩余电流 gives ResidualCurrent, 环境温度 gives
								// EnvironmentTemperature, and any other name gives an empty
								// string.
								mType = "";

								String dataTypeString = ((SoapObject) (mList
										.get(i - 1).getPropertySafely("sensorRecentAlarmList")))
										.getProperty("name").toString();
								if ("电流".equals(dataTypeString)) {
									mType = "CableCurrent";
								} else if ("温度".equals(dataTypeString)) {
									mType = "CableTemperature";
								} else if ("剩余电流".equals(dataTypeString)) {
									mType = "ResidualCurrent";
								} else if ("环境温度".equals(dataTypeString)) {
									mType = "EnvironmentTemperature";
								} else {
									mType = "";
								}

								// Each row combines alarm fields from the record's
								// sensorRecentAlarmList with device fields from the record itself.
								WarningInfo mInfo = new WarningInfo();
								// 传感器名称
								mInfo.setName(((SoapObject) (mList
										.get(i - 1).getPropertySafely("sensorRecentAlarmList")))
										.getPropertyAsString("name"));
								// 传感器编号
								mInfo.setNum(((SoapObject) (mList
										.get(i - 1).getPropertySafely("sensorRecentAlarmList")))
										.getPropertyAsString("num"));
								// 传感器数据
								mInfo.setData(((SoapObject) (mList
										.get(i - 1).getPropertySafely("sensorRecentAlarmList")))
										.getPropertyAsString("data"));
								// 设备名称
								mInfo.setLocationName(mList
										.get(i - 1).getPropertyAsString("entityName"));
								// 设备编号
								mInfo.setNodeId(mList.get(i - 1)
										.getPropertyAsString("nodeId"));
								// 设备ID
								mInfo.setEntityID(mList.get(i - 1)
										.getPropertyAsString("entityID"));
								// 告警时间
								mInfo.setTime(((SoapObject) (mList
										.get(i - 1).getPropertySafely("sensorRecentAlarmList")))
										.getPropertyAsString("time"));
								// 机构名称
								mInfo.setOrgname(mList.get(i - 1)
										.getPropertyAsString("orgName"));
								// 传感器类型
								mInfo.setType(mType);
								// 告警级别
								mInfo.setLevel(((SoapObject) (mList
										.get(i - 1).getPropertySafely("sensorRecentAlarmList")))
										.getPropertyAsString("level"));

								// 设备的状态，在线状态，离线状态，告警状态
								long nowTime = System.currentTimeMillis() / 1000;
								// A missing lastDataTime, or any exception while reading it,
								// becomes "0", which counts as offline below.
								String lastDataTime = null;
								try {
									lastDataTime = mStateList.get(i - 1)
											.getPropertyAsString("lastDataTime");
								} catch (Exception e) {
									lastDataTime = null ;
								}
								// 没有最后数据时间时按0处理
								if (lastDataTime == null) {
									lastDataTime = "0";
								} else if (lastDataTime.length() == 0
										|| lastDataTime.equals("")) {
									lastDataTime = "0";
								}
								// 超过一天没有数据视为离线
								if (!"0".equals(lastDataTime)
										&& !(nowTime
												- Float.parseFloat(lastDataTime) > (24 * 60 * 60))) {
								
										// Reached only when lastDataTime is nonzero and at most
										// 86400 seconds old. For example, with nowTime 200000 and
										// lastDataTime 150000 the gap is 50000, so the device
										// counts as online. A sensorAlarmStatusVect that is not
										// null, "" or "null" then marks alarm state "2".
										if (mStateList.get(i - 1)
												.getPropertySafelyAsString(
														"sensorAlarmStatusVect") != null
												&& !mStateList.get(i - 1)
														.getPropertySafelyAsString(
																"sensorAlarmStatusVect")
														.equals("")
												&& !mStateList.get(i - 1)
														.getPropertySafelyAsString(
																"sensorAlarmStatusVect")
														.equals("null")) {
											mInfo.setState("2");

											// 告警的通道信息按照逗号分割拼接成字符串
											String alarmChannel = "";
											// Joins the channel values of status properties whose
											// text contains channel, so channels 3 and 5 give
											// "3,5". The loop stops before the last property.
											for (int j = 0; j < mStateList.get(
													i - 1).getPropertyCount() - 1; j++) {
												if (mStateList
														.get(i - 1)
														.getPropertyAsString(j)
														.contains("channel")) {
													if (alarmChannel.length() == 0) {
														alarmChannel = ((SoapObject) mStateList
																.get(i - 1)
																.getProperty(j))
																.getPropertyAsString("channel");
													} else {
														alarmChannel += ","
																+ ((SoapObject) mStateList
																		.get(i - 1)
																		.getProperty(
																				j))
																		.getPropertyAsString("channel");
													}
												}
											}
											mInfo.setChannel(alarmChannel);
										} else {
											// Online without alarms: state "1", and "-1" means no
											// channel.
											mInfo.setState("1");
											mInfo.setChannel("-1");
										}
								} else {
									// Offline or never reported: state "0", with no channel.
									mInfo.setState("0");
									mInfo.setChannel("-1");
								}

								// An SQLException skips only this record; the loop continues with
								// the next property.
								warningInfoDao.insertMessage(mInfo);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}

						// The reload happens once, after the last property, and uses mTypeName's
						// text as it stands. A response with no properties leaves list empty.
						if (i == (result.getPropertyCount()) - 1) {
							try {
								list.addAll(warningInfoDao.getWarning(mTypeName
										.getText().toString()));
								mAdapter.notifyDataSetChanged();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				// The dialog was already dismissed above, so only the toast remains on failure.
				Toast.makeText(mMainActivity, getString(R.string.net_error),
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Called only after a null check on mListStateTask; the field is cleared here because
		 * onPostExecute does not run after cancel.
		 */
		private void stop() {
			mListStateTask.cancel(true);
			mListStateTask = null;
		}

	}

	/**
	 * 登录数据接口
	 * 
	 */
	private class loginTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			// Credentials come from mUserInfo and are wrapped in a nested param object for
			// UDCUSERLogin.
			SoapObject param = new SoapObject();
			param.addProperty("userName",
					AnFangApplication.mUserInfo.getLoginUserName());
			param.addProperty("password",
					AnFangApplication.mUserInfo.getLoginPassWord());
			SoapObject soapObject = new SoapObject(
					"http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
			soapObject.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = soapObject;
			envelope.implicitTypes = true;
			// Login uses the public service path, while the other two tasks use the operator path.
			HttpTransportSE httpTransportSE = new HttpTransportSE(
					"http://alarm-service.example:4533/public/?wsdl");
			SoapObject getResult = null;
			try {
				httpTransportSE.call(null, envelope);
				getResult = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				getResult = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				getResult = null;
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				getResult = null;
			}
			return getResult;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			// Cleared first, so a later refresh sees no running login.
			mLoginTask = null;
			// Success means code 200 exactly, checked directly rather than through codeFlag. Any
			// other code, or a null result, closes the dialog and shows net_error.
			if (result != null
					&& 200 == Integer.parseInt(result
							.getPropertyAsString("code"))) {
				// Saved before the fetch starts, because getWarningInfoTask reads the session id
				// from mUserInfo.
				AnFangApplication.mUserInfo.saveUserInfo(result);
				// Any fetch still running is cancelled and replaced, so only one fetch feeds the
				// status stage.
				if (mWarningInfoTask != null) {
					mWarningInfoTask.stop();
				}
				mWarningInfoTask = new getWarningInfoTask();
				mWarningInfoTask.execute();
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(mMainActivity, getString(R.string.net_error),
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Checks the field itself, so calling it when no login is running does nothing.
		 */
		private void stop() {
			if (mLoginTask != null) {
				mLoginTask.cancel(true);
				mLoginTask = null;
			}
		}
	}

}
