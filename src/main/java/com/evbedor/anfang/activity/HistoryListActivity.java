/*
 * Shows one organisation level as a list of its child organisations followed by its devices, each
 * marked offline, normal or in alarm, and lets the user filter by name, drill down, or open
 * history and report screens. Loading runs as chained AsyncTasks against SOAP services: an
 * optional login, then an organisation list and an entity list, each followed by a status query.
 * The two chains report back to mHandler with messages 1 and 2, and the list is rebuilt only once
 * both flags are set. The task fields, the lists and the progress dialog are shared state that all
 * tasks touch on the UI thread in onPreExecute and onPostExecute.
 */
package com.evbedor.anfang.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

@SuppressLint("HandlerLeak")
public class HistoryListActivity extends BaseActivity{
	
	/**
	 * Shared by every task: each onPreExecute shows it if it is hidden, and it is dismissed only
	 * by the merge in mHandler, by a failed login or report call, or by the user cancelling it.
	 */
	private ProgressDialog mProgressDialog;
	private Handler mHandler;

	private TitleBar mTitle;
	/**
	 * Rows the adapter displays: child organisations (type 1) first, then devices (type 2). While
	 * a search is active it holds only the matching rows.
	 */
	private List<DataObject> mList = new ArrayList<DataObject>();
	/**
	 * Unfiltered copy of the merged rows, used as the source for name filtering. It is refilled
	 * after each merge and emptied when the search box is cleared.
	 */
	private List<DataObject> mTempList = new ArrayList<DataObject>();
	private ListView mListView;
	private EditText mEtSearch;
	private Button mBtnSearch;

	private LinearLayout mInformation;
	private LinearLayout mHistoryLayout;
	private LinearLayout mReportLayout;
	private LinearLayout mWarningLayout;
	private TextView mHistoryTv;
	private ImageView mHistoryImg;

	private myAdapter mAdapter = new myAdapter();

	/**
	 * Raw SOAP items from the organisation and entity calls. mStateList1 and mStateList2 hold
	 * their status items, matched to them by list index rather than by id.
	 */
	private List<SoapObject> mOrgList = new ArrayList<SoapObject>();
	private List<SoapObject> mEntityList = new ArrayList<SoapObject>();
	private List<SoapObject> mStateList1 = new ArrayList<SoapObject>();
	private List<SoapObject> mStateList2 = new ArrayList<SoapObject>();
	
	/**
	 * Set once any child organisation is received and never reset. getView reads it to pick the
	 * row layout when a view is first inflated.
	 */
	private boolean isBig = false;
	/**
	 * Completion flags for the organisation chain (message 1) and the entity chain (message 2).
	 * The list is rebuilt only while both are true.
	 */
	private boolean hasgetData1;
	private boolean hasgetData2;
	
	/**
	 * Each field is non-null only while its task is pending: onPostExecute or stop() sets it back
	 * to null, which lets the cancel and restart code test for a running task.
	 */
	private loginTask mLoginTask;
	private getListInfoTask mListInfoTask;
	private getListInfoStateTask mListInfoStateTask;
	private getListTask mListTask;
	private getListStateTask mListStateTask;
	private getReportTask mReportTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_list_layout);
		findViews();
		initViews();
		
		// Runs on the main thread. Message 1 comes from the organisation chain and message 2 from
		// the entity chain, and both cases perform the same merge once the second one arrives.
		mHandler = new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				switch (msg.what) {
				case 1:
					hasgetData1 = true;
					if (hasgetData1 && hasgetData2){
						mList.clear();
						// Pairs items with statuses by position. For example, 3 organisations and
						// 2 statuses give 3 rows, the third with a null state, which getView then
						// shows as offline.
						for (int i = 0; i < mOrgList.size(); i++){
							DataObject dataObject = new DataObject();
							dataObject.data = mOrgList.get(i);
							if (i < mStateList1.size())
								dataObject.state = mStateList1.get(i);
							dataObject.type = 1;
							mList.add(dataObject);
						}
						for (int i = 0; i < mEntityList.size(); i++){
							DataObject dataObject = new DataObject();
							dataObject.data = mEntityList.get(i);
							if (i < mStateList2.size())
								dataObject.state = mStateList2.get(i);
							dataObject.type = 2;
							mList.add(dataObject);
						}
						// The dialog is dismissed here, after the data has arrived, so a later or
						// failed report call cannot leave it showing over a finished list.
						mProgressDialog.dismiss();
						
						mTempList.clear();
						for (DataObject temp : mList)
							mTempList.add(temp);
						
						mAdapter.notifyDataSetChanged();
						// Applies the search text again to the new data. A reload during onResume
						// otherwise would show the full list while the box still holds a query.
						if (mEtSearch.getText().toString().length() != 0)
							mBtnSearch.performClick();
					}
					break;
				case 2:
					hasgetData2 = true;
					if (hasgetData1 && hasgetData2){
						mList.clear();
						for (int i = 0; i < mOrgList.size(); i++){
							DataObject dataObject = new DataObject();
							dataObject.data = mOrgList.get(i);
							if (i < mStateList1.size())
								dataObject.state = mStateList1.get(i);
							dataObject.type = 1;
							mList.add(dataObject);
						}
						for (int i = 0; i < mEntityList.size(); i++){
							DataObject dataObject = new DataObject();
							dataObject.data = mEntityList.get(i);
							if (i < mStateList2.size())
								dataObject.state = mStateList2.get(i);
							dataObject.type = 2;
							mList.add(dataObject);
						}
						mProgressDialog.dismiss();
						
						mTempList.clear();
						for (DataObject temp : mList)
							mTempList.add(temp);
						
						mAdapter.notifyDataSetChanged();
						// Same as case 1: mTempList is rebuilt from the new rows before the
						// button's filter reads it.
						if (mEtSearch.getText().toString().length() != 0)
							mBtnSearch.performClick();
					}
					break;
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With auto login on, the data tasks start only after loginTask succeeds, so they run with
		// the session saved by saveUserInfo. Otherwise they start at once with the stored session.
		if (AnFangApplication.mUserInfo.getAuto()){
			if (mLoginTask != null)
				mLoginTask.stop();
			mLoginTask = new loginTask();
			mLoginTask.execute();
		}
		else{
			if (mListInfoTask != null)
				mListInfoTask.stop();
			// Both flags are cleared before the chains start, so the merge waits for a fresh
			// message 1 and message 2 from this load.
			hasgetData1 = hasgetData2 = false;
			mListInfoTask = new getListInfoTask();
			mListInfoTask.execute();
			mListTask = new getListTask();
			mListTask.execute();
			mReportTask = new getReportTask();
			mReportTask.execute();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void findViews(){
		mTitle = (TitleBar) findViewById(R.id.title);
		mListView = (ListView) findViewById(R.id.listview);
		mEtSearch = (EditText) findViewById(R.id.list_search_et);
		mBtnSearch = (Button) findViewById(R.id.list_search_btn);
		// The adapter is attached before any data exists, so the list starts empty and fills when
		// notifyDataSetChanged runs after the merge.
		mListView.setAdapter(mAdapter);
		mInformation = (LinearLayout) findViewById(R.id.module_information);
		mHistoryLayout = (LinearLayout) findViewById(R.id.module_history);
		mReportLayout = (LinearLayout) findViewById(R.id.module_report);
		mWarningLayout = (LinearLayout) findViewById(R.id.module_warning);
		mHistoryTv = (TextView) findViewById(R.id.history_tv);
		mHistoryImg = (ImageView) findViewById(R.id.history_img);
	}
	
	private void initViews(){
		mHistoryTv.setSelected(true);
		mHistoryImg.setSelected(true);
		mInformation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing id is treated as "1". That level goes to MenuActivity, and any other
				// level opens InformationListActivity with the same name and id.
				String id = getIntent().getStringExtra("id");
				if (id == null){id = "1";}
				if (id.equals("1")){
					Intent intent = new Intent(HistoryListActivity.this,MenuActivity.class);
					startActivity(intent);
				}
				else{
					Intent intent = new Intent(HistoryListActivity.this,InformationListActivity.class);
					intent.putExtra("name", getIntent().getStringExtra("name"));
					intent.putExtra("id", getIntent().getStringExtra("id"));
					startActivity(intent);
				}
			}
		});
		mWarningLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HistoryListActivity.this,MenuActivity.class);
				// The "change" extra set to "warning" is passed to MenuActivity, which decides
				// what to do with it.
				intent.putExtra("change", "warning");
				startActivity(intent);
			}
		});
		mTitle.setTitle(getIntent().getStringExtra("name"));
		mTitle.setMore();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the loading dialog stops every task that is still pending. Each stop()
		// cancels the instance held in its field and clears that field.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListTask != null)
					mListTask.stop();
				if (mListStateTask != null)
					mListStateTask.stop();
				if (mListInfoTask != null)
					mListInfoTask.stop();
				if (mListInfoStateTask != null)
					mListInfoStateTask.stop();
				if (mLoginTask != null)
					mLoginTask.stop();
				if (mReportTask != null)
					mReportTask.stop();
			}
		});
		
		mTitle.setBack(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is returned only when this screen was opened with a "type" extra.
				// state becomes true if at least one displayed row has data newer than 3600
				// seconds.
				if (getIntent().getStringExtra("type") != null){
					Boolean state = false;
					long now = System.currentTimeMillis() / 1000;
					for (int i = 0; i < mList.size(); i++){
						String lastDataTime = null;
						try {
							// A row with a null state, such as an organisation without a status
							// item, throws here. The catch leaves lastDataTime null, and the row
							// is then counted as "0", which never sets state.
							lastDataTime = mList.get(i).state.getPropertyAsString("lastDataTime");
						} catch (Exception e) { }
						if (lastDataTime == null)
							lastDataTime = "0";
						else if (lastDataTime.length() == 0 || lastDataTime.equals(""))
							lastDataTime = "0";
						if ("0".equals(lastDataTime)){
						} else {
							// Both sides are in seconds. For example, with now = 10000 and
							// lastDataTime "8000" the difference is 2000, so state becomes true;
							// with "5000" it is 5000 and the row is ignored.
							if (now - Float.parseFloat(lastDataTime) > 3600){
								
							} else {
								state = true;
							}
						}
					}
					Intent intent = new Intent(HistoryListActivity.this, WarningListActivity.class);
					intent.putExtra("state", state);
					intent.putExtra("type", getIntent().getStringExtra("type"));
					setResult(RESULT_OK, intent);
				}
	            finish();
			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the currently displayed list, so the position matches the filtered rows.
				// An organisation opens this same activity one level down; a device opens
				// HistoryActivity with the device and organisation ids.
				DataObject temp = mList.get(position);
				if (temp.type == 1){
					Intent intent = new Intent(HistoryListActivity.this, HistoryListActivity.class);
					intent.putExtra("name", mList.get(position).data.getPropertyAsString("name"));
					intent.putExtra("id", mList.get(position).data.getPropertyAsString("id"));
					startActivity(intent);
				}else{
					Intent intent = new Intent(HistoryListActivity.this, HistoryActivity.class);
					intent.putExtra("name", mList.get(position).data.getPropertyAsString("name"));
					intent.putExtra("orgname", getIntent().getStringExtra("name"));
					intent.putExtra("entityId", temp.data.getPropertyAsString("id"));
					intent.putExtra("orgId", getIntent().getStringExtra("id"));
					intent.putExtra("from", "history");
					startActivity(intent);
				}
			}
		});
		// Hides the keyboard, then filters rows by a case-sensitive substring match on the name.
		// Matches come from mTempList, so repeated searches always filter the full set and not the
		// previous result.
		mBtnSearch.setOnClickListener(new OnClickListener() {
			String content;
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					if (getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null) {
					} else {
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				content = mEtSearch.getText().toString();
				if (content.length() == 0){
					Toast.makeText(HistoryListActivity.this, getString(R.string.search_null_message), Toast.LENGTH_SHORT).show();
				} else{
					// If the watcher has emptied mTempList, the rows currently in mList are copied
					// in first, so they become the unfiltered source again.
					if (mTempList.size() == 0)
						for (DataObject temp : mList)
							mTempList.add(temp);
					mList.clear();
					for (DataObject temp : mTempList){
						if (temp.data.getPropertyAsString("name").contains(content))
							mList.add(temp);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		mEtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When the box becomes empty after a search, every row is put back from mTempList.
				// mTempList is then cleared so the next search copies mList again.
				if (mEtSearch.getText().toString().length() == 0 && mTempList.size() != 0){
					mList.clear();
					for (DataObject temp : mTempList)
						mList.add(temp);
					mTempList.clear();
					mAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key handling matches the title-bar back action: it computes the same "state" result
		// for callers that passed "type", then finishes and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (getIntent().getStringExtra("type") != null){
				Boolean state = false;
				long now = System.currentTimeMillis() / 1000;
				for (int i = 0; i < mList.size(); i++){
					String lastDataTime = null;
					try {
						lastDataTime = mList.get(i).state.getPropertyAsString("lastDataTime");
					} catch (Exception e) { }
					if (lastDataTime == null)
						lastDataTime = "0";
					else if (lastDataTime.length() == 0 || lastDataTime.equals(""))
						lastDataTime = "0";
					if ("0".equals(lastDataTime)){
					} else {
						if (now - Float.parseFloat(lastDataTime) > 3600){
							
						} else {
							state = true;
						}
					}
				}
				Intent intent = new Intent(HistoryListActivity.this, WarningListActivity.class);
				intent.putExtra("state", state);
				intent.putExtra("type", getIntent().getStringExtra("type"));
				setResult(RESULT_OK, intent);
			}
            finish();
			return true;
		}
		else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * One list row. data holds the organisation or device item, state holds its status item or
	 * null, and type is 1 for an organisation and 2 for a device.
	 */
	class DataObject{
		SoapObject data;
		SoapObject state;
		int type;
	}
	
	/**
	 * Logs in again with the stored credentials. On a response with code 200 it saves the result
	 * and starts the list and report tasks; otherwise it dismisses the dialog and shows a network
	 * error.
	 */
	private class loginTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing())
				mProgressDialog.show();
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject result = null;
			SoapObject param = new SoapObject();
			param.addProperty("userName", AnFangApplication.mUserInfo.getLoginUserName());
			param.addProperty("password", AnFangApplication.mUserInfo.getLoginPassWord());
			SoapObject request = new SoapObject("http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-service.example:4533/public/?wsdl");
			try {
				// A null SOAP action is passed. IO, parse and null-pointer errors are only logged,
				// leaving result null, which onPostExecute treats as a failure.
				ht.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Operates on the field, not on this instance, so it cancels whichever login task is
		 * current and clears the field.
		 */
		private void stop(){
			if (mLoginTask != null){
				mLoginTask.cancel(true);
				mLoginTask = null;
			}
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mLoginTask = null;
			// A null result or any code other than 200 ends the load here, so neither list chain
			// runs and mHandler is never messaged.
			if (result != null && 200 == Integer.parseInt(result.getPropertyAsString("code"))){
				AnFangApplication.mUserInfo.saveUserInfo(result);
				if (mListInfoTask != null)
					mListInfoTask.stop();
				mListInfoTask = new getListInfoTask();
				mListInfoTask.execute();
				mListTask = new getListTask();
				mListTask.execute();
				mReportTask = new getReportTask();
				mReportTask.execute();
			}
			else{
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				Toast.makeText(HistoryListActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}	
		}
	}
	
	//获取列表信息
	private class getListInfoTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing())
				mProgressDialog.show();
		}
		
		private void stop(){
			if (mListInfoTask != null){
				mListInfoTask.cancel(true);
				mListInfoTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject result = null;
			// Asks for the child organisations of the id passed in the intent. The request sends
			// the session id beside a nested param object holding the query options.
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUGetorganizationList");
			SoapObject param = new SoapObject();
			param.addProperty("id", getIntent().getStringExtra("id"));
			param.addProperty("recursion", "0");
			param.addProperty("rightMaskType", "1");
			param.addProperty("rightMask", "1");
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-service.example:4533/operator/?wsdl");
			ht.debug = true;
			try {
				ht.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListInfoTask = null;
			// Old organisations and their statuses are cleared before parsing, so a failed call
			// still reaches the merge with an empty organisation part.
			mOrgList.clear();
			mStateList1.clear();
			if (result != null && CommonUtils.codeFlag(Integer.parseInt(result.getPropertyAsString("code")),HistoryListActivity.this,false)){
				for (int i = 0; i < result.getPropertyCount(); i++){
					// Only properties whose string form contains "anyType" are treated as
					// organisation items and cast to SoapObject; all other properties of the
					// response are skipped.
					if (result.getPropertyAsString(i).contains("anyType")){
						mOrgList.add((SoapObject)result.getProperty(i));
						isBig = true;
					}
				}
				// An earlier status query is stopped before a new one starts, so only one query
				// can fill mStateList1.
				if (mListInfoStateTask != null)
					mListInfoStateTask.stop();
				// With no organisations, the status call is skipped and message 1 is sent at once.
				// Every path through this method therefore ends in a message 1, either here or
				// from the status task.
				if (mOrgList.size() > 0){
					mListInfoStateTask = new getListInfoStateTask();
					mListInfoStateTask.execute();
				}
				else
					mHandler.sendEmptyMessage(1);
			}
			else
				mHandler.sendEmptyMessage(1);
		}
	}
	
	private class getListInfoStateTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing())
				mProgressDialog.show();
			// Resets both completion flags, so the merge waits for message 1 from this status task
			// and a message 2 that arrives after this point.
			if (mListInfoTask != null)
				mListInfoTask.stop();
			hasgetData1 = hasgetData2 = false;
		}
		
		private void stop(){
			if (mListInfoStateTask != null){
				mListInfoStateTask.cancel(true);
				mListInfoStateTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject result = null;
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUQueryOrgDataStatus");
			SoapObject param = new SoapObject();
			// Each organisation id is added as its own orgIdList property, followed by a recursion
			// property. The statuses in the response are then assumed to follow the order of
			// mOrgList.
			for (int i = 0; i < mOrgList.size(); i++){
				param.addProperty("orgIdList", mOrgList.get(i).getPropertyAsString("id"));
				param.addProperty("recursion", "1");
			}
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-service.example:4533/operator/?wsdl");
			ht.debug = true;
			try {
				ht.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListInfoStateTask = null;
			if (result != null && CommonUtils.codeFlag(Integer.parseInt(result.getPropertyAsString("code")),HistoryListActivity.this,false)){
				for (int i = 0; i < result.getPropertyCount(); i++){
					if (result.getPropertyAsString(i).contains("anyType")){
						mStateList1.add((SoapObject)(result.getProperty(i)));
					}
				}
			}
			// Sent even when the call fails, so the merge still runs with organisations shown
			// without status, and therefore as offline.
			mHandler.sendEmptyMessage(1);
		}
	}
	
	//获取设备列表信息
	private class getListTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing())
				mProgressDialog.show();
		}
		
		private void stop(){
			if (mListTask != null){
				mListTask.cancel(true);
				mListTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			// Asks for the devices directly under the organisation id from the intent, using the
			// session id.
			SoapObject result = null;
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUGetEntityListOfOrg");
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("orgId", getIntent().getStringExtra("id"));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-service.example:4533/operator/?wsdl");
			ht.debug = true;
			try {
				ht.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListTask = null;
			// Cleared before parsing, so a failed call leaves the device part empty and still
			// sends message 2.
			mEntityList.clear();
			mStateList2.clear();
			if (result != null && CommonUtils.codeFlag(Integer.parseInt(result.getPropertyAsString("code")),HistoryListActivity.this,false)){
				for (int i = 0; i < result.getPropertyCount(); i++){
					if (result.getPropertyAsString(i).contains("anyType")){
						mEntityList.add((SoapObject)result.getProperty(i));
					}
				}
				// When there are no devices the status query is skipped and message 2 is sent at
				// once, matching the organisation chain.
				if (mEntityList.size() > 0){
					mListStateTask = new getListStateTask();
					mListStateTask.execute();
				}
				else
					mHandler.sendEmptyMessage(2);
			}
			else
				mHandler.sendEmptyMessage(2);
		}
	}
	
	private class getListStateTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing())
				mProgressDialog.show();
		}
		
		private void stop(){
			if (mListStateTask != null){
				mListStateTask.cancel(true);
				mListStateTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject result = null;
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUQueryEntityDataStatus");
			SoapObject param = new SoapObject();
			// One entityIdList property per device, in mEntityList order; the response statuses
			// are matched back to devices by that same order.
			for (int i = 0; i < mEntityList.size(); i++){
				param.addProperty("entityIdList", mEntityList.get(i).getPropertyAsString("id"));
			}
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-service.example:4533/operator/?wsdl");
			ht.debug = true;
			try {
				ht.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListStateTask = null;
			if (result != null && CommonUtils.codeFlag(Integer.parseInt(result.getPropertyAsString("code")),HistoryListActivity.this,false)){
				for (int i = 0; i < result.getPropertyCount(); i++){
					if (result.getPropertyAsString(i).contains("anyType")){
						mStateList2.add((SoapObject)(result.getProperty(i)));
					}
				}
			}
			// Sent on both success and failure, so the entity chain always finishes with message
			// 2.
			mHandler.sendEmptyMessage(2);
		}
	}
	
	//获取监测周报信息
	private class getReportTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing())
				mProgressDialog.show();
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject result = null;
			SoapObject param = new SoapObject();
			// Requests report entries for the current organisation starting at "1" with a count of
			// "400". Only the response's code and totalCount are read here.
			param.addProperty("count", "400");
			param.addProperty("start", "1");
			param.addProperty("orgId", getIntent().getStringExtra("id"));
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUGetInspectionReportListByOrgId");
			request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-service.example:4533/operator/?wsdl");
			try {
				ht.call(null, envelope);
				result = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
			return result;
		}
		
		private void stop(){
			if (mReportTask != null){
				mReportTask.cancel(true);
				mReportTask = null;
			}
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			// Only binds the report tab click; it neither dismisses the dialog nor messages
			// mHandler, so it never holds up the list.
			if (result != null && 200 == Integer.parseInt(result.getPropertyAsString("code"))){
				// With no reports, or at the level whose id is "1", the tab opens
				// ReportListActivity; otherwise it opens ReportActivity for this organisation.
				if (result.getPropertyAsString("totalCount").equals("0") || getIntent().getStringExtra("id").equals("1"))
					mReportLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(HistoryListActivity.this,ReportListActivity.class);
							if (getIntent().getStringExtra("id").equals("1"))
								intent.putExtra("name", "监测周报");
							else
								intent.putExtra("name", getIntent().getStringExtra("name"));
							intent.putExtra("id", getIntent().getStringExtra("id"));
							startActivity(intent);
						}
					});
				else
					mReportLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(HistoryListActivity.this,ReportActivity.class);
							intent.putExtra("orgId", getIntent().getStringExtra("id"));
							intent.putExtra("name", getIntent().getStringExtra("name"));
							startActivity(intent);
						}
					});
			}
			else{
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				Toast.makeText(HistoryListActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}	
		}
	}
	
    /**
     * Draws rows from mList, so filtering and merges take effect only after notifyDataSetChanged.
     */
    private class myAdapter extends BaseAdapter{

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
			if(convertView == null){
				holder = new viewHolder();
				// The layout is chosen only when a new view is inflated: list_item_big at id "1",
				// otherwise list_item once any organisation exists, otherwise list_item_small.
				// Recycled views keep the layout they were inflated with.
				if (getIntent().getStringExtra("id").equals("1"))
					convertView = getLayoutInflater().inflate(R.layout.list_item_big, null, false);
				else if (isBig)
					convertView = getLayoutInflater().inflate(R.layout.list_item,null,false);
				else
					convertView = getLayoutInflater().inflate(R.layout.list_item_small,null,false);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.date = (TextView) convertView.findViewById(R.id.list_date);
				holder.img = (ImageView) convertView.findViewById(R.id.list_state_img);
				convertView.setTag(holder);
			}else{
				holder = (viewHolder) convertView.getTag();
			}
			SoapObject data = mList.get(position).data;
			SoapObject state = mList.get(position).state;
			if (data.getPropertyAsString("name") != null)
				holder.name.setText(data.getPropertyAsString("name"));
			// Every row starts from the normal text with the date hidden, so a recycled view does
			// not keep alarm details from an earlier row.
			holder.state.setText(getString(R.string.information_state_normal));
			holder.date.setVisibility(View.GONE);
			if (mList.get(position).type == 1){
				long now = System.currentTimeMillis()/1000;
				String lastDataTime = null;
				try {
					// A null state throws here and the catch leaves lastDataTime null, so rows
					// without status fall through to the "0" case and show as offline.
					lastDataTime = state.getPropertySafelyAsString("lastDataTime");
				} catch (Exception e) { }
				if (lastDataTime == null)
					lastDataTime = "0";
				else if (lastDataTime.length() == 0 || lastDataTime.equals(""))
					lastDataTime = "0";
				if ("0".equals(lastDataTime)){
					holder.state.setText(getString(R.string.information_state_offline));
					holder.state.setTextColor(Color.parseColor("#b3b3b3"));
					holder.img.setImageResource(R.drawable.list_warning_gray);
				} else {
					// The value is parsed as a float and compared in seconds: a value more than
					// 3600 seconds before now is shown as offline, a newer one is checked for
					// alarms.
					if (now - Float.parseFloat(lastDataTime) > 3600){
						holder.state.setText(getString(R.string.information_state_offline));
						holder.state.setTextColor(Color.parseColor("#b3b3b3"));
						holder.img.setImageResource(R.drawable.list_warning_gray);
					} else {
						// An alarmCount of exactly "0" shows the normal state, and any other value
						// shows the warning state.
						if (state.getPropertyAsString("alarmCount").equals("0")){
							holder.state.setText(getString(R.string.information_state_normal));
							holder.state.setTextColor(Color.parseColor("#099000"));
							holder.img.setImageResource(R.drawable.list_warning_green);
						}
						else{
							holder.state.setText(getString(R.string.information_state_warning));
							holder.state.setTextColor(Color.parseColor("#b80000"));
							holder.img.setImageResource(R.drawable.list_warning_red);
							
							holder.date.setVisibility(View.VISIBLE);
							// lastAlarmTime is read as whole seconds and multiplied by 1000 for
							// Date. A value that is not an integer makes parseLong throw inside
							// getView.
							String lastAlarmTime = state.getPropertyAsString("lastAlarmTime");
							long dateMillis = Long.parseLong(lastAlarmTime);
							dateMillis *= 1000;
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date alarmDate = new Date(dateMillis);
							holder.date.setText(df.format(alarmDate));
						}
					}
				}	
			} else{
				long now = System.currentTimeMillis()/1000;
				String lastDataTime = null;
				try {
					lastDataTime = state.getPropertySafelyAsString("lastDataTime");
				} catch (Exception e) { }
				// Device rows use the same offline, normal and warning rules as organisation rows
				// but never show the alarm date.
				if (lastDataTime == null)
					lastDataTime = "0";
				else if (lastDataTime.length() == 0)
					lastDataTime = "0";
				if ("0".equals(lastDataTime)){
					holder.state.setText(getString(R.string.information_state_offline));
					holder.state.setTextColor(Color.parseColor("#b3b3b3"));
					holder.img.setImageResource(R.drawable.list_warning_gray);
				} else {
					if (now - Float.parseFloat(lastDataTime) > 3600){
						holder.state.setText(getString(R.string.information_state_offline));
						holder.state.setTextColor(Color.parseColor("#b3b3b3"));
						holder.img.setImageResource(R.drawable.list_warning_gray);
					} else {
						if (state.getPropertyAsString("alarmCount").equals("0")){
							holder.state.setText(getString(R.string.information_state_normal));
							holder.state.setTextColor(Color.parseColor("#099000"));
							holder.img.setImageResource(R.drawable.list_warning_green);
						}
						else{
							holder.state.setText(getString(R.string.information_state_warning));
							holder.state.setTextColor(Color.parseColor("#b80000"));
							holder.img.setImageResource(R.drawable.list_warning_red);
						}
					}
				}	
			}
			
			return convertView;
		}
		
		class viewHolder{
			TextView name;
			TextView state;
			TextView date;
			ImageView img;
		}
    }
}
