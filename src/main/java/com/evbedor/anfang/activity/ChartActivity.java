/*
 * Reads ChartInfo readings from the "data" extra and sorts them into four lists (leakage current,
 * current, temperature and energy) by keywords in the sensor name. Each non-empty list is drawn on
 * its own LineChart. The "type" extra chooses between keeping every reading and keeping only
 * readings whose sensor name equals it. The "choice" extra can then hide all charts but one.
 * setData builds the x axis from the distinct reading times and one coloured line per sensor. It
 * uses mStr for the legend labels and mTemp for one sensor's readings, and both are emptied again
 * before it returns.
 */
package com.evbedor.anfang.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daoshun.lib.util.DensityUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.evbedor.anfang.R;
import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.data.ChartInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChartActivity extends BaseActivity {

	/**
	 * Charts for mCRList, mCList, mTList and mKList in that order.
	 */
	private LineChart mCurrentRest;
	private LineChart mCurrent;
	private LineChart mTemperature;
	private LineChart mKwh;
	private ImageView mBack;
	
	/**
	 * Scratch buffer reused by setData for the readings of one sensor at a time.
	 */
	private List<ChartInfo> mTemp;
	
	private List<ChartInfo> mCRList;
	private List<ChartInfo> mCList;
	private List<ChartInfo> mTList;
	private List<ChartInfo> mKList;
	
	/**
	 * Comma-joined legend labels built by setData; it is always empty again when setData returns,
	 * so each chart starts fresh.
	 */
	private String mStr = "";
	
	/**
	 * Largest reading per list, starting at 0; only larger values raise it, so a list of zero or
	 * negative readings keeps 0.
	 */
	private float mCRmax;
	private float mCmax;
	private float mTmax;
	private float mKmax;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart_layout);
		findViews();
		initViews();
	}
	
	
	private void findViews() {
		mBack = (ImageView) findViewById(R.id.chart_back);
		mCurrentRest = (LineChart) findViewById(R.id.chart_current_rest);
		mCurrent = (LineChart) findViewById(R.id.chart_current);
		mTemperature = (LineChart) findViewById(R.id.chart_temperature);
		mKwh = (LineChart) findViewById(R.id.chart_kwh);
	}
	
	private void initViews() {
		// Each chart is as tall as the screen width minus the status bar and 15 dp; for example, a
		// width of 1080 px, a 75 px status bar and 45 px for 15 dp give 960 px.
		int height = Settings.DISPLAY_WIDTH - Settings.STATUS_BAR_HEIGHT - DensityUtils.dp2px(mBaseActivity, 15f);
		mCurrentRest.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		mCurrent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		mTemperature.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		mKwh.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    finish();
			}
		});
		
		mCRList = new ArrayList<ChartInfo>();
		mCList = new ArrayList<ChartInfo>();
		mTList = new ArrayList<ChartInfo>();
		mKList = new ArrayList<ChartInfo>();
		mCRmax = 0;
		mCmax = 0;
		mTmax = 0;
		mKmax = 0;
		
		String type = getIntent().getStringExtra("type");
		List<ChartInfo> list = new ArrayList<ChartInfo>();
		// Without a "data" extra the list stays empty, so every list-driven chart is hidden below.
		if(getIntent().getSerializableExtra("data") != null) {
			list = (List<ChartInfo>) getIntent().getSerializableExtra("data");
		}
		
		// These two type values keep every reading; any other value is matched against the exact
		// sensor name.
		if(type.equals("全部") || type.equals("传感器类型")) {
			Iterator iterator = list.iterator();
			while(iterator.hasNext()) {
				ChartInfo temp = (ChartInfo) iterator.next();
				// Readings without a time are skipped because setData places each point by its
				// time label.
				if(temp.getTime() == null || temp.getTime().trim().length() == 0) 
					continue;
				// Checks run in this order, so a name that matches several keywords lands in the
				// first matching list and a name that matches none counts as current; getData must
				// parse as a float or parseFloat throws.
				if(temp.getSensorName().contains("温度")) {
					mTList.add(temp);
					float num = Float.parseFloat(temp.getData());
					if(num > mTmax) {
						mTmax = num;
					}
				} else if(temp.getSensorName().contains("电度数")) {
					mKList.add(temp);
					float num = Float.parseFloat(temp.getData());
					if(num > mKmax) {
						mKmax = num;
					}
				} else if(temp.getSensorName().contains("剩余电流") || temp.getSensorName().contains("漏电流")) {
					mCRList.add(temp);
					float num = Float.parseFloat(temp.getData());
					if(num > mCRmax) {
						mCRmax = num;
					}
				} else {
					mCList.add(temp);
					float num = Float.parseFloat(temp.getData());
					if(num > mCmax) {
						mCmax = num;
					}
				}
			}
		} else {
			Iterator iterator = list.iterator();
			while(iterator.hasNext()) {
				ChartInfo temp = (ChartInfo) iterator.next();
				if(temp.getTime() == null || temp.getTime().trim().length() == 0)
					continue;
				if(temp.getSensorName().contains("温度") && temp.getSensorName().equals(type)) {
					mTList.add(temp);
					float num = Float.parseFloat(temp.getData());
					if(num > mTmax) {
						mTmax = num;
					}
				} else if(temp.getSensorName().contains("电度数") && temp.getSensorName().equals(type)) {
					mKList.add(temp);
					float num = Float.parseFloat(temp.getData());
					if(num > mKmax) {
						mKmax = num;
					}
				} else if((temp.getSensorName().contains("剩余电流") || temp.getSensorName().contains("漏电流")) && temp.getSensorName().equals(type)) {
					mCRList.add(temp);
					float num = Float.parseFloat(temp.getData());
					if(num > mCRmax) {
						mCRmax = num;
					}
				} else if(temp.getSensorName().equals(type)){
					mCList.add(temp);
					float num = Float.parseFloat(temp.getData());
					if(num > mCmax) {
						mCmax = num;
					}
				}
			}
		}
		
		// The four chart blocks differ only in their list and maximum: a non-empty list gets a
		// static chart with only a left axis and the x axis at the bottom, and an empty list hides
		// the chart.
		if(mCRList.size() != 0) {
			mCurrentRest.setTouchEnabled(false);
			// enable grid background
			mCurrentRest.setDrawGridBackground(true);
			
			mCurrentRest.getAxisRight().setEnabled(false);
			
			mCurrentRest.setDescription("");
			
			XAxis xl = mCurrentRest.getXAxis();
			xl.setPosition(XAxis.XAxisPosition.BOTTOM);
			
			YAxis leftAxis = mCurrentRest.getAxisLeft();
			
			// The axis top is 120% of the list maximum, so a maximum of 25 gives 30; a maximum of
			// 0 falls back to 10, and the bottom is fixed at -10.
			if(mCRmax == 0) {
				leftAxis.setAxisMaxValue(10f);
			} else {
				leftAxis.setAxisMaxValue(mCRmax * 1.2f);
			}
			
			
			leftAxis.setAxisMinValue(-10f);
			leftAxis.removeAllLimitLines();
			
			mCurrentRest.getXAxis().setAvoidFirstLastClipping(true);
			setData(mCurrentRest, getString(R.string.history_type_current_rest), mCRList);
			
			Legend l = mCurrentRest.getLegend();
			l.setForm(Legend.LegendForm.LINE);
	    } else {
	    	mCurrentRest.setVisibility(View.GONE);
	    }
		
		if(mCList.size() != 0) {
			mCurrent.setTouchEnabled(false);
			// enable grid background
			mCurrent.setDrawGridBackground(true);
			
			mCurrent.getAxisRight().setEnabled(false);
			
			mCurrent.setDescription("");
			
			XAxis xl = mCurrent.getXAxis();
			xl.setPosition(XAxis.XAxisPosition.BOTTOM);
			
			YAxis leftAxis = mCurrent.getAxisLeft();
			if(mCmax == 0) {
				leftAxis.setAxisMaxValue(10f);
			} else {
				leftAxis.setAxisMaxValue(mCmax * 1.2f);
			}
			
			leftAxis.setAxisMinValue(-10f);
			leftAxis.removeAllLimitLines();
			
			mCurrent.getXAxis().setAvoidFirstLastClipping(true);
			setData(mCurrent, getString(R.string.history_type_current), mCList);
			
			Legend l = mCurrent.getLegend();
			l.setForm(Legend.LegendForm.LINE);
	    } else {
	    	mCurrent.setVisibility(View.GONE);
	    }
		
		if(mTList.size() != 0) {
			mTemperature.setTouchEnabled(false);
			// enable grid background
			mTemperature.setDrawGridBackground(true);
			
			mTemperature.getAxisRight().setEnabled(false);
			
			mTemperature.setDescription("");
			
			XAxis xl = mTemperature.getXAxis();
			xl.setPosition(XAxis.XAxisPosition.BOTTOM);
			
			YAxis leftAxis = mTemperature.getAxisLeft();
			if(mTmax == 0) {
				leftAxis.setAxisMaxValue(10f);
			} else {
				leftAxis.setAxisMaxValue(mTmax * 1.2f);
			}
			
			leftAxis.setAxisMinValue(-10f);
			leftAxis.removeAllLimitLines();
			
			mTemperature.getXAxis().setAvoidFirstLastClipping(true);
			setData(mTemperature, getString(R.string.history_type_temperature), mTList);
			
			Legend l = mTemperature.getLegend();
			l.setForm(Legend.LegendForm.LINE);
	    } else {
	    	mTemperature.setVisibility(View.GONE);
	    }
		
		if(mKList.size() != 0) {
			mKwh.setTouchEnabled(false);
			// enable grid background
			mKwh.setDrawGridBackground(true);
			
			mKwh.getAxisRight().setEnabled(false);
			
			mKwh.setDescription("");
			
			XAxis xl = mKwh.getXAxis();
			xl.setPosition(XAxis.XAxisPosition.BOTTOM);
			
			YAxis leftAxis = mKwh.getAxisLeft();
			if(mKmax == 0) {
				leftAxis.setAxisMaxValue(10f);
			} else {
				leftAxis.setAxisMaxValue(mKmax * 1.2f);
			}
			
			leftAxis.setAxisMinValue(-10f);
			leftAxis.removeAllLimitLines();
			
			mKwh.getXAxis().setAvoidFirstLastClipping(true);
			setData(mKwh, getString(R.string.history_type_kwh), mKList);
			
			Legend l = mKwh.getLegend();
			l.setForm(Legend.LegendForm.LINE);
	    } else {
	    	mKwh.setVisibility(View.GONE);
	    }
		
		// This runs after the per-list visibility, so "ma", "a", "t" or "k" shows that one chart
		// even when its list was empty; any value other than these four and "all" leaves all four
		// charts hidden.
		String choice = getIntent().getStringExtra("choice");
		if(!choice.equals("all")) {
			mCurrentRest.setVisibility(View.GONE);
			mCurrent.setVisibility(View.GONE);
			mTemperature.setVisibility(View.GONE);
			mKwh.setVisibility(View.GONE);
			
			if(choice.equals("ma")) {
				mCurrentRest.setVisibility(View.VISIBLE);
			} else if(choice.equals("a")) {
				mCurrent.setVisibility(View.VISIBLE);
			} else if(choice.equals("t")) {
				mTemperature.setVisibility(View.VISIBLE);
			} else if(choice.equals("k")) {
				mKwh.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	private void setData(LineChart chart, String name, List<ChartInfo> list) {

        ArrayList<String> xVals = new ArrayList<String>();
        Iterator iterator = list.iterator();
        // list must hold at least one reading or time stays null and the split below throws; every
        // caller passes a non-empty list.
        String time = null;
        while(iterator.hasNext()) {
        	ChartInfo temp = (ChartInfo) iterator.next();
        	// collect one legend label (name, threshold, unit) per sensor
        	if(!mStr.contains(temp.getSensorName())) {
        		String unit;
        		if(temp.getSensorName().contains("温度")) {
        			unit = "℃";
            	} else if(temp.getSensorName().contains("电度数")) {
            		unit = "KW.H";
            	} else if(temp.getSensorName().contains("剩余电流") 
            			|| temp.getSensorName().contains("漏电流")) {
            		unit = "mA";
            	} else {
            		unit = "A";
            	}
	        	// Each label begins with a comma, so mStr starts with a comma and its split gives
	        	// an empty first entry.
	        	mStr += "," + temp.getSensorName() + "-阀值:" + temp.getThreshold() + unit;
        	}
        	
        	if(time == null) {
        		time = temp.getTime();
        	} else {
        		// The check is made against the whole joined string, so a time that is a substring
        		// of one already collected is not added again.
        		if(!time.contains(temp.getTime())) {
        			time += "," + temp.getTime();
        		}
        	}
        }
        // Labels keep the order in which times first appear, and a label's position becomes the x
        // index of the readings with that time.
        String[] times = time.split(",");
        for (int i = 0; i < times.length; i++) {
            xVals.add(times[i]);
        }
        String[] strs = mStr.split(",");
        mTemp = new ArrayList<ChartInfo>();
        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        String[] colors = {"#000000", "#0000ff", "#ff0000", "#00ff00", "#8a2be2", 
        		"#ff7f50", "#2f4f4f", "#ff1493", "#ffd700", "#ffb6c1"};
        // For each label, the readings whose sensor name occurs in that label, matched by
        // substring, form one line.
        for (int i = 0; i < strs.length; i++) {
        	Iterator its = list.iterator();
        	while(its.hasNext()) {
        		ChartInfo temp = (ChartInfo) its.next();
        		if(strs[i].contains(temp.getSensorName())) {
        			mTemp.add(temp);
	            }
        	}
        	ArrayList<Entry> yVals = new ArrayList<Entry>();
        	for (int j = 0; j < mTemp.size(); j++) {
                // The x index is that of the reading's own time label.
                yVals.add(new Entry(Float.parseFloat(mTemp.get(j).getData()), xVals.indexOf(mTemp.get(j).getTime())));
            }
            
        	LineDataSet set1 = new LineDataSet(yVals, strs[i]);
        	// cycle through the colors when there are more data sets than colors
        	int colorIndex = i;
        	// With ten colours, data set 12 uses 12 % 10 = 2, the third colour.
        	if(i >= colors.length) {
        		colorIndex = i % colors.length;
        	}
        	set1.setColor(Color.parseColor(colors[colorIndex]));
            set1.setCircleColor(Color.parseColor(colors[colorIndex]));
            set1.setLineWidth(1f);
            set1.setCircleSize(3f);
            set1.setDrawCircleHole(false);
            // A value text size of 0 keeps the numbers beside the points from showing.
            set1.setValueTextSize(0f);
            set1.setFillAlpha(65);
            set1.setFillColor(Color.BLACK);	
            
            
            dataSets.add(set1);
            
            // Clearing mTemp keeps one sensor's readings out of the next line; resetting mStr
            // leaves it empty for the next chart's call, since strs already holds the labels.
            mTemp.clear();
            mStr = "";
		}
        
        // The xVals order must match the x indices stored in the entries above.
        LineData data = new LineData(xVals, dataSets);
	
        chart.setData(data);
	}

}
