/*
 * Shows alarm history for one entity, fetched over SOAP, as a list the user can filter by whether
 * each alarm is handled. onCreate builds the views and then clicks Search once, so the list loads
 * at once for the range from today 00:00:00 until now. A search first checks that the range is no
 * more than 14 days. It then runs searchHistoryWarningTask, or runs loginTask first when auto
 * login is on. loginTask starts the search itself once login succeeds. Results go into mTemp, and
 * mList is the filtered subset the adapter shows. The filter dialog rebuilds mList from mTemp
 * without going back to the network.
 */
package com.evbedor.anfang.activity;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.TitleBar;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryWarningActivity extends BaseActivity {

	private TitleBar mTitle;

	private LinearLayout mSearchType;

	private TextView mTypeName;

	private LinearLayout mTimeStart;

	private LinearLayout mTimeEnd;

	private Button mSearch;

	private TextView mStart;

	private TextView mEnd;

	/**
	 * Shared by initViews, the Search check and searchHistoryWarningTask. Its pattern has two
	 * spaces between date and time, so the start and end labels must keep that exact layout or
	 * parse throws ParseException.
	 */
	private SimpleDateFormat mFormat;

	/**
	 * One dialog shared by both tasks. Each onPreExecute shows it only if it is not already
	 * showing, so a login followed by a search keeps a single dialog up until the search finishes.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * The rows the adapter shows: a subset of mTemp picked by the current filter label. It is only
	 * modified on the main thread, followed by notifyDataSetChanged.
	 */
	private List<SoapObject> mList = new ArrayList<SoapObject>();

	/**
	 * Every alarm object from the last successful search, unfiltered. The filter choices copy from
	 * here into mList.
	 */
	private List<SoapObject> mTemp = new ArrayList<SoapObject>();

	private ListView mListView;

	private loginTask mLoginTask;

	private searchHistoryWarningTask mSearchTask;

	private mWarningAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_warning_layout);
		findViews();
		initViews();
		// Clicking Search here triggers the first load with the default range that initViews has
		// just set.
		mSearch.performClick();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 and 2 come from the start and end time pickers and carry the picked text
		// under "time". Code 3 comes from the alarm detail screen, and an OK result there triggers
		// a fresh search so any change in handled state shows up.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String time = data.getExtras().getString("time");
			mStart.setText(time);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			String time = data.getExtras().getString("time");
			mEnd.setText(time);
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			mSearch.performClick();
		}
	}

	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
		mSearchType = (LinearLayout) findViewById(R.id.history_warning_type_ll);
		mTypeName = (TextView) findViewById(R.id.history_warning_type_tv);
		mTimeStart = (LinearLayout) findViewById(R.id.history_warning_time_start_ll);
		mTimeEnd = (LinearLayout) findViewById(R.id.history_warning_time_end_ll);
		mStart = (TextView) findViewById(R.id.history_warning_time_start);
		mEnd = (TextView) findViewById(R.id.history_warning_time_end);
		mSearch = (Button) findViewById(R.id.history_warning_search_btn);
		mListView = (ListView) findViewById(R.id.history_warning_list);
	}

	private void initViews() {
		// The start label becomes today's date plus "  00:00:00" and the end label becomes now,
		// both in the two-space format that mFormat parses back.
		mFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		Date date = new Date();
		String dateS = mFormat.format(date);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String dayS = day.format(date);
		mStart.setText(dayS + "  00:00:00");
		mEnd.setText(dateS);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.submit_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		// The title comes from the launching intent's "name" extra. That same value is later
		// passed on to the detail screen as "from".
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

				// Turned off while the filter dialog is open so repeated taps can't stack dialogs.
				// The dismiss and cancel listeners, and each choice, turn it back on.
				mSearchType.setClickable(false);
				final Dialog dialog = new Dialog(HistoryWarningActivity.this, R.style.my_dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.history_warning_dialog);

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
				// Stretches the dialog to the stored display width and pins it to the top of the
				// screen.
				lp.width = Settings.DISPLAY_WIDTH;
				lp.gravity = Gravity.TOP;
				dialog.getWindow().setAttributes(lp);
				dialog.show();

				final TextView mOne = (TextView) dialog.findViewById(R.id.type_one);
				final TextView mTwo = (TextView) dialog.findViewById(R.id.type_two);
				final TextView mThree = (TextView) dialog.findViewById(R.id.type_three);
				RelativeLayout dialogLayout = (RelativeLayout) dialog.findViewById(R.id.dialog_layout);

				mOne.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The first choice copies all of mTemp. The second keeps only rows with
						// isDealed "1", and the third only rows with isDealed "0". Each choice
						// then writes its own text into mTypeName, which onPostExecute later reads
						// back to reapply the same filter.
						mList.clear();
						for (SoapObject temp : mTemp) {
							mList.add(temp);
						}
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
						mSearchType.setClickable(true);
						mTypeName.setText(mOne.getText().toString());
					}
				});

				mTwo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mList.clear();
						for (SoapObject temp : mTemp) {
							if (temp.getPropertyAsString("isDealed").equals("1")) {
								mList.add(temp);
							}
						}
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
						mSearchType.setClickable(true);
						mTypeName.setText(mTwo.getText().toString());
					}
				});

				mThree.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mList.clear();
						for (SoapObject temp : mTemp) {
							if (temp.getPropertyAsString("isDealed").equals("0")) {
								mList.add(temp);
							}
						}
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
						mSearchType.setClickable(true);
						mTypeName.setText(mThree.getText().toString());
					}
				});

				// Taps on the dialog's outer layout close it without changing the filter, and the
				// dismiss listener restores clickability.
				dialogLayout.setOnClickListener(new OnClickListener() {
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
				// The picker gets the current label text and a type of 1 or 2. The request code
				// matches the type, so onActivityResult knows which label to update.
				Intent intent = new Intent(HistoryWarningActivity.this, CalendarActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("time", mStart.getText());
				startActivityForResult(intent, 1);
			}
		});

		mTimeEnd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HistoryWarningActivity.this, CalendarActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("time", mEnd.getText());
				startActivityForResult(intent, 2);
			}
		});

		mSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A ParseException from either label skips the search entirely and only prints
					// a stack trace.
					long start = mFormat.parse(mStart.getText().toString()).getTime();
					long end = mFormat.parse(mEnd.getText().toString()).getTime();
					// the range may span at most 14 days
					if ((end - start) / 1000 <= (14 * 24 * 60 * 60) && (end - start) >= 0) {
						if (AnFangApplication.mUserInfo.getAuto()) {
							// Any task still in flight is cancelled before a new one starts, so
							// only the latest request fills the list.
							if (mLoginTask != null) {
								mLoginTask.stop();
							}
							mLoginTask = new loginTask();
							mLoginTask.execute();
						} else {
							if (mSearchTask != null) {
								mSearchTask.stop();
							}
							mSearchTask = new searchHistoryWarningTask();
							mSearchTask.execute();
						}
					} else {
						Dialog dialog = new Dialog(HistoryWarningActivity.this);
						dialog.show();
						dialog.setContentView(R.layout.hint_dialog_time);
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		});

		mAdapter = new mWarningAdapter();
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The detail screen gets the clicked row's fields from mList. Because positions
				// index the filtered list, the row shown and the row sent always match.
				Intent intent = new Intent(HistoryWarningActivity.this, AlarmDetailActivity.class);
				intent.putExtra("nodeId", mList.get(position).getPropertyAsString("nodeId"));
				intent.putExtra("sensorNo", mList.get(position).getPropertyAsString("sensorNo"));
				intent.putExtra("time", mList.get(position).getPropertyAsString("time"));
				intent.putExtra("orgName", mList.get(position).getPropertyAsString("orgName"));
				intent.putExtra("entityName", mList.get(position).getPropertyAsString("entityName"));
				intent.putExtra("level", mList.get(position).getPropertyAsString("level"));
				intent.putExtra("data", mList.get(position).getPropertyAsString("data"));
				intent.putExtra("from", getIntent().getStringExtra("name"));
				intent.putExtra("sensor", mList.get(position).getPropertyAsString("sensorName"));
				intent.putExtra("isDealed", mList.get(position).getPropertyAsString("isDealed"));
				intent.putExtra("id", mList.get(position).getPropertyAsString("id"));
				startActivityForResult(intent, 3);
			}
		});

	}

	/**
	 * Renders mList rows. holder is a single field reused across calls, and each row view keeps
	 * its own viewHolder in its tag.
	 */
	private class mWarningAdapter extends BaseAdapter {

		private viewHolder holder;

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

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The layout is inflated only when there is no recycled view. Otherwise the cached
				// holder is taken from the tag, which avoids repeated findViewById calls.
				convertView = getLayoutInflater().inflate(R.layout.history_warning_list_item, null, false);
				holder = new viewHolder();
				holder.isDealed = (TextView) convertView.findViewById(R.id.history_warning_deal);
				holder.data = (TextView) convertView.findViewById(R.id.history_warning_data);
				holder.orgName = (TextView) convertView.findViewById(R.id.history_warning_org);
				holder.time = (TextView) convertView.findViewById(R.id.history_warning_time);
				holder.state = (TextView) convertView.findViewById(R.id.history_warning_state);
				holder.msg = (TextView) convertView.findViewById(R.id.history_warning_msg);
				convertView.setTag(holder);

			} else {
				holder = (viewHolder) convertView.getTag();
			}

			// isDealed

			if (mList.get(position).getPropertyAsString("isDealed").equals("0")) {
				holder.isDealed.setText("未处理");
				holder.isDealed.setBackground(getResources().getDrawable(R.drawable.history_warning_item_not));
			} else {
				holder.isDealed.setText("已处理");
				holder.isDealed.setBackground(getResources().getDrawable(R.drawable.history_warning_item_done));
			}

			// data

			String unit = "";

			// The unit is picked from the first substring match in sensorName, checked in this
			// order, and any sensor that matches none falls back to "A".
			if (mList.get(position).getPropertyAsString("sensorName").contains("温度")) {
				unit = "℃";
			} else if (mList.get(position).getPropertyAsString("sensorName").contains("电度数")) {
				unit = "KW.H";
			} else if (mList.get(position).getPropertyAsString("sensorName").contains("剩余电流")
					|| mList.get(position).getPropertyAsString("sensorName").contains("漏电流")) {
				unit = "mA";
			} else if (mList.get(position).getPropertyAsString("sensorName").contains("百分比")) {
				unit = "%";
			} else {
				unit = "A";
			}

			String data = mList.get(position).getProperty("data").toString();

			// Only values with a decimal point are rounded half up to two places. For example,
			// "12.345" becomes 12.35, and "3.10" becomes 3.1 because doubleValue drops the
			// trailing zero. A value like "7" is shown unchanged.
			if (data.contains(".")) {
				double d = new BigDecimal(data).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue(); // 四舍五入
				data = d + "";
			}

			holder.data.setText(mList.get(position).getPropertyAsString("sensorName") + data + unit);

			// orgName

			holder.orgName.setText(mList.get(position).getPropertyAsString("orgName"));

			// time

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The server gives time in seconds, so it is multiplied by 1000 for Date. For example,
			// 1500000000 becomes 1500000000000 ms. Note that this format uses one space, unlike
			// mFormat.
			long date = Long.parseLong(mList.get(position).getPropertyAsString("time")) * 1000;
			String time = format.format(new Date(date));

			holder.time.setText(time);

			// state

			if (mList.get(position).getPropertyAsString("level").equals("0")) {
				holder.state.setText(getString(R.string.history_warning));
				holder.state.setBackgroundResource(R.drawable.history_warning_item_warning);
			} else {
				holder.state.setText(getString(R.string.history_pre));
				holder.state.setBackgroundResource(R.drawable.history_warning_item_pre);
			}

			// msg

			String msg = mList.get(position).getPropertyAsString("messageDigest");
			// A digest that comes back as the text "anyType{}" is treated as empty and replaced by
			// the no-message string.
			if (msg.equals("anyType{}")) {
				msg = getString(R.string.history_warning_null);
			}

			holder.msg.setText(msg);
			// Selecting the message view lets its text scroll when it is too long to fit, if the
			// layout uses marquee.
			holder.msg.setSelected(true);

			return convertView;
		}

	}

	private class viewHolder {
		private TextView isDealed, data, orgName, time, state, msg;
	}

	private class searchHistoryWarningTask extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		/**
		 * Cancels the running search with interruption and clears the field, so the Search click
		 * can create a new task.
		 */
		private void stop() {
			if (mSearchTask != null) {
				mSearchTask.cancel(true);
				mSearchTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject param = new SoapObject();
			// entityId comes from the launching intent. The beginTime and endTime values below are
			// the label times converted to epoch seconds.
			param.addProperty("entityId", getIntent().getStringExtra("entityId"));

			param.addProperty("sensorNo", "-1");
			param.addProperty("isDealed", "255");
			param.addProperty("level", "-1");
			try {
				// If either label fails to parse, the request is still sent without beginTime and
				// endTime.
				long beginTime = mFormat.parse(mStart.getText().toString()).getTime() / 1000;
				long endTime = mFormat.parse(mEnd.getText().toString()).getTime() / 1000;
				param.addProperty("beginTime", beginTime);
				param.addProperty("endTime", endTime);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			param.addProperty("startLine", "1");
			param.addProperty("count", "0");

			SoapObject soapObject = new SoapObject(
					"http://tempuri.org/ns-operator.xsd",
					"UDCCUQueryHistoryAlarms");

			soapObject.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());

			soapObject.addProperty("param", param);
			SoapSerializationEnvelope se = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet and implicitTypes set how ksoap2 writes the envelope for the service. Both
			// tasks set them the same way.
			se.dotNet = true;
			se.bodyOut = soapObject;
			se.implicitTypes = true;

			HttpTransportSE ht = new HttpTransportSE("http://udc.example:4533/operator/?wsdl");
			ht.debug = true;

			SoapObject object;

			try {
				// IO, XML parse, null and cast failures all collapse to a null result, which
				// onPostExecute reports as a network error.
				ht.call(null, se);
				object = (SoapObject) se.bodyIn;
			} catch (IOException e) {
				e.printStackTrace();
				object = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				object = null;
			} catch (NullPointerException | ClassCastException e) {
				e.printStackTrace();
				object = null;
			}

			return object;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			// Cleared here so the next Search click sees no task still in flight.
			mSearchTask = null;
			if (result != null) {
				// The list is refreshed only when CommonUtils.codeFlag accepts the numeric "code"
				// property. A missing or non-numeric code makes parseInt throw on the main thread.
				if (CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						HistoryWarningActivity.this, false)) {

					mTemp.clear();
					mList.clear();

					// Only properties whose string form contains "anyType" are kept, and each is
					// cast to SoapObject as one alarm record. Scalar properties such as code are
					// skipped this way.
					for (int i = 0; i < result.getPropertyCount(); i++) {
						if (result.getPropertyAsString(i).contains("anyType")) {
							mTemp.add((SoapObject) result.getProperty(i));
						}
					}

					// The filter is reapplied by comparing mTypeName against the same labels
					// getView writes for isDealed "0" and "1". Any other label, such as the
					// initial one, shows everything.
					if (mTypeName.getText().toString().equals("未处理")) {
						for (SoapObject temp : mTemp) {
							if (temp.getPropertyAsString("isDealed").equals("0")) {
								mList.add(temp);
							}
						}
					} else if (mTypeName.getText().toString().equals("已处理")) {
						for (SoapObject temp : mTemp) {
							if (temp.getPropertyAsString("isDealed").equals("1")) {
								mList.add(temp);
							}
						}
					} else {
						for (SoapObject temp : mTemp) {
							mList.add(temp);
						}
					}

					mAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(HistoryWarningActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
			// Dismissed on every path, success or failure, which also closes the dialog left up by
			// loginTask.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

	}

	/**
	 * Logs in again with the stored credentials before searching, so the search runs with a
	 * current sessionId.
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
			param.addProperty("userName", AnFangApplication.mUserInfo.getLoginUserName());
			param.addProperty("password", AnFangApplication.mUserInfo.getLoginPassWord());

			SoapObject soapObject = new SoapObject("http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
			soapObject.addProperty("param", param);
			SoapSerializationEnvelope se = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			se.dotNet = true;
			se.bodyOut = soapObject;
			se.implicitTypes = true;

			HttpTransportSE ht = new HttpTransportSE("http://udc.example:4533/public/?wsdl");

			SoapObject object;

			try {
				ht.call(null, se);
				object = (SoapObject) se.bodyIn;
			} catch (IOException e) {
				object = null;
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				object = null;
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				object = null;
				e.printStackTrace();
			}

			return object;
		}

		/**
		 * Cancels the running login with interruption and clears the field, matching
		 * searchHistoryWarningTask.stop.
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

			mLoginTask = null;
			// Only code 200 counts as success here. Success saves the new user info and then
			// chains the search, leaving the progress dialog up for the search to dismiss. Any
			// failure closes the dialog and shows the network error toast.
			if (result != null && 200 == Integer.parseInt(result.getPropertyAsString("code"))) {
				AnFangApplication.mUserInfo.saveUserInfo(result);
				mSearchTask = new searchHistoryWarningTask();
				mSearchTask.execute();
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(HistoryWarningActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}

		}

	}

}
