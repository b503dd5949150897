// Stand-in for the outside MPAndroidChart library (com.github.mikephil.charting), written from its callers in this app.
package com.github.mikephil.charting.data;

import java.util.List;

/** The x labels of a chart and the lines drawn over them. */
public class LineData {

	private final List<String> mXVals;
	private final List<LineDataSet> mDataSets;

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public List<LineDataSet> getDataSets() {
		return mDataSets;
	}
}
