// Stand-in for the outside MPAndroidChart library (com.github.mikephil.charting), written from its callers in this app.
package com.github.mikephil.charting.components;

/** A y axis of a chart: whether it is shown and the value range it spans (NaN = from the data). */
public class YAxis {

	private boolean mEnabled = true;
	private float mMax = Float.NaN;
	private float mMin = Float.NaN;

	/**
	 * Only stored: this stub's chart draws no axis, unlike MPAndroidChart.
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setAxisMaxValue(float max) {
		mMax = max;
	}

	public void setAxisMinValue(float min) {
		mMin = min;
	}

	public float getAxisMaxValue() {
		return mMax;
	}

	public float getAxisMinValue() {
		return mMin;
	}

	/** The stand-in draws no limit lines, so there are none to remove. */
	public void removeAllLimitLines() {
	}
}
