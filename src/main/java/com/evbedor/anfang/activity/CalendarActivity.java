/*
 * Lets the user pick a date on a CalendarView and a clock time on three PickerViews, starting from
 * the "time" extra and returning the combined value as the "time" result extra. The incoming
 * string is split in two: the date part seeds mResult and the calendar, and the time part seeds
 * the hour, minute and second pickers. Calendar taps replace the date held in mResult, and picker
 * selections update the three time strings. The OK button joins them, rejects any moment later
 * than now, and otherwise finishes with RESULT_OK.
 */
package com.evbedor.anfang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.anfang.R;
import com.evbedor.anfang.view.CalendarView;
import com.evbedor.anfang.view.PickerView;
import com.evbedor.anfang.view.TitleBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarActivity extends BaseActivity {

	private TitleBar mTitle;
	private PickerView mHour;
	private TextView mFirst;
	private PickerView mMin;
	private TextView mSecond;
	private PickerView mSec;
	private CalendarView mCalendar;
	private ImageView mCalendarPre;
	private ImageView mCalendarNext;
	private TextView mCalendarYear;
	private TextView mCalendarMonth;
	private Button mBtn;
	
	/**
	 * Holds only the yyyy-MM-dd date between taps; the OK handler appends the time to it and
	 * removes that time again when the value is rejected.
	 */
	private StringBuilder mResult;
	/**
	 * Current two-digit picker values, seeded from the incoming time and overwritten by each
	 * picker's onSelect.
	 */
	private String mHourStr;
	private String mMinStr;
	private String mSecStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_layout);
		findViews();
		initViews();
	}
	
	
	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
		mCalendar = (CalendarView) findViewById(R.id.calendar);
		mCalendarPre = (ImageView) findViewById(R.id.calendar_preview);
		mCalendarNext = (ImageView) findViewById(R.id.calendar_next);
		mCalendarYear = (TextView) findViewById(R.id.calendar_year);
		mCalendarMonth = (TextView) findViewById(R.id.calendar_month);
		mHour = (PickerView) findViewById(R.id.hour_pv);
		mMin = (PickerView) findViewById(R.id.minute_pv); 
		mSec = (PickerView) findViewById(R.id.second_pv); 
		mFirst = (TextView) findViewById(R.id.first_semicolon);
		mSecond = (TextView) findViewById(R.id.second_semicolon);
		mBtn = (Button) findViewById(R.id.calendar_ok);
	}
	
	private void initViews() {
		mResult = new StringBuilder();
		// Colon text size scales with the separator's layout height, so a height of 85 gives a
		// text size of 10.
		int height = mFirst.getLayoutParams().height;
		float size = height / 8.5f;
		mFirst.setTextSize(size);
		mSecond.setTextSize(size);
		
		// The "time" extra must be "yyyy-MM-dd  HH:mm:ss" with two spaces; splitting on them puts
		// the date in now[0] and the clock time in now[1].
		String[] now = getIntent().getStringExtra("time").split("  ");
		String nows[] = now[1].split(":");
		mHourStr = nows[0];
		mMinStr = nows[1];
		mSecStr = nows[2];
		List<String> hour = new ArrayList<String>();
		List<String> minute = new ArrayList<String>();
		int i;
		// Index i holds i zero-padded to two digits, so a parsed value doubles as a picker index:
		// "08" parses to 8, which selects the label "08".
		for (i = 0; i < 24; i++) {
			hour.add(i < 10 ? "0" + i : "" + i);
		}
		for (i = 0; i < 60; i++) {
			minute.add(i < 10 ? "0" + i : "" + i);
		}
		mHour.setData(hour);
		mHour.setSelected(Integer.parseInt(nows[0]));
		mMin.setData(minute);
		mMin.setSelected(Integer.parseInt(nows[1]));
		mSec.setData(minute);
		mSec.setSelected(Integer.parseInt(nows[2]));
		mResult.append(now[0]);
		
		// Only types 1 and 2 call setTitle, each with its own fixed title; other values skip it.
		int type = getIntent().getIntExtra("type", 0);
		if(type == 1) {
			mTitle.setTitle("开始时间");
		} else if(type == 2) {
			mTitle.setTitle("结束时间");
		} 
		mTitle.setMore();
		mTitle.setBack(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    finish();
			}
		});
		// Uses the same two-space pattern as the incoming extra; on a parse failure setDate is
		// skipped and only the stack trace is printed.
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		try {
			Date date = mFormat.parse(getIntent().getStringExtra("time"));
			mCalendar.setDate(date);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		mCalendar.setSelectMore(false);
		// The year-month string is split on '-' with the year first; the arrow handlers below do
		// the same with the strings returned by clickLeftMonth and clickRightMonth.
		String yam[] = mCalendar.getYearAndmonth().split("-");
	    mCalendarYear.setText(yam[0] + "年");
	    mCalendarMonth.setText(yam[1] + "月");
	    
	    mCalendarPre.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String syam[] = mCalendar.clickLeftMonth().split("-");
			    mCalendarYear.setText(syam[0] + "年");
			    mCalendarMonth.setText(syam[1] + "月");
			}
		});
	    
	    mCalendarNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String syam[] = mCalendar.clickRightMonth().split("-");
			    mCalendarYear.setText(syam[0] + "年");
			    mCalendarMonth.setText(syam[1] + "月");
			}
		});
	    
	    mCalendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {

			@Override
			public void OnItemClick(Date selectedStartDate, Date selectedEndDate,Date downDate) {
				// A fresh builder drops any earlier date, so mResult holds only the last tapped
				// day; the start and end dates are not used.
				mResult = new StringBuilder();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				mResult.append(format.format(downDate));
			}
		});
	    
	    // Selections only update the strings; the full value is built when OK is tapped.
	    mHour.setOnSelectListener(new PickerView.onSelectListener() {

			@Override
			public void onSelect(String text) {
				mHourStr = text;
			}
		
		});
	    
	    mMin.setOnSelectListener(new PickerView.onSelectListener() {

			@Override
			public void onSelect(String text) {
				mMinStr = text;
			}
		
		});
	    
	    mSec.setOnSelectListener(new PickerView.onSelectListener() {

			@Override
			public void onSelect(String text) {
				mSecStr = text;
			}
		
		});
	    
	    mBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Marks where the date ends so the appended time can be cut off again.
				int dateLength = mResult.length();
				mResult.append("  " + mHourStr + ":" + mMinStr + ":" + mSecStr);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
				try {
					Date time = format.parse(mResult.toString());
					Date date = new Date();
					// Compared with the device clock at the moment of the tap; a time equal to now
					// passes.
					if(time.after(date)) {
						Toast.makeText(CalendarActivity.this, "不能超过当前时间", Toast.LENGTH_SHORT).show();
						// drop the appended time so only the date stays
						mResult.delete(dateLength, mResult.length());
						return;
					}
					bundle.putString("time", mResult.toString());
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
