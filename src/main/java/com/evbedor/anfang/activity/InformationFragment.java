/*
 * Shows the user's monitored organizations as a list, with an overall alarm, normal or offline
 * banner above it, and refreshes everything each time the fragment resumes or becomes visible
 * again. The refresh is a chain of three SOAP tasks. If the stored user has the auto flag,
 * loginTask signs in again and then starts getListInfoTask; otherwise getListInfoTask starts
 * directly. On success getListInfoTask rebuilds mList and starts getListInfoStateTask, which
 * rebuilds mStateList, the application-wide warning lists, the alarm count and the banner.
 * myAdapter draws row N from mList[N] together with mStateList[N]. All three tasks share one
 * progress dialog and use their own fields to cancel and replace earlier runs.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.TitleBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 消息
 **/
public class InformationFragment extends BaseFragment {
	private TitleBar mTitle;
	private ListView mListView;
	/**
	 * Holds the compound organization nodes from the list call. It sets the adapter's row count,
	 * supplies the name and id on row click, and provides the ids sent in the status query.
	 */
	private List<SoapObject> mList = new ArrayList<SoapObject>();
	/**
	 * Read by position alongside mList: getView takes row N's status from index N here.
	 */
	private List<SoapObject> mStateList = new ArrayList<SoapObject>();// 本地防区状态列表
	private myAdapter mAdapter = new myAdapter();
	private TextView mState;// 状态
	private TextView mWarningCount;// 报警次数
	private ImageView mStateImg;
	private ImageView mStateImgStroke;
	private LinearLayout mWarningLayout;
	/**
	 * Reset to 0 on each successful status refresh, then raised by every zone's nonzero
	 * alarmCount.
	 */
	private int mCount;// 报警次数
	private MenuActivity mMainActivity;
	private ProgressDialog mProgressDialog;
	private getListInfoTask mListInfoTask;// 获取主机信息
	private getListInfoStateTask mListInfoStateTask;//获取主机状态
	private loginTask mLoginTask;
	/**
	 * Set to true at the start of each status refresh and cleared as soon as any zone reported
	 * data within the last 3600 seconds.
	 */
	private boolean mOffline;//防区是否离线
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must be a MenuActivity, or this cast throws during attach.
		mMainActivity = (MenuActivity) getActivity();
		super.onAttach(activity);
	}
	
	@Override
	public View onInitView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.information_layout, container, false);
		
		findViews(view);
		initViews();
		return view;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (AnFangApplication.mUserInfo.getAuto()) {
				if (mLoginTask != null) {
					mLoginTask.stop();
				}
				mLoginTask = new loginTask();
				mLoginTask.execute();
			} else {
				if (mListInfoTask != null) {
					mListInfoTask.stop();
				}
				mListInfoTask = new getListInfoTask();
				mListInfoTask.execute();
			}
		}
	}
	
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
			if (mListInfoTask != null) {
				mListInfoTask.stop();
			}
			mListInfoTask = new getListInfoTask();
			mListInfoTask.execute();
		}
	}
	
	private void findViews(View view) {
		mTitle = (TitleBar) view.findViewById(R.id.title);
		mState = (TextView) view.findViewById(R.id.state);
		mWarningCount = (TextView) view.findViewById(R.id.warningcount_tv);
		mStateImg = (ImageView) view.findViewById(R.id.state_img);
		mStateImgStroke = (ImageView) view.findViewById(R.id.state_img_stroke);
		mListView = (ListView) view.findViewById(R.id.listview);
		mWarningLayout = (LinearLayout) view.findViewById(R.id.warning_layout);
	}
	
	private void initViews() {
		mTitle.setTitle(R.string.information_title);
		mTitle.setMore();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row's name and id are passed to InformationListActivity as the
				// "name" and "id" extras.
				String name = mList.get(position).getPropertyAsString("name");
				String orgId = mList.get(position).getPropertyAsString("id");
				
				Intent intent = new Intent(mMainActivity, InformationListActivity.class);
				intent.putExtra("name", name);
				intent.putExtra("id", orgId);
				startActivity(intent);
			}
		});
		
		// One dialog serves all three tasks. Cancelling it, for example with back, stops whichever
		// of them is still referenced.
		mProgressDialog = new ProgressDialog(mMainActivity);
		mProgressDialog.setMessage(getString(R.string.loading_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListInfoTask != null) {
					mListInfoTask.stop();
				}
				if (mListInfoStateTask != null) {
					mListInfoStateTask.stop();
				}
				if (mLoginTask != null) {
					mLoginTask.stop();
				}
			}
		});
	}
	
	/**
	 * Signs in again with the stored credentials and saves the reply through saveUserInfo. Only
	 * after that does it start the list task, so the list request reads the session id afterwards.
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
		 * Acts on the mLoginTask field rather than on this instance specifically, then clears the
		 * field so the later stop calls do nothing.
		 */
		private void stop() {
			if (mLoginTask != null) {
				mLoginTask.cancel(true);
				mLoginTask = null;
			}
		}
		
		@Override
		protected SoapObject doInBackground(Void... params) {
			
			SoapObject param = new SoapObject();
			param.addProperty("userName", AnFangApplication.mUserInfo.getLoginUserName());
			param.addProperty("password", AnFangApplication.mUserInfo.getLoginPassWord());
			SoapObject request = new SoapObject("http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/public/?wsdl");
			SoapObject result = null;
			try {
				// An IO or parse failure, or a body that is not a SoapObject, leaves result null,
				// which onPostExecute reports as a network error.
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
			
			// 判断是否返回出错或错误
			if (result != null && 200 == Integer.parseInt(result.getPropertyAsString("code"))) {
				AnFangApplication.mUserInfo.saveUserInfo(result);
				
				mListInfoTask = new getListInfoTask();
				mListInfoTask.execute();
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(mMainActivity, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class getListInfoTask extends AsyncTask<Void, Void, SoapObject> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
		
		private void stop() {
			if (mListInfoTask != null) {
				mListInfoTask.cancel(true);
				mListInfoTask = null;
			}
		}
		
		@Override
		protected SoapObject doInBackground(Void... params) {
			
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUGetorganizationList");
			SoapObject param = new SoapObject();
			param.addProperty("id", "1");
			param.addProperty("recursion", "0");
			param.addProperty("rightMaskType", "1");// 允许操作
			param.addProperty("rightMask", "1");// 允许操作
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/operator/?wsdl");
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
			// The field is cleared so a later stop() cannot cancel a task that has already
			// finished.
			mListInfoTask = null;
			// 判断是否返回出错或错误
			if (result != null) {
				int code = Integer.parseInt(result.getPropertyAsString("code"));
				// When codeFlag returns false, this branch only dismisses the dialog, and any
				// message is left to CommonUtils.
				boolean codeFlag = CommonUtils.codeFlag(code, mMainActivity, false);
				if (codeFlag) {
					mList.clear();
					for (int i = 0; i < result.getPropertyCount(); i++) {
						if (result.getPropertyAsString(i).contains("anyType")) {// 只取复合节点
							mList.add((SoapObject) result.getProperty(i));
						}
					}
					mAdapter.notifyDataSetChanged();
					if (mListInfoStateTask != null) {
						mListInfoStateTask.stop();
					}
					// The status query starts only after mList is rebuilt, because it reads the
					// organization ids from mList.
					mListInfoStateTask = new getListInfoStateTask();
					mListInfoStateTask.execute();
				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(mMainActivity, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// 获取状态信息
	private class getListInfoStateTask extends AsyncTask<Void, Void, SoapObject> {
		
		private void stop() {
			if (mListInfoStateTask != null) {
				mListInfoStateTask.cancel(true);
				mListInfoStateTask = null;
			}
		}
		
		@Override
		protected SoapObject doInBackground(Void... params) {
			
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUQueryOrgDataStatus");
			SoapObject param = new SoapObject();
			// 循环 id
			for (int i = 0; i < mList.size(); i++) {
				String orgIdList = mList.get(i).getPropertyAsString("id");
				param.addProperty("orgIdList", orgIdList);
				param.addProperty("recursion", "1");//是否递归
			}
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			// new marshal
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			// new http
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/operator/?wsdl");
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
			// This task ends the chain, so the dialog is dismissed whether the call succeeded or
			// failed.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mListInfoStateTask = null;
			if (result != null) {
				int code = Integer.parseInt(result.getPropertyAsString("code"));
				boolean codeFlag = CommonUtils.codeFlag(code, mMainActivity, false);
				if (codeFlag) {
					mCount = 0;
					
					mOffline = true;
					
					mStateList.clear();
					// The application-wide warning lists are emptied and refilled from this
					// response on every successful refresh.
					AnFangApplication.mWarningList.clear();
					AnFangApplication.mWarningStateList.clear();
					for (int i = 0; i < result.getPropertyCount(); i++) {
						if (result.getPropertyAsString(i).contains("anyType")) {// 只取复合节点
							mStateList.add((SoapObject) result.getProperty(i));
							
							// lastDataTime is compared in seconds. For example, with currentTime
							// 1000000, a value of "996500" gives a difference of 3500, which is at
							// most 3600, so the zone counts as online.
							long currentTime = System.currentTimeMillis() / 1000;
							
							String dataTime = null;
							try {
								dataTime = ((SoapObject) result.getProperty(i)).getPropertyAsString("lastDataTime");
							} catch (Exception e) {
								dataTime = null;
							}
							
							// A missing or empty lastDataTime becomes "0", meaning it never
							// reported, and such a zone can never clear mOffline.
							if (dataTime == null) {
								dataTime = "0";
							} else if (dataTime.length() == 0 || dataTime.equals("")) {
								dataTime = "0";
							}
							
							if (!("0".equals(dataTime))) {
								
								float dataFloat = Float.parseFloat(dataTime);
								
								if ((currentTime - dataFloat) <= 3600) {
									mOffline = false;//有一个防区在线即在线
								}
								
							}
							
							// Zones whose alarmCount is exactly "0" add nothing to the warning
							// lists or the count.
							if (((SoapObject) result.getProperty(i)).getPropertyAsString("alarmCount").equals("0")) {
							} else {
								// 报警主机列表
								AnFangApplication.mWarningList.add(mList.get(i - 1));
								// 报警防区列表
								AnFangApplication.mWarningStateList.add((SoapObject) result.getProperty(i));
								
								// Counts add up across zones. Zones with "2" and "3" give mCount
								// 5, which the banner shows as "5 个".
								mCount += Integer.parseInt(((SoapObject) result.getProperty(i)).getPropertyAsString("alarmCount"));
							}
						}
					}
					// The banner turns red with the count when any zone has alarms, and green
					// otherwise.
					if (mCount != 0) {// 报警
						mState.setText(getString(R.string.information_state_warning));
						mWarningCount.setVisibility(View.VISIBLE);
						mWarningCount.setText(mCount + " 个");
						mStateImg.setBackgroundResource(R.drawable.solid_red);
						mStateImgStroke.setBackgroundResource(R.drawable.stroke_red);
						mWarningLayout.setBackgroundResource(R.drawable.bg_red);
					} else {// 正常
						mState.setText(getString(R.string.information_state_normal));
						mWarningCount.setVisibility(View.GONE);
						mStateImg.setBackgroundResource(R.drawable.solid_green);
						mStateImgStroke.setBackgroundResource(R.drawable.stroke_green);
						mWarningLayout.setBackgroundResource(R.drawable.bg_green);
					}
					
					// The offline state replaces the text and colors set above but keeps the count
					// visibility set above, so an offline banner can still show an alarm count.
					if(mOffline) {
						mState.setText(getString(R.string.information_state_offline));
						mStateImg.setBackgroundResource(R.drawable.solid_gray);
						mStateImgStroke.setBackgroundResource(R.drawable.stroke_gray);
						mWarningLayout.setBackgroundResource(R.drawable.bg_gray);
					}
					
					// The adapter is attached only here, so rows first appear after a successful
					// status refresh, not after the list call.
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(mMainActivity, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Binds one row per mList entry, choosing its status text, icon and color from the mStateList
	 * entry at the same position.
	 */
	private class myAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			viewHolder holder;
			// A new row view is inflated only when there is none to reuse, and its child views are
			// cached in the tag for later binds.
			if (convertView == null) {
				holder = new viewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_item_big, null, false);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.state = (TextView) convertView.findViewById(R.id.list_state_detail);
				holder.img = (ImageView) convertView.findViewById(R.id.list_state_img);
				holder.btn = (ImageView) convertView.findViewById(R.id.list_btn);
				holder.ll = (LinearLayout) convertView.findViewById(R.id.list_state_layout);
				holder.date = (TextView) convertView.findViewById(R.id.list_date);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			// Visibility and text are reset on every bind, because a reused view may still show
			// the date from an alarmed row.
			holder.btn.setVisibility(View.VISIBLE);
			holder.ll.setVisibility(View.VISIBLE);
			holder.date.setVisibility(View.GONE);
			
			holder.state.setText(getString(R.string.information_state_normal));
			
			if (mList.get(position).getPropertyAsString("name") != null) {
				holder.name.setText(mList.get(position).getPropertyAsString("name"));
			}
			
			long currentTime = System.currentTimeMillis() / 1000;
			
			String dataTime = null;
			try {
				// The catch also covers a position that mStateList does not reach yet, so that row
				// falls through to the offline look.
				dataTime = mStateList.get(position).getPropertyAsString("lastDataTime");
			} catch (Exception e) {
				dataTime = null;
			}
			
			if (dataTime == null) {
				dataTime = "0";
			} else if (dataTime.length() == 0 || dataTime.equals("")) {
				dataTime = "0";
			}
			// A zone that never reported is drawn gray as offline, just like one that has been
			// silent too long.
			if ("0".equals(dataTime)) {

				holder.state.setText(getString(R.string.information_state_offline));
				holder.img.setImageResource(R.drawable.list_warning_gray);
				holder.ll.setBackgroundColor(Color.parseColor("#b3b3b3"));
			} else {
				float dataFloat = Float.parseFloat(dataTime);
				
				// Uses the same 3600-second limit as the banner. A row is red only when it is both
				// recent and has a nonzero alarmCount.
				if ((currentTime - dataFloat) > 3600) {
					
					holder.state.setText(getString(R.string.information_state_offline));
					holder.img.setImageResource(R.drawable.list_warning_gray);
					holder.ll.setBackgroundColor(Color.parseColor("#b3b3b3"));
				} else {
					if (mStateList.get(position).getPropertyAsString("alarmCount").equals("0")) {
						
						holder.state.setText(getString(R.string.information_state_normal));
						holder.img.setImageResource(R.drawable.list_warning_green);
						holder.ll.setBackgroundColor(Color.parseColor("#099000"));
					} else {
						
						holder.state.setText(getString(R.string.information_state_warning));
						holder.img.setImageResource(R.drawable.list_warning_red);
						holder.ll.setBackgroundColor(Color.parseColor("#b80000"));
						holder.date.setVisibility(View.VISIBLE);
						// 时间戳字符串
						String timeStamp = mStateList.get(position).getPropertyAsString("lastAlarmTime");
						// 转换为时间
						long time = Long.parseLong(timeStamp) * 1000;
						// The pattern is applied in the device's default time zone and locale.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = new Date(time);
						holder.date.setText(dateFormat.format(date));
					}
				}
			}
			
			return convertView;
		}
		
		class viewHolder {
			TextView name;
			TextView state;
			TextView date;
			ImageView img;
			ImageView btn;
			LinearLayout ll;
		}
	}
	
}
