// Stand-in for the outside MPAndroidChart library (com.github.mikephil.charting), written from its callers in this app.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** One labelled line of a chart with its drawing style. */
public class LineDataSet {

	private final List<Entry> mYVals;
	private final String mLabel;
	private int mColor = Color.BLACK;
	private int mCircleColor = Color.BLACK;
	private float mLineWidth = 1f;
	private float mCircleSize = 3f;
	private boolean mDrawCircleHole = true;
	private float mValueTextSize;
	private int mFillAlpha;
	private int mFillColor;

	public LineDataSet(List<Entry> yVals, String label) {
		mYVals = yVals;
		mLabel = label;
	}

	public List<Entry> getYVals() {
		return mYVals;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
	}

	public int getCircleColor() {
		return mCircleColor;
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setCircleSize(float size) {
		mCircleSize = size;
	}

	public float getCircleSize() {
		return mCircleSize;
	}

	/**
	 * Only stored, as are the value text size and fill settings; unlike MPAndroidChart, this stub
	 * draws no circle holes or value labels.
	 */
	public void setDrawCircleHole(boolean enabled) {
		mDrawCircleHole = enabled;
	}

	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}

	public void setFillAlpha(int alpha) {
		mFillAlpha = alpha;
	}

	public void setFillColor(int color) {
		mFillColor = color;
	}
}
