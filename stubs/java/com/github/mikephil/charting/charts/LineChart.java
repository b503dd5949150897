// Stand-in for the outside MPAndroidChart library (com.github.mikephil.charting), written from its callers in this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * A plain line chart: keeps the data it is given and draws each data set as a polyline in its
 * colour, x by entry index over the x labels, y over the left axis range (or the data's range).
 */
public class LineChart extends View {

	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis();
	private final YAxis mAxisRight = new YAxis();
	private final Legend mLegend = new Legend();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LineData mData;
	private boolean mTouchEnabled = true;
	private boolean mDrawGridBackground;
	private String mDescription = "";

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(LineData data) {
		mData = data;
		invalidate();
	}

	public LineData getData() {
		return mData;
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public Legend getLegend() {
		return mLegend;
	}

	/**
	 * Only stored: this stub handles no touch at all, unlike MPAndroidChart, where true lets the
	 * user drag, scale and highlight the chart.
	 */
	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
		invalidate();
	}

	/**
	 * Only stored and never drawn here; MPAndroidChart draws the description text in a corner of
	 * the chart.
	 */
	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * Draws only lines and circles; unlike MPAndroidChart, no axes, labels, grid lines, legend or
	 * value texts appear.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDrawGridBackground) {
			canvas.drawColor(Color.rgb(240, 240, 240));
		}
		if (mData == null) {
			return;
		}
		float min = mAxisLeft.getAxisMinValue();
		float max = mAxisLeft.getAxisMaxValue();
		float dataMin = Float.MAX_VALUE;
		float dataMax = -Float.MAX_VALUE;
		for (LineDataSet set : mData.getDataSets()) {
			for (Entry e : set.getYVals()) {
				dataMin = Math.min(dataMin, e.getVal());
				dataMax = Math.max(dataMax, e.getVal());
			}
		}
		if (Float.isNaN(min)) {
			min = dataMin;
		}
		if (Float.isNaN(max)) {
			max = dataMax;
		}
		if (!(max > min)) {
			max = min + 1f;
		}
		float density = getResources().getDisplayMetrics().density;
		float pad = 8f * density;
		float w = getWidth() - 2 * pad;
		float h = getHeight() - 2 * pad;
		int steps = Math.max(mData.getXVals().size() - 1, 1);
		for (LineDataSet set : mData.getDataSets()) {
			Path path = new Path();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(set.getColor());
			mPaint.setStrokeWidth(set.getLineWidth() * density);
			for (Entry e : set.getYVals()) {
				float x = pad + e.getXIndex() * w / steps;
				float y = pad + h - (e.getVal() - min) * h / (max - min);
				if (path.isEmpty()) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			canvas.drawPath(path, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(set.getCircleColor());
			for (Entry e : set.getYVals()) {
				canvas.drawCircle(pad + e.getXIndex() * w / steps,
						pad + h - (e.getVal() - min) * h / (max - min), set.getCircleSize() * density, mPaint);
			}
		}
	}
}
