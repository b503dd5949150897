/*
 * Shows the organizations and entities directly under the organization whose id and name arrive in
 * the launching intent, each with an offline, normal or warning status. Every resume reloads the
 * data through SOAP calls, after an optional fresh login. The calls run in two chains:
 * organizations then their statuses, which ends with handler message 1, and entities then their
 * statuses, which ends with message 2. A report query runs alongside and only decides where the
 * report tab leads. The handler builds the displayed list once both chains have reported. A name
 * search filters a saved snapshot of that list, and leaving with the back key can return whether
 * any item reported data in the last hour.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

public class InformationListActivity extends BaseActivity {

	private TitleBar mTitle;
	private ListView mListView;
	private EditText mEtSearch;
	private Button mBtnSearch;
	private ProgressDialog mProgressDialog;
	/**
	 * Each task field holds the running instance or null; every task's stop() cancels whatever
	 * instance the field holds and then nulls the field, so stop() on any instance acts on the
	 * current one.
	 */
	private getListTask mListTask;
	private getListStateTask mListStateTask;
	private getListInfoTask mListInfoTask;
	private getListInfoStateTask mListInfoStateTask;
	private myAdapter mAdapter;
	/**
	 * Rows the adapter actually shows; rebuilt by the handler merge and replaced by the search
	 * filter, so any change here must be followed by notifyDataSetChanged.
	 */
	private List<DataObject> mList = new ArrayList<InformationListActivity.DataObject>();
	/**
	 * Snapshot of the full list that searches filter from; it is seeded only while empty and is
	 * cleared when the search text is erased.
	 */
	private List<DataObject> mTempList = new ArrayList<DataObject>();
	/**
	 * Raw organization records from the last successful list call; each is paired by index with
	 * mStateList1.
	 */
	private List<SoapObject> mOrgList = new ArrayList<SoapObject>();
	/**
	 * Raw entity records, paired by index with mStateList2.
	 */
	private List<SoapObject> mEntityList = new ArrayList<SoapObject>();
	private List<SoapObject> mStateList1 = new ArrayList<SoapObject>();
	private List<SoapObject> mStateList2 = new ArrayList<SoapObject>();
	private loginTask mLoginTask;
	private getReportTask mReportTask;
	private LinearLayout mInformation, mHistoryLayout, mReportLayout,
			mWarningLayout;
	private TextView mInformationTv;
	private ImageView mInformationImg;
	private Handler mHandler;
	/**
	 * Arrival flags for messages 1 and 2; the merge runs only when both are true, and they are
	 * reset before a reload starts.
	 */
	private boolean hasgetData1, hasgetData2;
	/**
	 * Becomes true once any child organization has been received, and then selects the list_item
	 * row layout for rows inflated afterwards.
	 */
	private boolean isBig = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the views are looked up because findViews() attaches it to the ListView.
		mAdapter = new myAdapter();
		setContentView(R.layout.information_list_layout);
		findViews();
		initViews();
		// Merges organizations (1) and entities (2) into one list once both have arrived
		mHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				switch (msg.what) {
				// Example: if message 2 arrives first, only hasgetData2 is set and nothing is
				// drawn; when message 1 follows, both flags are true and the list is built.
				case 1:
					hasgetData1 = true;
					if (hasgetData1 && hasgetData2) {
						mList.clear();
						// Organizations come first and entities after them, so a position below
						// mOrgList.size() is always a type 1 row.
						for (int i = 0; i < mOrgList.size(); i++) {
							DataObject dataObject = new DataObject();
							dataObject.data = mOrgList.get(i);
							// The status list can be shorter than the record list, for example
							// when the status call failed; those rows keep a null state and are
							// shown as offline.
							if (i < mStateList1.size()) {
								dataObject.state = mStateList1.get(i);
							}
							dataObject.type = 1;
							mList.add(dataObject);
						}
						for (int i = 0; i < mEntityList.size(); i++) {
							DataObject dataObject = new DataObject();
							dataObject.data = mEntityList.get(i);
							if (i < mStateList2.size()) {
								dataObject.state = mStateList2.get(i);
							}
							dataObject.type = 2;
							mList.add(dataObject);
						}
						mProgressDialog.dismiss();
						// The snapshot is taken only if no search snapshot exists yet, so an
						// existing snapshot is kept across this rebuild.
						if (mTempList.size() == 0) {
							for (DataObject o : mList) {
								mTempList.add(o);
							}
						}
						mAdapter.notifyDataSetChanged();
						// Re-applies a non-empty search box to the freshly loaded data by
						// simulating a click on the search button.
						if (mEtSearch.getText().toString().length() != 0) {
							mBtnSearch.performClick();
						}
					}
					break;
				case 2:
					// Same merge as for message 1, reached when the entity chain finishes second.
					hasgetData2 = true;
					if (hasgetData1 && hasgetData2) {
						mList.clear();
						for (int i = 0; i < mOrgList.size(); i++) {
							DataObject dataObject = new DataObject();
							dataObject.data = mOrgList.get(i);
							if (i < mStateList1.size()) {
								dataObject.state = mStateList1.get(i);
							}
							dataObject.type = 1;
							mList.add(dataObject);
						}
						for (int i = 0; i < mEntityList.size(); i++) {
							DataObject dataObject = new DataObject();
							dataObject.data = mEntityList.get(i);
							if (i < mStateList2.size()) {
								dataObject.state = mStateList2.get(i);
							}
							dataObject.type = 2;
							mList.add(dataObject);
						}
						mProgressDialog.dismiss();
						if (mTempList.size() == 0) {
							for (DataObject o : mList) {
								mTempList.add(o);
							}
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

	/**
	 * One list row: data is the organization or entity record, state is its status record or null,
	 * and type is 1 for organization, 2 for entity.
	 */
	class DataObject {
		SoapObject data;
		SoapObject state;
		int type;
	}

	@Override
	protected void onResume() {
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
			// Flags are cleared before the new tasks start so the handler waits for both fresh
			// results instead of merging on stale flags.
			hasgetData2 = hasgetData1 = false;
			mListInfoTask = new getListInfoTask();
			mListInfoTask.execute();
			mListTask = new getListTask();
			mListTask.execute();
			mReportTask = new getReportTask();
			mReportTask.execute();
		}

	}

	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
		mListView = (ListView) findViewById(R.id.listview);
		mEtSearch = (EditText) findViewById(R.id.list_search_et);
		mBtnSearch = (Button) findViewById(R.id.list_search_btn);
		mListView.setAdapter(mAdapter);
		mInformation = (LinearLayout) findViewById(R.id.module_information);
		mHistoryLayout = (LinearLayout) findViewById(R.id.module_history);
		mReportLayout = (LinearLayout) findViewById(R.id.module_report);
		mWarningLayout = (LinearLayout) findViewById(R.id.module_warning);
		mInformationTv = (TextView) findViewById(R.id.information_tv);
		mInformationImg = (ImageView) findViewById(R.id.information_img);
	}

	private void initViews() {
		// Marks the information tab as the selected module.
		mInformationTv.setSelected(true);
		mInformationImg.setSelected(true);
		// The history screen gets the same organization name and id this screen was opened with.
		mHistoryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(InformationListActivity.this,
						HistoryListActivity.class);
				intent.putExtra("name", getIntent().getStringExtra("name"));
				intent.putExtra("id", getIntent().getStringExtra("id"));
				startActivity(intent);
			}
		});
		mWarningLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(InformationListActivity.this,
						MenuActivity.class);
				intent.putExtra("change", "warning");
				startActivity(intent);
			}
		});
		mTitle.setTitle(getIntent().getStringExtra("name"));
		mTitle.setMore();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the loading dialog stops every request chain; since each stop() nulls its
		// field, later null checks treat the task as gone.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (mListTask != null) {
					mListTask.stop();
				}
				if (mListStateTask != null) {
					mListStateTask.stop();
				}
				if (mListInfoTask != null) {
					mListInfoTask.stop();
				}
				if (mListInfoStateTask != null) {
					mListInfoStateTask.stop();
				}
				if (mLoginTask != null) {
					mLoginTask.stop();
				}
				if (mReportTask != null) {
					mReportTask.stop();
				}
			}
		});
		// Back from the title bar; when the screen was opened with a "type" extra it reports
		// through the result whether any listed item is online before finishing.
		mTitle.setBack(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (getIntent().getStringExtra("type") != null) {
					// Stays false when the list is empty or every row is offline or has no status.
					boolean ret = false;
					String lastDataTime = null;
					long currentTime = System.currentTimeMillis() / 1000;
					for (int i = 0; i < mList.size(); i++) {
						try {
							lastDataTime = mList.get(i).state
									.getPropertyAsString("lastDataTime");
						} catch (Exception e) {
							// Any failure, including a null state for a row without status, is
							// treated like a missing time.
							lastDataTime = null;
						}
						if (lastDataTime == null) {
							lastDataTime = "0";
						} else if (lastDataTime.length() == 0) {
							lastDataTime = "0";
						} else if (lastDataTime.equals("")) {
							lastDataTime = "0";
						}
						if ("0".equals(lastDataTime)) {
							continue;
						} else {
							// Times are epoch seconds. Example: currentTime 5000 and lastDataTime
							// "2000" gives 3000, which is within 3600, so the item counts as
							// online and ret becomes true.
							if (currentTime - Float.parseFloat(lastDataTime) <= 60 * 60) {
								ret = true;
								continue;
							}
						}
					}
					Intent intent = new Intent(InformationListActivity.this,
							WarningListActivity.class);
					intent.putExtra("state", ret);
					intent.putExtra("type", getIntent().getStringExtra("type"));
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
		});
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// arg2 indexes the currently shown, possibly filtered, mList, which is the
						// same list the adapter draws.
						DataObject object = mList.get(arg2);
						// An organization opens this same screen one level deeper with its own
						// name and id; an entity opens the detail screen.
						if (object.type == 1) {
							Intent intent = new Intent(
									InformationListActivity.this,
									InformationListActivity.class);
							intent.putExtra(
									"name",
									mList.get(arg2).data
											.getPropertyAsString("name"));
							intent.putExtra(
									"id",
									mList.get(arg2).data
											.getPropertyAsString("id"));
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									InformationListActivity.this,
									InformationDetailActivity.class);
							intent.putExtra(
									"name",
									mList.get(arg2).data
											.getPropertyAsString("name"));
							intent.putExtra("orgname",
									getIntent().getStringExtra("name"));
							SoapObject soapObject = object.state;
							String lastDataTime = null;
							long currentTime = System.currentTimeMillis() / 1000;
							try {
								lastDataTime = soapObject
										.getPropertyAsString("lastDataTime");
							} catch (Exception e) {
								lastDataTime = null;
							}
							if (lastDataTime == null) {
								lastDataTime = "0";
							} else if (lastDataTime.length() == 0) {
								lastDataTime = "0";
							} else if (lastDataTime.equals("")) {
								lastDataTime = "0";
							}
							// offline is "1" when there is no usable lastDataTime or it is more
							// than an hour old, otherwise "0". Example: currentTime 5000 and
							// lastDataTime "1000" gives 4000 > 3600, so "1".
							if ("0".equals(lastDataTime)) {
								intent.putExtra("offline", "1");
							} else {
								if (currentTime - Float.parseFloat(lastDataTime) > (60 * 60)) {
									intent.putExtra("offline", "1");
								} else
									intent.putExtra("offline", "0");
							}

							// Channels are only collected when sensorAlarmStatusVect is present,
							// non-empty and not the literal text "null"; otherwise num is "-1".
							if (soapObject != null
									&& soapObject
									.getPropertySafelyAsString("sensorAlarmStatusVect") != null
									&& !soapObject
											.getPropertySafelyAsString(
													"sensorAlarmStatusVect")
											.equals("")
									&& !soapObject
											.getPropertySafelyAsString(
													"sensorAlarmStatusVect")
											.equals("null")) {
								String num = "";
								// Scans the status record's properties, stopping before the last
								// one, and joins the channel value of each property whose text
								// contains "channel". Example: two such children with channels 3
								// and 5 give "3,5".
								for (int i = 0; i < soapObject
										.getPropertyCount() - 1; i++) {
									if (soapObject.getPropertyAsString(i)
											.contains("channel")) {
										if (num.length() == 0) {
											num = ((SoapObject) soapObject
													.getProperty(i))
													.getPropertyAsString("channel");
										} else {
											num = num
													+ ","
													+ ((SoapObject) soapObject
															.getProperty(i))
															.getPropertyAsString("channel");
										}
									}
								}
								intent.putExtra("num", num);
							} else {
								intent.putExtra("num", "-1");
							}
							intent.putExtra("orgId",
									getIntent().getStringExtra("id"));
							intent.putExtra("id",
									object.data.getPropertyAsString("id"));
							startActivity(intent);
						}
					}
				});
		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			// Holds the query text of the latest click.
			String content;

			@Override
			public void onClick(View arg0) {
				// Hides the soft keyboard before filtering, only when a focused window token
				// exists.
				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				if (imm.isActive() && getCurrentFocus() != null) {
					if (getCurrentFocus().getWindowToken() != null) {
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				content = mEtSearch.getText().toString();
				if (content.length() == 0) {
					Toast.makeText(InformationListActivity.this,
							getString(R.string.search_null_message),
							Toast.LENGTH_SHORT).show();
				} else {
					// The first search snapshots the full list so later searches filter that
					// snapshot rather than the already filtered rows. Example: with A, B, AB a
					// search for "A" shows A, AB, and then a search for "B" shows B, AB.
					if (mTempList.size() == 0) {
						for (DataObject o : mList) {
							mTempList.add(o);
						}
					}
					mList.clear();
					for (DataObject o : mTempList) {
						// Case-sensitive substring match on the record's name.
						if (o.data.getPropertyAsString("name").contains(content)) {
							mList.add(o);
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
				// Restores the full list when the search text is cleared
				if (mEtSearch.getText().toString().length() == 0) {
					// Copies the snapshot back into the visible list.
					mList.clear();
					for (DataObject o : mTempList) {
						mList.add(o);
					}
					// The snapshot is dropped so the next search takes a fresh one from the
					// restored list.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getIntent().getStringExtra("type") != null) {
				boolean ret = false;
				String lastDataTime = null;
				long currentTime = System.currentTimeMillis() / 1000;
				for (int i = 0; i < mList.size(); i++) {
					try {
						lastDataTime = mList.get(i).state
								.getPropertyAsString("lastDataTime");
					} catch (Exception e) {
						lastDataTime = null;
					}
					if (lastDataTime == null) {
						lastDataTime = "0";
					} else if (lastDataTime.length() == 0) {
						lastDataTime = "0";
					} else if (lastDataTime.equals("")) {
						lastDataTime = "0";
					}
					if ("0".equals(lastDataTime)) {
						continue;
					} else {
						if (currentTime - Float.parseFloat(lastDataTime) <= 60 * 60) {
							ret = true;
							continue;
						}
					}
				}
				Intent intent = new Intent(InformationListActivity.this,
						WarningListActivity.class);
				intent.putExtra("state", ret);
				intent.putExtra("type", getIntent().getStringExtra("type"));
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Asks for the organization's inspection reports, at most 400 starting at 1, and binds the
	 * report tab to a screen based on the total count.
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
		protected SoapObject doInBackground(Void... arg0) {
			SoapObject param = new SoapObject();
			param.addProperty("count", "400");
			param.addProperty("start", "1");
			param.addProperty("orgId", getIntent().getStringExtra("id"));
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUGetInspectionReportListByOrgId");
			request.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// ksoap2 settings applied to every call here: .NET-style encoding, and no explicit
			// type attributes on the request body.
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-gateway.example:4533/operator/?wsdl");
			SoapObject soapObject = null;
			try {
				// Transport, parse and cast failures are only printed, leaving a null result that
				// onPostExecute reports as a network error.
				ht.call(null, envelope);
				soapObject = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return soapObject;
		}

		private void stop() {
			if (mReportTask != null) {
				mReportTask.cancel(true);
				mReportTask = null;
			}
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			// Success requires a response code of exactly 200; otherwise the dialog is closed and
			// a network error toast is shown, and the report tab keeps whatever listener it had
			// before.
			if (result == null
					|| 200 != Integer.parseInt(result.getPropertyAsString(
							"code"))) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(InformationListActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			} else {
				// A total of "0" sends the report tab to ReportListActivity, and any other total
				// sends it to ReportActivity with orgId.
				if (result.getPropertyAsString("totalCount").equals("0")) {
					mReportLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
									InformationListActivity.this,
									ReportListActivity.class);
							intent.putExtra("name", getIntent()
									.getStringExtra("name"));
							intent.putExtra("id", getIntent().getStringExtra(
									"id"));
							startActivity(intent);
						}
					});
				} else {
					mReportLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
									InformationListActivity.this,
									ReportActivity.class);
							intent.putExtra("orgId", getIntent()
									.getStringExtra("id"));
							intent.putExtra("name",
									getIntent().getStringExtra("name"));
							startActivity(intent);
						}
					});
				}
			}
		}
	}

	/**
	 * Logs in again with the stored user name and password so the later calls get a current
	 * session id.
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
		protected SoapObject doInBackground(Void... arg0) {
			SoapObject param = new SoapObject();
			param.addProperty("userName",
					AnFangApplication.mUserInfo.getLoginUserName());
			param.addProperty("password",
					AnFangApplication.mUserInfo.getLoginPassWord());
			SoapObject request = new SoapObject("http://tempuri.org/ns-public.xsd",
					"UDCUSERLogin");
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-gateway.example:4533/public/?wsdl");
			SoapObject soapObject = null;
			try {
				ht.call(null, envelope);
				soapObject = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return soapObject;
		}

		private void stop() {
			if (mLoginTask != null) {
				mLoginTask.cancel(true);
				mLoginTask = null;
			}
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			// Cleared first so the task counts as finished even when the login fails.
			mLoginTask = null;
			if (result == null
					|| 200 != Integer.parseInt(result.getPropertyAsString(
							"code"))) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(InformationListActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			} else {
				// The user info must be saved before the loads start, since each load reads
				// getSessionId() in its own background step.
				AnFangApplication.mUserInfo.saveUserInfo(result);
				if (mListInfoTask != null) {
					mListInfoTask.stop();
				}
				mListInfoTask = new getListInfoTask();
				mListInfoTask.execute();
				mListTask = new getListTask();
				mListTask.execute();
				mReportTask = new getReportTask();
				mReportTask.execute();
			}
		}
	}

	/**
	 * Fetches status records for every organization currently in mOrgList and then always sends
	 * handler message 1.
	 */
	private class getListInfoStateTask extends
			AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			if (mListInfoTask != null) {
				mListInfoTask.stop();
			}
			hasgetData1 = hasgetData2 = false;
		}

		private void stop() {
			if (mListInfoStateTask != null) {
				mListInfoStateTask.cancel(true);
				mListInfoStateTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... arg0) {
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUQueryOrgDataStatus");
			SoapObject param = new SoapObject();
			// Adds one orgIdList entry per organization, each followed by a recursion property, so
			// an empty mOrgList sends an empty parameter object.
			for (int i = 0; i < mOrgList.size(); i++) {
				param.addProperty("orgIdList",
						mOrgList.get(i).getPropertyAsString("id"));
				param.addProperty("recursion", "1");
			}
			request.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-gateway.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject soapObject = null;
			try {
				ht.call(null, envelope);
				soapObject = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return soapObject;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListInfoStateTask = null;
			// Status records are kept only when the response parsed and CommonUtils.codeFlag
			// accepts its code; rows without status show as offline.
			if (result != null
					&& CommonUtils.codeFlag(
							Integer.parseInt(result.getPropertyAsString("code")),
							InformationListActivity.this, false)) {
				// Only properties whose text contains "anyType", the nested record entries, are
				// taken as status records; plain values such as code are skipped.
				for (int i = 0; i < result.getPropertyCount(); i++) {
					if (result.getPropertyAsString(i).contains("anyType")) {
						mStateList1.add((SoapObject) result.getProperty(i));
					}
				}
			}
			// Sent whether or not the call succeeded, so the merge is never left waiting on the
			// organization side.
			mHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Loads the child organizations of the intent's id (recursion "0"), then chains to the
	 * organization status request.
	 */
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
		protected SoapObject doInBackground(Void... arg0) {
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUGetorganizationList");
			SoapObject param = new SoapObject();
			param.addProperty("id", getIntent().getStringExtra("id"));
			param.addProperty("recursion", "0");
			param.addProperty("rightMaskType", "1");
			param.addProperty("rightMask", "1");
			request.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-gateway.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject soapObject = null;
			try {
				ht.call(null, envelope);
				soapObject = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return soapObject;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListInfoTask = null;
			// Records and their statuses are cleared together so index pairing in the merge cannot
			// mix old statuses with new records.
			mOrgList.clear();
			mStateList1.clear();
			if (result != null
					&& CommonUtils.codeFlag(
							Integer.parseInt(result.getPropertyAsString("code")),
							InformationListActivity.this, false)) {
				for (int i = 0; i < result.getPropertyCount(); i++) {
					if (result.getPropertyAsString(i).contains("anyType")) {
						mOrgList.add((SoapObject) result.getProperty(i));
						isBig = true;
					}
				}
				// Stops any earlier status request before starting a new one for the fresh list.
				if (mListInfoStateTask != null) {
					mListInfoStateTask.stop();
				}
				// With no organizations there is nothing to query, so message 1 is sent straight
				// away; the error path does the same.
				if (mOrgList.size() > 0) {
					mListInfoStateTask = new getListInfoStateTask();
					mListInfoStateTask.execute();
				} else {
					mHandler.sendEmptyMessage(1);
				}
			} else {
				mHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Fetches status records for every entity in mEntityList and then always sends handler message
	 * 2.
	 */
	private class getListStateTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		private void stop() {
			if (mListStateTask != null) {
				mListStateTask.cancel(true);
				mListStateTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... arg0) {
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUQueryEntityDataStatus");
			SoapObject param = new SoapObject();
			// One entityIdList entry is added per entity id.
			for (int i = 0; i < mEntityList.size(); i++) {
				param.addProperty("entityIdList",
						mEntityList.get(i).getPropertyAsString("id"));
			}
			request.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("param", param);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-gateway.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject soapObject = null;
			try {
				ht.call(null, envelope);
				soapObject = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return soapObject;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListStateTask = null;
			if (result != null
					&& CommonUtils.codeFlag(
							Integer.parseInt(result.getPropertyAsString("code")),
							InformationListActivity.this, false)) {
				for (int i = 0; i < result.getPropertyCount(); i++) {
					if (result.getPropertyAsString(i).contains("anyType")) {
						mStateList2.add((SoapObject) result.getProperty(i));
					}
				}
			}
			// Sent even after a failure so the entity side always reports to the merge.
			mHandler.sendEmptyMessage(2);
		}
	}

	/**
	 * Loads the entities attached to the intent's organization id, then chains to the entity
	 * status request.
	 */
	private class getListTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		private void stop() {
			if (mListTask != null) {
				mListTask.cancel(true);
				mListTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... arg0) {
			SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd",
					"UDCCUGetEntityListOfOrg");
			request.addProperty("sessionId",
					AnFangApplication.mUserInfo.getSessionId());
			request.addProperty("orgId", getIntent().getStringExtra("id"));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.bodyOut = request;
			envelope.implicitTypes = true;
			HttpTransportSE ht = new HttpTransportSE("http://soap-gateway.example:4533/operator/?wsdl");
			ht.debug = true;
			SoapObject soapObject = null;
			try {
				ht.call(null, envelope);
				soapObject = (SoapObject) envelope.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
			}
			return soapObject;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			mListTask = null;
			// Cleared together for the same index pairing reason as the organization lists.
			mEntityList.clear();
			mStateList2.clear();
			if (result != null
					&& CommonUtils.codeFlag(
							Integer.parseInt(result.getPropertyAsString("code")),
							InformationListActivity.this, false)) {
				for (int i = 0; i < result.getPropertyCount(); i++) {
					if (result.getPropertyAsString(i).contains("anyType")) {
						mEntityList.add((SoapObject) result.getProperty(i));
					}
				}
				// An empty entity list skips the status call and reports message 2 directly; the
				// error path does the same.
				if (mEntityList.size() > 0) {
					mListStateTask = new getListStateTask();
					mListStateTask.execute();
				} else {
					mHandler.sendEmptyMessage(2);
				}
			} else {
				mHandler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * Draws rows straight from mList, so it always shows whatever that list holds at the last
	 * notifyDataSetChanged.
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
			// The row layout is picked only when a new row is inflated: id "1" uses list_item_big,
			// otherwise isBig chooses list_item over list_item_small; recycled rows keep their
			// layout.
			if (convertView == null) {
				holder = new viewHolder();
				if (getIntent().getStringExtra("id").equals("1")) {
					convertView = getLayoutInflater().inflate(
							R.layout.list_item_big, null, false);
				} else if (isBig) {
					convertView = getLayoutInflater().inflate(
							R.layout.list_item, null, false);
				} else {
					convertView = getLayoutInflater().inflate(
							R.layout.list_item_small, null, false);
				}
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.date = (TextView) convertView
						.findViewById(R.id.list_date);
				holder.img = (ImageView) convertView
						.findViewById(R.id.list_state_img);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			SoapObject soapObject = mList.get(position).data;
			SoapObject sStateObject = mList.get(position).state;
			if (soapObject.getPropertyAsString("name") != null)
				holder.name.setText(soapObject.getPropertyAsString("name"));
			// The date is hidden by default and shown only for organization rows in the warning
			// state.
			holder.date.setVisibility(View.GONE);
			if (mList.get(position).type == 1) {
				String lastDataTime = null;
				long currentTime = System.currentTimeMillis() / 1000;
				try {
					// A null state throws inside the try, so rows without status fall through to
					// offline.
					lastDataTime = sStateObject
							.getPropertySafelyAsString("lastDataTime");
				} catch (Exception e) {
					lastDataTime = null;
				}
				if (lastDataTime == null) {
					lastDataTime = "0";
				} else if (lastDataTime.length() == 0) {
					lastDataTime = "0";
				} else if (lastDataTime.equals("")) {
					lastDataTime = "0";
				}
				// Status rules: no time means offline, data older than 3600 seconds means offline,
				// and otherwise alarmCount "0" means normal while any other value means warning.
				if ("0".equals(lastDataTime)) {
					holder.state
							.setText(getString(R.string.information_state_offline));
					holder.state.setTextColor(Color.parseColor("#b3b3b3"));
					holder.img.setImageResource(R.drawable.list_warning_gray);
				} else {
					// No data within the last hour counts as offline
					if (currentTime - Float.parseFloat(lastDataTime) > (60 * 60)) {
						holder.state
								.setText(getString(R.string.information_state_offline));
						holder.state.setTextColor(Color.parseColor("#b3b3b3"));
						holder.img
								.setImageResource(R.drawable.list_warning_gray);
					} else {
						if (sStateObject.getPropertyAsString("alarmCount")
								.equals("0")) {
							holder.state
									.setText(getString(R.string.information_state_normal));
							holder.state
									.setTextColor(Color.parseColor("#099000"));
							holder.img
									.setImageResource(R.drawable.list_warning_green);
						} else {
							holder.state
									.setText(getString(R.string.information_state_warning));
							holder.state
									.setTextColor(Color.parseColor("#b80000"));
							holder.img
									.setImageResource(R.drawable.list_warning_red);

							holder.date.setVisibility(View.VISIBLE);
							// lastAlarmTime is in epoch seconds and is multiplied by 1000 for
							// Date, then printed in the device's default time zone.
							String timeStamp = sStateObject
									.getPropertyAsString("lastAlarmTime");
							long time = Long.parseLong(timeStamp) * 1000;
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							Date date = new Date(time);
							holder.date.setText(formatter.format(date));
						}
					}
				}
			} else {
				// Entity rows follow the same offline, normal and warning rules but never show an
				// alarm time.
				String lastDataTime = null;
				long currentTime = System.currentTimeMillis() / 1000;
				try {
					lastDataTime = sStateObject.getPropertyAsString("lastDataTime");
				} catch (Exception e) {
					lastDataTime = null;
				}
				if (lastDataTime == null) {
					lastDataTime = "0";
				} else if (lastDataTime.length() == 0) {
					lastDataTime = "0";
				} else if (lastDataTime.equals("")) {
					lastDataTime = "0";
				}
				if ("0".equals(lastDataTime)) {
					holder.state
							.setText(getString(R.string.information_state_offline));
					holder.state.setTextColor(Color.parseColor("#b3b3b3"));
					holder.img.setImageResource(R.drawable.list_warning_gray);
				} else {
					if (currentTime - Float.parseFloat(lastDataTime) > (60 * 60)) {
						holder.state
								.setText(getString(R.string.information_state_offline));
						holder.state.setTextColor(Color.parseColor("#b3b3b3"));
						holder.img
								.setImageResource(R.drawable.list_warning_gray);
					} else {
						if (sStateObject.getPropertyAsString("alarmCount")
								.equals("0")) {
							holder.state
									.setText(getString(R.string.information_state_normal));
							holder.state
									.setTextColor(Color.parseColor("#099000"));
							holder.img
									.setImageResource(R.drawable.list_warning_green);
						} else {
							holder.state
									.setText(getString(R.string.information_state_warning));
							holder.state
									.setTextColor(Color.parseColor("#b80000"));
							holder.img
									.setImageResource(R.drawable.list_warning_red);
						}
					}
				}
			}
			return convertView;
		}

		/**
		 * Cached in the row's tag so recycled rows skip the findViewById lookups.
		 */
		class viewHolder {
			TextView name, state, date;
			ImageView img;
		}
	}
}
