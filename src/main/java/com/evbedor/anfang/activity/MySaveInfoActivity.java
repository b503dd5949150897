/*
 * Shows saved warning records read from WarningSaveInfoDao, filtered by the search box text, and
 * lets the user open, check, delete or clear them. Each refresh works the same way: list is
 * emptied, refilled from getWarning with the current search text, and myAdapter is told to redraw.
 * The checked rows live in mDelStr. getView reads it to draw check marks, each row's check handler
 * edits it, and the Delete dialog passes it to clearSelectWarning. Row taps open
 * MySaveDetailActivity for type "0" records and AlarmDetailActivity for the others, and an OK
 * return to request 11111 reloads the list.
 */
package com.evbedor.anfang.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.data.WarningSaveInfo;
import com.evbedor.anfang.db.dao.WarningSaveInfoDao;
import com.evbedor.anfang.view.TitleBar;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MySaveInfoActivity extends BaseActivity {
	private TitleBar mTitle;
	private ListView mListView;
	/**
	 * Backing data for myAdapter; it is cleared and refilled in place, never replaced, so the
	 * adapter always reads the same object.
	 */
	private List<WarningSaveInfo> list = new ArrayList<WarningSaveInfo>();
	/**
	 * As an inner class, the adapter reads list and mDelStr from this activity directly.
	 */
	private myAdapter mAdapter = new myAdapter();
	private Button mDelBtn;
	private Button mClearBtn;
	// Generated ids of the checked items, each prefixed with a comma
	private String mDelStr = "";
	private WarningSaveInfoDao mWarningSaveInfoDao;
	private EditText mSearchEt;
	private Button mSearchBtn;
	/**
	 * One Dialog is shared by the Delete and Clear flows; each opening installs a fresh content
	 * view and fresh button listeners, so the flow opened last owns the buttons.
	 */
	private Dialog mFlagDialog;

	/**
	 * Used only for type "0" rows, whose time is in milliseconds; getView sets its zone to GMT+08
	 * before each format.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_save_info_layout);
		// findViews and initViews must run before the query below, because the query reads
		// mSearchEt and the adapter has to be attached to list already.
		findViews();
		initViews();
		try {
			mWarningSaveInfoDao = new WarningSaveInfoDao(
					AnFangApplication.mDatabaseAnFang);
			list.clear();
			list.addAll(mWarningSaveInfoDao.getWarning(mSearchEt.getText()
					.toString()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 11111 is the request code of both startActivityForResult calls in the row tap handler,
		// so only those detail screens can trigger this reload, and only when they return
		// RESULT_OK.
		if (11111 == requestCode && resultCode == RESULT_OK) {
			try {
				list.clear();
				list.addAll(mWarningSaveInfoDao.getWarning(mSearchEt.getText()
						.toString()));
				mAdapter.notifyDataSetChanged();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
		mListView = (ListView) findViewById(R.id.listview);
		mDelBtn = (Button) findViewById(R.id.del_btn);
		mClearBtn = (Button) findViewById(R.id.clear_btn);
		mSearchEt = (EditText) findViewById(R.id.search_et);
		mSearchBtn = (Button) findViewById(R.id.search_btn);
	}

	private void initViews() {
		mTitle.setLeftText(getString(R.string.save_title));
		mTitle.setMore();
		mTitle.setBack(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView.setAdapter(mAdapter);

		mFlagDialog = new Dialog(mBaseActivity);
		mDelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty mDelStr means no row is checked, so a toast is shown instead of the
				// confirmation dialog.
				if (!mDelStr.equals("")) {
					View view = getLayoutInflater().inflate(
							R.layout.delete_dialog, null, false);
					mFlagDialog.show();
					mFlagDialog
							.getWindow()
							.setBackgroundDrawable(
									new ColorDrawable(
											android.graphics.Color.TRANSPARENT));
					mFlagDialog.setContentView(view);
					Button btn_ok = (Button) view
							.findViewById(R.id.delete_ok);
					Button btn_cancel = (Button) view
							.findViewById(R.id.delete_cancel);
					btn_ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// After deleting, the list is reloaded with the current search
								// text. Nothing is checked then, so the Delete button turns grey.
								mWarningSaveInfoDao.clearSelectWarning(mDelStr);
								// The selection is emptied before the reload, so getView draws
								// every row unchecked.
								mDelStr = "";
								list.clear();
								list.addAll(mWarningSaveInfoDao
										.getWarning(mSearchEt.getText()
												.toString()));
								mAdapter.notifyDataSetChanged();
								mDelBtn.setBackgroundResource(R.drawable.grey_btn_bg);
								Toast.makeText(MySaveInfoActivity.this,
										getString(R.string.success_text),
										Toast.LENGTH_SHORT).show();
							} catch (SQLException e) {
								e.printStackTrace();
							}
							mFlagDialog.dismiss();
						}
					});
					btn_cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mFlagDialog.dismiss();
						}
					});
				} else {
					Toast.makeText(MySaveInfoActivity.this, "没有选中的数据",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Clear reuses the delete dialog layout but replaces its title text, and on confirm calls
		// clearWarning instead of clearSelectWarning.
		mClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getLayoutInflater().inflate(R.layout.delete_dialog,
						null, false);
				mFlagDialog.show();
				mFlagDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				mFlagDialog.setContentView(view);
				Button btn_ok = (Button) view.findViewById(R.id.delete_ok);
				Button btn_cancel = (Button) view
						.findViewById(R.id.delete_cancel);
				TextView title = (TextView) view
						.findViewById(R.id.delete_title);
				title.setText("删除所有项？");
				btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							mWarningSaveInfoDao.clearWarning();
							// The reload after clearWarning still passes the search text, so the
							// list shows whatever getWarning returns for that filter.
							mDelStr = "";
							list.clear();
							list.addAll(mWarningSaveInfoDao.getWarning(mSearchEt
									.getText().toString()));
							mAdapter.notifyDataSetChanged();
							mDelBtn.setBackgroundResource(R.drawable.grey_btn_bg);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						Toast.makeText(MySaveInfoActivity.this,
								getString(R.string.success_text),
								Toast.LENGTH_SHORT).show();
						mFlagDialog.dismiss();
					}
				});
				btn_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mFlagDialog.dismiss();
					}
				});
			}
		});
		// Search only reloads list and leaves mDelStr as it is, so ids checked before a new filter
		// stay selected even when their rows are no longer shown, and Delete still passes them on.
		mSearchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					list.clear();
					list.addAll(mWarningSaveInfoDao.getWarning(mSearchEt
							.getText().toString()));
					mAdapter.notifyDataSetChanged();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The record type picks the target. Type "0" passes generatedId and name as
				// strings. Type "1" passes the alarm fields plus isDealed and id, with from set to
				// "mysave1". Any other type passes the alarm fields without those two, with from
				// set to "mysave2", and is started without a result, so returning from it never
				// reloads.
				if (list.get(position).getType().equals("0")) {
					Intent goDetailIntent = new Intent(MySaveInfoActivity.this,
							MySaveDetailActivity.class);
					goDetailIntent.putExtra("generatedId", ""
							+ list.get(position).getGeneratedId());
					goDetailIntent.putExtra("name",
							"" + list.get(position).getLocationname());
					startActivityForResult(goDetailIntent, 11111);
				} else if (list.get(position).getType().equals("1")) {
					Intent goDetailIntent = new Intent(MySaveInfoActivity.this,
							AlarmDetailActivity.class);
					goDetailIntent.putExtra("nodeId", list.get(position).getNodeId());
					goDetailIntent.putExtra("sensorNo", list.get(position).getSensorNo());
					goDetailIntent.putExtra("time", list.get(position).getTime());
					goDetailIntent.putExtra("orgName", list.get(position).getOrgName());
					goDetailIntent.putExtra("entityName", list.get(position)
							.getEntityName());
					goDetailIntent.putExtra("level", list.get(position).getLevel());
					goDetailIntent.putExtra("data", list.get(position).getData());
					goDetailIntent.putExtra("from", "mysave1");
					goDetailIntent.putExtra("sensor", list.get(position).getSensor());
					goDetailIntent.putExtra("isDealed", list.get(position)
							.getIsDealed());
					goDetailIntent.putExtra("id", list.get(position).getNum());
					startActivityForResult(goDetailIntent, 11111);
				}else {
					Intent goDetailIntent = new Intent(MySaveInfoActivity.this,
							AlarmDetailActivity.class);
					goDetailIntent.putExtra("nodeId", list.get(position).getNodeId());
					goDetailIntent.putExtra("sensorNo", list.get(position).getSensorNo());
					goDetailIntent.putExtra("time", list.get(position).getTime());
					goDetailIntent.putExtra("orgName", list.get(position).getOrgName());
					goDetailIntent.putExtra("entityName", list.get(position)
							.getEntityName());
					goDetailIntent.putExtra("level", list.get(position).getLevel());
					goDetailIntent.putExtra("data", list.get(position).getData());
					goDetailIntent.putExtra("from", "mysave2");
					goDetailIntent.putExtra("sensor", list.get(position).getSensor());
					startActivity(goDetailIntent);
				}
			}
		});

	}

	/**
	 * Draws one row per entry in list. Which views are shown and how time, state and sensor data
	 * are formatted depends on the record's type string.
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
			// The id is just the position, so it does not follow a record across reloads.
			return position;
		}

		@SuppressLint({ "SimpleDateFormat", "NewApi" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A newly inflated row stores its child views in a viewHolder in its tag, and a
			// recycled convertView reuses that holder instead of looking the views up again.
			viewHolder fHolder;
			if (convertView == null) {
				fHolder = new viewHolder();
				convertView = LayoutInflater.from(MySaveInfoActivity.this).inflate(
						R.layout.save_item, null, false);
				fHolder.checkBtn = (RelativeLayout) convertView
						.findViewById(R.id.check_btn);
				fHolder.checkImg = (ImageView) convertView
						.findViewById(R.id.check_img);
				fHolder.name = (TextView) convertView.findViewById(R.id.name);
				fHolder.time = (TextView) convertView.findViewById(R.id.time);
				fHolder.state = (TextView) convertView.findViewById(R.id.state);
				
				fHolder.datall = (LinearLayout) convertView
						.findViewById(R.id.mysave_item_data_ll);
				fHolder.data = (TextView) convertView.findViewById(R.id.mysave_item_data);
				fHolder.isdealed = (TextView) convertView.findViewById(R.id.mysave_item_isdealed);
				convertView.setTag(fHolder);
			} else {
				fHolder = (viewHolder) convertView.getTag();
			}
			final viewHolder holder = fHolder;

			// Every bind shows the row's check mark from mDelStr, where the selection is held.
			holder.checkImg.setSelected((mDelStr + ",").contains(","
					+ list.get(position).getGeneratedId() + ","));
			// A recycled row gets the layout's defaults back, as each type below sets only its own views.
			holder.datall.setVisibility(View.GONE);
			holder.isdealed.setVisibility(View.GONE);
			holder.state.setText("");
			holder.state.setBackgroundResource(R.drawable.mysave_warning);
			// The listener is set again on every bind and captures the final position and holder,
			// so a tap always acts on the record the row shows now.
			holder.checkBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.checkImg.isSelected()) {
						holder.checkImg.setSelected(false);
						// Removes ",id" only where a comma or the end follows, so other ids that
						// merely start with the same digits are kept; for example, unchecking 5
						// turns ",12,5,51" into ",12,51".
						mDelStr = mDelStr.replaceAll(","
								+ list.get(position).getGeneratedId() + "(?=,|$)", "");
					} else {
						holder.checkImg.setSelected(true);
						// New ids go at the front; checking 5 and then 12 gives ",12,5". The
						// membership test above appends a comma and looks for ",id,", so ",12,5,"
						// matches 5 but not 2.
						mDelStr = "," + list.get(position).getGeneratedId()
								+ mDelStr;
					}
					// The Delete button is grey while nothing is checked and blue otherwise, the
					// same rule the delete and clear handlers follow when they reset mDelStr.
					if (mDelStr.equals("")) {
						mDelBtn.setBackgroundResource(R.drawable.grey_btn_bg);
					} else {
						mDelBtn.setBackgroundResource(R.drawable.blue_btn_bg);
					}
				}
			});
			
			// Built fresh on every bind with two spaces between date and time and the device's
			// default zone; used for the non-"0" types, whose times are in seconds.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd  HH:mm:ss");
			
			if (list.get(position).getType().equals("0")) {
				holder.name.setText(list.get(position).getLocationname());
				mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
				holder.time.setText(mDateFormat.format(new Date(Long
						.parseLong(list.get(position).getTime()))));
				// The state text is compared with the app's string resources; a state matching
				// neither the normal nor the warning string is drawn as offline.
				if (getString(R.string.information_state_normal).equals(
						list.get(position).getState())) {
					holder.state
							.setBackgroundResource(R.drawable.mysave_normal);
					holder.state
							.setText(getString(R.string.information_state_normal));
				} else if (getString(R.string.information_state_warning).equals(
						list.get(position).getState())) {
					holder.state
							.setBackgroundResource(R.drawable.mysave_warning);
					// On a warning state, level "0" picks one label and any other level picks the
					// other.
					if(list.get(position).getLevel().equals("0")){
						holder.state.setText("主动告警");
					}else {
						holder.state.setText("平台预警");
					}
				} else {
					holder.state
							.setBackgroundResource(R.drawable.mysave_offline);
					holder.state
							.setText(getString(R.string.information_state_offline));
				}
			} else if (list.get(position).getType().equals("1")) {
				if(list.get(position).getLevel().equals("0")){
					holder.state.setText("主动告警");
				}else {
					holder.state.setText("平台预警");
				}
				holder.name.setText(list.get(position).getEntityName());
				// The stored time is in seconds and is multiplied by 1000 for Date; for example,
				// "1500000000" becomes 1500000000000 ms.
				String time = sdf.format(new Date(Long.parseLong(list.get(position).getTime()) * 1000));
				holder.time.setText(time);
				
				holder.datall.setVisibility(View.VISIBLE);
				holder.isdealed.setVisibility(View.VISIBLE);
				
				// The unit is picked by substring checks on the sensor name, in order, so the
				// first match wins; a name matching none of them gets "A".
				String danwei = " ";
				if (list.get(position).getSensor().contains("温度")) {
					danwei = "℃";
				} else if (list.get(position).getSensor().contains("电度数")) {
					danwei = "KW.H";

				} else if (list.get(position).getSensor().contains("剩余电流") || list.get(position).getSensor().contains("漏电流")) {
					danwei = "mA";
				} else {
					danwei = "A";
				}
				holder.data
				.setText(list.get(position).getSensor() + ":" + list.get(position).getData()
						+ danwei);
				// An isDealed value of "0" is shown in red, and any other value in green with the
				// other label.
				if(list.get(position).getIsDealed().equals("0")){
					holder.isdealed.setText("未处理");
					holder.isdealed.setTextColor(Color.parseColor("#b80000"));
				}else {
					holder.isdealed.setText("已处理");
					holder.isdealed.setTextColor(Color.parseColor("#009900"));
				}
			} else {
				// These rows show the data line but keep the handled label hidden, and the state
				// keeps the empty text and warning background set by the reset above.
				holder.datall.setVisibility(View.VISIBLE);
				holder.name.setText(list.get(position).getEntityName());
				String time = sdf.format(new Date(Long.parseLong(list.get(position).getTime()) * 1000));
				holder.time.setText(time);
				
				String danwei = " ";
				if (list.get(position).getSensor().contains("温度")) {
					danwei = "℃";
				} else if (list.get(position).getSensor().contains("电度数")) {
					danwei = "KW.H";

				} else if (list.get(position).getSensor().contains("剩余电流") || list.get(position).getSensor().contains("漏电流")) {
					danwei = "mA";
				} else {
					danwei = "A";
				}
				holder.data
				.setText(list.get(position).getSensor() + ":" + list.get(position).getData()
						+ danwei);
			}
			return convertView;
		}

		/**
		 * Holds the row's child views found once at inflation, so rebinding a recycled row skips
		 * findViewById.
		 */
		class viewHolder {
			RelativeLayout checkBtn;
			ImageView checkImg;
			TextView name;
			TextView time;
			TextView state;
			LinearLayout datall;
			TextView data;
			TextView isdealed;
		}
	}
}
