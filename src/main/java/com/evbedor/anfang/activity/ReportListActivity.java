/*
 * Shows an organisation's child organisations and entities with an online or alarm status per row,
 * and sends a tapped row to its inspection reports or to a deeper copy of this same screen.
 * onResume may log in again first, then starts two separate SOAP chains: the org list followed by
 * org statuses, and the entity list followed by entity statuses. Each chain ends by posting
 * message 1 or 2 to mHandler, which rebuilds the displayed list only once both have reported. The
 * list, the search filter and the back result all share mList, mTempList and the status lists;
 * background work reads them and main-thread callbacks write them.
 */
package com.evbedor.anfang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The screen is driven by the extras it was started with: id is the organisation queried and also
 * picks layouts and navigation, name is the title, and a non-null type means the caller expects a
 * result on back.
 */
public class ReportListActivity extends BaseActivity {
	private TitleBar mTitle;
	private ProgressDialog mProgressDialog;
	private ListView mListView;
	private Button mBtnSearch;
	private EditText mEtSearch;
	private LinearLayout mInformation;
	private LinearLayout mHistoryLayout;
	private LinearLayout mReportLayout;
	private LinearLayout mWarningLayout;
	private TextView mReportTv;
	private ImageView mReportImg;


	/**
	 * Rows the adapter currently shows; after a search it holds only the matching subset, and item
	 * clicks index into it by position.
	 */
	private List<DataObject> mList = new ArrayList<DataObject>();
	/**
	 * Full unfiltered copy of the rows, used as the search source. The handler fills it after each
	 * load, the text watcher empties it when the search text is cleared, and the search button
	 * refills it from mList when it is empty.
	 */
	private List<DataObject> mTempList = new ArrayList<DataObject>();
	/**
	 * Organisations and their statuses in mStateList1 are paired only by index, so the i-th status
	 * goes with the i-th organisation; a missing status leaves that row's state null.
	 */
	private List<SoapObject> mOrgList = new ArrayList<SoapObject>();
	/**
	 * Entities pair with mStateList2 by index in the same way. The list tasks clear both lists in
	 * each pair, while the status tasks only append.
	 */
	private List<SoapObject> mEntityList = new ArrayList<SoapObject>();
	private List<SoapObject> mStateList1 = new ArrayList<SoapObject>();
	private List<SoapObject> mStateList2 = new ArrayList<SoapObject>();
	private myAdapter mAdapter = new myAdapter();
	private Handler mHandler;
	/**
	 * Completion flags for the org chain (message 1) and the entity chain (message 2); the merged
	 * list is rebuilt only when both are true.
	 */
	private boolean hasgetData1;// flag for Data1
	private boolean hasgetData2;// flag for Data2
	/**
	 * Row last tapped; getReportTask reads it on the background thread and again in onPostExecute
	 * to choose where to navigate.
	 */
	private DataObject mObject;
	/**
	 * Set once any organisation comes back; after that, pages other than "1" inflate list_item
	 * instead of list_item_small.
	 */
	private boolean isBig=false;
	
	private getReportTask mReportTask;
	private loginTask mLoginTask;
	private getListInfoStateTask mListInfoStateTask;
	private getListInfoTask mListInfoTask;
	private getListStateTask mListStateTask;
	private getListTask mListTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_list_layout);
		findViews();
		initViews();
		// Joins the two load chains. super.dispatchMessage runs first, then the switch records
		// which chain finished; cases 1 and 2 differ only in the flag they set. Example: if
		// message 2 arrives first, nothing is rebuilt yet; when message 1 follows, both flags are
		// true and the list is rebuilt.
		mHandler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				switch (msg.what) {
				case 1:
					hasgetData1 = true;
					if (hasgetData1 && hasgetData2) {
						// Organisations go first with type 1, then entities with type 2; the type
						// later picks the status branch in getView and the navigation in
						// getReportTask.
						mList.clear();
						for (int i = 0; i < mOrgList.size(); i++) {
							DataObject object = new DataObject();
							object.data = mOrgList.get(i);
							if (i < mStateList1.size()) {
								object.state = mStateList1.get(i);
							}
							object.type = 1;
							mList.add(object);
						}
						for (int i = 0; i < mEntityList.size(); i++) {
							DataObject object = new DataObject();
							object.data = mEntityList.get(i);
							if (i < mStateList2.size()) {
								object.state = mStateList2.get(i);
							}
							object.type = 2;
							mList.add(object);
						}
						mProgressDialog.dismiss();
						// The snapshot is refreshed so a later search filters the new data. A
						// non-empty search box is then applied again by simulating a button press,
						// which filters this snapshot into mList.
						mTempList.clear();
						for (DataObject object : mList) {
							mTempList.add(object);
						}
						mAdapter.notifyDataSetChanged();
						if (mEtSearch.getText().toString().length() != 0) {
							mBtnSearch.performClick();
						}

					}
					break;
				case 2:
					hasgetData2 = true;
					if (hasgetData1 && hasgetData2) {
						mList.clear();
						for (int i = 0; i < mOrgList.size(); i++) {
							DataObject object = new DataObject();
							object.data = mOrgList.get(i);
							if (i < mStateList1.size()) {
								object.state = mStateList1.get(i);
							}
							object.type = 1;
							mList.add(object);
						}
						for (int i = 0; i < mEntityList.size(); i++) {
							DataObject object = new DataObject();
							object.data = mEntityList.get(i);
							if (i < mStateList2.size()) {
								object.state = mStateList2.get(i);
							}
							object.type = 2;
							mList.add(object);
						}
						mProgressDialog.dismiss();
						mTempList.clear();
						for (DataObject object : mList) {
							mTempList.add(object);
						}
						mAdapter.notifyDataSetChanged();
						if (mEtSearch.getText().toString().length() != 0) {
							mBtnSearch.performClick();
						}

					}
					break;
				}
			}

		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		//如果是自动浏览，先做登录;如果是就最近的浏览，只做列表更新
		if(AnFangApplication.mUserInfo.getAuto()){
			if(mLoginTask!=null){
				mLoginTask.stop();
			}
			mLoginTask=new loginTask();
			mLoginTask.execute();
		}else{
			if(mListInfoTask!=null){
				mListInfoTask.stop();
			}
			// Both flags are cleared before the chains start, so the handler waits for two fresh
			// results. On the login path they are cleared in getListInfoStateTask.onPreExecute
			// instead.
			hasgetData1=hasgetData2=false;
			mListInfoTask=new getListInfoTask();
			mListInfoTask.execute();
			mListTask=new getListTask();
			mListTask.execute();
		
		}
	}

	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
		mListView = (ListView) findViewById(R.id.listview);
		mEtSearch = (EditText) findViewById(R.id.list_search_et);
		mBtnSearch = (Button) findViewById(R.id.list_search_btn);
		mListView.setAdapter(mAdapter);
		mInformation=(LinearLayout)findViewById(R.id.module_information);
		mHistoryLayout=(LinearLayout)findViewById(R.id.module_history);
		mReportLayout=(LinearLayout)findViewById(R.id.module_report);
		mWarningLayout=(LinearLayout)findViewById(R.id.module_warning);
		mReportTv=(TextView)findViewById(R.id.report_tv);
		mReportImg=(ImageView)findViewById(R.id.report_img);
	}

	private void initViews() {
		//模块切换
		mReportTv.setSelected(true);
		mReportImg.setSelected(true);
		mInformation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A missing id is treated as "1". On that page the information module opens
				// MenuActivity; otherwise it opens the information list for the same id and name.
				String id=getIntent().getStringExtra("id");
				if(id==null){
					id="1";
				}
				if(id.equals("1")){
					Intent intent=new Intent(ReportListActivity.this,MenuActivity.class);
					startActivity(intent);
				}else{
					Intent intent=new Intent(ReportListActivity.this,InformationListActivity.class);
					intent.putExtra("name", getIntent().getStringExtra("name"));
					intent.putExtra("id", getIntent().getStringExtra("id"));
					startActivity(intent);
				}
			}
		});
		mHistoryLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ReportListActivity.this,HistoryListActivity.class);
				// For page "1" a fixed history title replaces the passed name; other pages pass
				// their own name along with the id.
				if (getIntent().getStringExtra("id").equals("1")){
					intent.putExtra("name", "历史数据");
				}else{
				intent.putExtra("name", getIntent().getStringExtra("name"));
				}
				intent.putExtra("id", getIntent().getStringExtra("id"));
				startActivity(intent);
			}
		});
		mWarningLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ReportListActivity.this,MenuActivity.class);
				intent.putExtra("change", "warning");
				startActivity(intent);
			}
		});
		mTitle.setTitle(getIntent().getStringExtra("name"));
		mTitle.setMore();
		// Every task shares this dialog: each onPreExecute shows it if it is hidden. The handler
		// dismisses it after a full load, and login or report failures dismiss it too.
		mProgressDialog = new ProgressDialog(ReportListActivity.this);
		mProgressDialog
				.setMessage(getString(R.string.loading_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog cancels every running task. A cancelled AsyncTask skips
		// onPostExecute, so no handler message is sent and the list keeps what it showed before.
		mProgressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(mListTask!=null){
					mListTask.stop();
				}
				if(mListStateTask!=null){
					mListStateTask.stop();
				}
				if(mListInfoTask!=null){
					mListInfoTask.stop();
				}
				if(mListInfoStateTask!=null){
					mListInfoStateTask.stop();
				}
				if(mLoginTask!=null){
					mLoginTask.stop();
				}
				if(mReportTask!=null){
					mReportTask.stop();
				}
			}
		});
		mTitle.setBack(new OnClickListener() {

			public void onClick(View v) {
				// When a type extra is present, the title back button reports whether any row has
				// fresh data before finishing; the result intent names WarningListActivity and
				// carries the type back.
				if(getIntent().getStringExtra("type")!=null){
					Boolean state=false;
					// Seconds since the epoch; the check below treats lastDataTime in the same
					// unit.
					long time=System.currentTimeMillis()/1000;
					for(int i=0;i<mList.size();i++){
						
						String lastDataTime = null;
						try {
							lastDataTime = mList.get(i).state.getPropertyAsString("lastDataTime");
						} catch (Exception e) {
						}
						// A null state, a missing property and an empty value all become "0",
						// which means no data and never counts as fresh.
						if(lastDataTime==null){
							lastDataTime="0";
						}else{
							if(lastDataTime.length()==0 || lastDataTime.equals("")){
								lastDataTime="0";
							}
						}
						// A row is fresh when its data is at most 3600 seconds old. Example: now
						// 10000 and lastDataTime 7000 gives 3000, so state becomes true; 6000
						// gives 4000, which does not count. Only rows in mList are checked, so an
						// active search narrows the result.
						if(!"0".equals(lastDataTime)){
							if(time-Float.parseFloat(lastDataTime)<=60*60)
							state=true;
						}
					}
					Intent intent=new Intent(ReportListActivity.this,WarningListActivity.class);
					intent.putExtra("state", state);
					intent.putExtra("type", getIntent().getStringExtra("type"));
					setResult(RESULT_OK, intent);
				}
				finish();
			}

		});
		mListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes mList, the filtered list the adapter shows, so the tapped
				// row is the one on screen.
				mObject = mList.get(arg2);
				// Any earlier report query is cancelled first, so only the latest tap navigates.
				if(mReportTask!=null){
					mReportTask.stop();
				}
				mReportTask=new getReportTask();
				mReportTask.execute();
			}
		});
	
		mBtnSearch.setOnClickListener(new OnClickListener() {
			String content;

			public void onClick(View v) {
				// 搜索的功能处理
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden only when a view holds focus and has a window token.
				if (imm.isActive() && getCurrentFocus() != null) {
					if (getCurrentFocus().getWindowToken() != null) {
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				content = mEtSearch.getText().toString();
				if (content.length() == 0) {
					Toast.makeText(ReportListActivity.this, getString(R.string.search_null_message), Toast.LENGTH_SHORT).show();
				} else {
					// The first search after a reset copies the full list. Later searches keep
					// filtering that same snapshot, so going from "ab" back to "a" still finds
					// every match.
					if (mTempList.size() == 0) {
						for (DataObject object : mList) {
							mTempList.add(object);
						}
					}
					// Matching is a case-sensitive substring test on each row's name property.
					mList.clear();
					for (DataObject object : mTempList) {
						if (object.data.getPropertyAsString("name").contains(
								content)) {
							mList.add(object);
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		mEtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the box restores the full list and empties the snapshot. The size check
				// keeps this from wiping mList when no search was made.
				if (mEtSearch.getText().toString().length() == 0 && mTempList.size() != 0) {
					mList.clear();
					for (DataObject object : mTempList) {
						mList.add(object);
					}
					mTempList.clear();
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		
	}

	/**
	 * The back key repeats the title-bar back logic: callers that passed type get the freshness
	 * result, then the activity finishes and the event is consumed. Other keys go to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if(getIntent().getStringExtra("type")!=null){
				Boolean state=false;
				long time=System.currentTimeMillis()/1000;
				for(int i=0;i<mList.size();i++){
					
					String lastDataTime = null;
					try {
						lastDataTime = mList.get(i).state.getPropertyAsString("lastDataTime");
					} catch (Exception e) {
					}
					if(lastDataTime==null){
						lastDataTime="0";
					}else{
						if(lastDataTime.length()==0 || lastDataTime.equals("")){
							lastDataTime="0";
						}
					}
					if(!"0".equals(lastDataTime)){
						if(time-Float.parseFloat(lastDataTime)<=60*60)
						state=true;
					}
				}
				Intent intent=new Intent(ReportListActivity.this,WarningListActivity.class);
				intent.putExtra("state", state);
				intent.putExtra("type", getIntent().getStringExtra("type"));
				setResult(RESULT_OK, intent);
			}
			finish();
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads mList directly, so every change to mList must be followed by notifyDataSetChanged on
	 * the main thread.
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
			if (convertView == null) {
				holder = new viewHolder();
				// The layout is chosen only when a row view is first inflated. Page "1" always
				// uses list_item_big; other pages use list_item once isBig is set, and
				// list_item_small before that. Recycled views keep the layout they were built
				// with.
				if(getIntent().getStringExtra("id").equals("1")){
					convertView = getLayoutInflater().inflate(
							R.layout.list_item_big, null, false);
				}else{
				if(isBig){
					convertView = getLayoutInflater().inflate(
						R.layout.list_item, null, false);
				}else{
					convertView = getLayoutInflater().inflate(
							R.layout.list_item_small, null, false);
				}
				}
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.date=(TextView) convertView.findViewById(R.id.list_date);
				holder.img=(ImageView)convertView.findViewById(R.id.list_state_img);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			// A recycled row gets its name, default state text and hidden date reset here, before
			// the status branch overrides them.
			SoapObject object = mList.get(position).data;
			SoapObject objectState = mList.get(position).state;
			if (object.getPropertyAsString("name") != null)
				holder.name.setText(object.getPropertyAsString("name"));
			holder.state.setText(getString(R.string.information_state_normal));
			holder.date.setVisibility(View.GONE);
			//write state
			if(mList.get(position).type==1){
				// Organisation rows read lastDataTime with getPropertySafelyAsString, while entity
				// rows use getPropertyAsString inside the try; both turn a missing value or null
				// state into "0".
				long time=System.currentTimeMillis()/1000;
				String lastDataTime = null;
				try {
					lastDataTime = objectState.getPropertySafelyAsString("lastDataTime");
				} catch (Exception e) {
				}
				if(lastDataTime==null){
					lastDataTime="0";
				}else{
					if(lastDataTime.length()==0 || lastDataTime.equals("")){
						lastDataTime="0";
					}
				}
				// Offline when there has never been data or the last data is more than 3600
				// seconds old; otherwise the alarmCount string picks normal ("0") or warning.
				if(("0".equals(lastDataTime))||(time-Float.parseFloat(lastDataTime)>60*60)){
					holder.state.setText(getString(R.string.information_state_offline));
					holder.state.setTextColor(Color.parseColor("#b3b3b3"));
					holder.img.setImageResource(R.drawable.list_warning_gray);
				}else{
					if (objectState.getPropertyAsString("alarmCount").equals("0")) {
						holder.state.setText(getString(R.string.information_state_normal));
						holder.state.setTextColor(Color.parseColor("#099000"));
						holder.img.setImageResource(R.drawable.list_warning_green);
					} else {
						holder.state.setText(getString(R.string.information_state_warning));
						holder.state.setTextColor(Color.parseColor("#b80000"));
						holder.img.setImageResource(R.drawable.list_warning_red);
					
					
						holder.date.setVisibility(View.VISIBLE);
					// Only organisation rows in warning show a time. lastAlarmTime is in seconds
					// and is multiplied by 1000 for Date, so "1500" becomes 1500000 ms, then
					// formatted as year-month-day hours:minutes:seconds.
					String lastAlarmTime = objectState.getPropertyAsString("lastAlarmTime");
					long timeLong = Long.parseLong(lastAlarmTime) * 1000;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
					Date date = new Date(timeLong);  
					holder.date.setText(sdf.format(date));
					}
				}
			}else{
				// Entity rows use the same threshold and state styles but never show the alarm
				// time.
				long time=System.currentTimeMillis()/1000;
				String lastDataTime = null;
				try {
					lastDataTime = objectState.getPropertyAsString("lastDataTime");
				} catch (Exception e) {
				}
				if(lastDataTime==null){
					lastDataTime="0";
				}else{
					if(lastDataTime.length()==0 || lastDataTime.equals("")){
						lastDataTime="0";
					}
				}
				if(("0".equals(lastDataTime))||(time-Float.parseFloat(lastDataTime)>60*60)){
					holder.state.setText(getString(R.string.information_state_offline));
					holder.state.setTextColor(Color.parseColor("#b3b3b3"));
					holder.img.setImageResource(R.drawable.list_warning_gray);
				}else{
					if (objectState.getPropertyAsString("alarmCount").equals("0")) {
						holder.state.setText(getString(R.string.information_state_normal));
						holder.state.setTextColor(Color.parseColor("#099000"));
						holder.img.setImageResource(R.drawable.list_warning_green);
					} else {
						holder.state.setText(getString(R.string.information_state_warning));
						holder.state.setTextColor(Color.parseColor("#b80000"));
						holder.img.setImageResource(R.drawable.list_warning_red);
				}
				}
			}
			return convertView;
		}

		/**
		 * Cached child views of one row, stored as the row's tag so reuse skips findViewById.
		 */
		class viewHolder {
			TextView name;
			TextView state;
			ImageView img;
			TextView date;
		}

	}

	/**
	 * One list row: data is the organisation or entity record that name and id are read from,
	 * state is its status record or null, and type is 1 for an organisation or 2 for an entity.
	 */
	class DataObject {
		public SoapObject data;
		public SoapObject state;
		public int type;
	}

	

	/*「List」获取子项信息状态*/
	private class getListStateTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		/**
		 * Cancels whatever task the activity field holds, not necessarily this instance, and
		 * clears the field. onPostExecute clears the field too, so a finished task is never
		 * cancelled later.
		 */
		private void stop() {
			if(mListStateTask!=null){
				mListStateTask.cancel(true);
				mListStateTask=null;
			}
		}
		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUQueryEntityDataStatus");
			// 内部参数
			SoapObject insideParam = new SoapObject();
			// All entity ids go out as repeated entityIdList properties in one request; the
			// returned statuses are appended in the order the response lists them.
			for (int j = 0; j < mEntityList.size(); j++) {
				insideParam.addProperty("entityIdList", mEntityList.get(j)
						.getPropertyAsString("id"));
			}
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", insideParam);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject object;
			// Any network, XML, null or cast failure is printed and turned into a null result,
			// which onPostExecute treats as a failed load.
			try {
				ht.call(null, envelope);
				object = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				object = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				object = null;
			}catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				object = null;
			}
			return object;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListStateTask=null;
			// This chain always ends with message 2, even on a null or rejected reply, so entities
			// are still listed; with no state they show as offline.
			if (result != null) {
				if(CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						ReportListActivity.this, false)){
					for (int i = 0; i < result.getPropertyCount(); i++) {
						// Only nested objects pass the anyType check, because ksoap2 writes a
						// SoapObject's string form as anyType{...}; scalar fields such as code are
						// skipped before the cast.
						if (result.getPropertyAsString(i).contains("anyType")) {
							mStateList2.add((SoapObject) result.getProperty(i));
						}
					}
				}
			}
			mHandler.sendEmptyMessage(2);
		}

	}

	/*「List」获取子项信息*/
	private class getListTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
		private void stop() {
			if(mListTask!=null){
				mListTask.cancel(true);
				mListTask=null;
			}
		}
		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUGetEntityListOfOrg");
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			// The org id comes from this page's id extra, so a drilled-down copy of this activity
			// lists the entities of the tapped organisation.
			request.addProperty("orgId",getIntent().getStringExtra("id"));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject object;
			try {
				ht.call(null, envelope);
				object = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				object = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				object = null;
			}catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				object = null;
			}
			return object;
		}
		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListTask=null;
			// Clearing the entities and their statuses together keeps them index-aligned for the
			// new result before the status task appends.
			mEntityList.clear();
			mStateList2.clear();
			if (result != null) {
				if(CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						ReportListActivity.this, false)){
				for (int i = 0; i < result.getPropertyCount(); i++) {
					if (result.getPropertyAsString(i).contains("anyType")) {
						mEntityList.add((SoapObject) result.getProperty(i));
					}
				}
				// Statuses are fetched only when entities exist; every other outcome posts message
				// 2 at once, so the handler is never left waiting on this chain.
				if (mEntityList.size() > 0) {
					mListStateTask=new getListStateTask();
					mListStateTask.execute();
				
				} else {
					mHandler.sendEmptyMessage(2);
				}
				} else {
					mHandler.sendEmptyMessage(2);
				}
			} else {
				mHandler.sendEmptyMessage(2);
			}
		}
	}
	
	/*「List」获取项目列表信息状态*/
	private class getListInfoStateTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			// Starting the org status query cancels any task still held in mListInfoTask and
			// clears both completion flags, so the merge needs messages 1 and 2 to arrive after
			// this point.
			if(mListInfoTask!=null)
				mListInfoTask.stop();
			hasgetData2 = hasgetData1 = false;
		}
		private void stop(){
			if(mListInfoStateTask!=null){
				mListInfoStateTask.cancel(true);
				mListInfoStateTask=null;
			}
		}
		protected SoapObject doInBackground(Void... params) {
			// Method
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUQueryOrgDataStatus");

			// 内部参数
			SoapObject insideParam = new SoapObject();
			// Each org id is added with its own recursion "1" property, so the param carries one
			// orgIdList and recursion pair per organisation.
			for (int i = 0; i < mOrgList.size(); i++) {
				insideParam.addProperty("orgIdList",
						mOrgList.get(i).getPropertyAsString("id"));
				insideParam.addProperty("recursion",
						"1");
			}

			// 外部参数
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", insideParam);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;

			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject object;
			try {
				ht.call(null, envelope);
				object = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				object = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				object = null;
			}catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				object = null;
			}
			return object;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListInfoStateTask=null;
			if (result != null) {
				if(CommonUtils
						.codeFlag(Integer.parseInt(result
								.getPropertyAsString("code")),
								ReportListActivity.this, false)){
				for (int i = 0; i < result.getPropertyCount(); i++) {
					if (result.getPropertyAsString(i).contains("anyType")) {
						mStateList1.add((SoapObject) result.getProperty(i));
					}
				}
				}
			}
			// Message 1 is sent whatever the outcome, so organisations are listed even when their
			// status call fails.
			mHandler.sendEmptyMessage(1);
		}

	}
	
	/*「List」获取项目列表信息*/
	private class getListInfoTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
		private void stop() {
			if(mListInfoTask!=null){
				mListInfoTask.cancel(true);
				mListInfoTask=null;
			}
		}
		protected SoapObject doInBackground(Void... params) {
			// method
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUGetorganizationList");

			// 内部参数
			SoapObject insideParam = new SoapObject();
			// Asks for the organisations under this page's id with recursion "0" and both
			// right-mask fields set to "1".
			insideParam.addProperty("id",
					getIntent().getStringExtra("id"));
			insideParam.addProperty("recursion","0");
			insideParam.addProperty("rightMaskType",
					"1");
			insideParam.addProperty("rightMask", "1");
			// 外部参数
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", insideParam);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject object;
			try {
				ht.call(null, envelope);
				object = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				object = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				object = null;
			}catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				object = null;
			}
			return object;
		}
		

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListInfoTask=null;
			// Clearing organisations and statuses together keeps their index pairing valid for
			// this result.
			mOrgList.clear();
			mStateList1.clear();
			if (result != null) {
				if(CommonUtils
						.codeFlag(Integer.parseInt(result
								.getPropertyAsString("code")),
								ReportListActivity.this, false)){
				for (int i = 0; i < result.getPropertyCount(); i++) {
					if (result.getPropertyAsString(i).contains("anyType")) {
						mOrgList.add((SoapObject) result.getProperty(i));
						// isBig becomes true as soon as one organisation is found and is never
						// reset, so rows inflated later on this page use list_item.
						isBig=true;
					}
				}
				// A leftover status task is cancelled before a new one starts, so only statuses
				// for the new org list are appended.
				if(mListInfoStateTask!=null)
					mListInfoStateTask.stop();
				if (mOrgList.size() > 0) {
					mListInfoStateTask = new getListInfoStateTask();
					mListInfoStateTask.execute();
				} else {
					mHandler.sendEmptyMessage(1);
				}
				} else {
					mHandler.sendEmptyMessage(1);
				}
			} else {
				mHandler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * Logs in again with the stored user name and password against the public service. On code 200
	 * the reply goes to saveUserInfo before both list chains start, because those chains read the
	 * session id from the same user info.
	 */
	private class loginTask extends AsyncTask<Void, Void, SoapObject>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
		
		private void stop() {
			if(mLoginTask!=null){
				mLoginTask.cancel(true);
				mLoginTask=null;
			}
		}
		@Override
		protected SoapObject doInBackground(Void... params) {
			// public方法
			SoapObject request = new SoapObject("http://tempuri.org/ns-public.xsd", "UDCUSERLogin");

			// 内部参数
			SoapObject insideParam = new SoapObject();
			insideParam.addProperty("userName", AnFangApplication.mUserInfo.getLoginUserName());
			insideParam.addProperty("password", AnFangApplication.mUserInfo.getLoginPassWord());
			// 外部参数
			request.addProperty("param", insideParam);

			

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;

			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/public/?wsdl");
			SoapObject object;
			try {
				ht.call(null, envelope);
				object = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				object = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				object = null;
			}catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				object = null;
			}
			return object;
		}
		
		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mLoginTask=null;
			if(result!=null){
				// Login compares the code with 200 directly instead of calling
				// CommonUtils.codeFlag. Any other code, or a null reply, dismisses the dialog and
				// shows the network error toast.
				if(200== Integer.parseInt(result.getPropertyAsString("code"))){
					AnFangApplication.mUserInfo.saveUserInfo(result);
					if(mListInfoTask!=null){
						mListInfoTask.stop();
					}
					mListInfoTask=new getListInfoTask();
					mListInfoTask.execute();
					mListTask=new getListTask();
					mListTask.execute();
				}else{
					if (mProgressDialog != null
							&& mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(ReportListActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
				}
			}else{
				if (mProgressDialog != null
						&& mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(ReportListActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * Looks up the tapped row's inspection reports to choose the next screen; only ids and names
	 * are passed on, not the report list.
	 */
	private class getReportTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject insideParam = new SoapObject();
			// Asks for up to 400 reports starting at 1 for the tapped row's id; only code and
			// totalCount are read from the reply.
			insideParam.addProperty("count", "400");
			insideParam.addProperty("start", "1");
			insideParam.addProperty("orgId",mObject.data.getPropertyAsString("id"));
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUGetInspectionReportListByOrgId");
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", insideParam);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			
			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/operator/?wsdl");
			SoapObject object;
			try {
				ht.call(null, envelope);
				object = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				object = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				object = null;
			}catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				object = null;
			}
			return object;
		}
		
		private void stop() {
			if(mReportTask!=null){
				mReportTask.cancel(true);
				mReportTask=null;
			}
		}
		
		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			if(result!=null){
				if(200== Integer.parseInt(result.getPropertyAsString("code"))){
					// Entity rows open ReportActivity with this page's organisation id and name,
					// not the entity's. Organisation rows with totalCount "0" open another copy of
					// this activity one level deeper; rows with reports open ReportActivity for
					// that organisation.
					if(mObject.type==2){
						Intent intent = new Intent(ReportListActivity.this,ReportActivity.class);
						intent.putExtra("orgId", getIntent().getStringExtra("id"));
						intent.putExtra("name", getIntent().getStringExtra("name"));
						startActivity(intent);
					}else{
					if(result.getPropertyAsString("totalCount").equals("0")){
						Intent intent = new Intent(ReportListActivity.this,ReportListActivity.class);
						intent.putExtra("name", mObject.data.getPropertyAsString("name"));
						intent.putExtra("id", mObject.data.getPropertyAsString("id"));
						startActivity(intent);
						
					}else{
						Intent intent = new Intent(ReportListActivity.this,ReportActivity.class);
						intent.putExtra("orgId", mObject.data.getPropertyAsString("id"));
						intent.putExtra("name", mObject.data.getPropertyAsString("name"));
						startActivity(intent);
					}
				}
					
				}else{
					// A non-200 code and a null reply both end with the dialog dismissed and the
					// same network error toast.
					if (mProgressDialog != null
							&& mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(ReportListActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
				}
			}else{
				if (mProgressDialog != null
						&& mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(ReportListActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
