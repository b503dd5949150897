// Stand-in for the outside MPAndroidChart library (com.github.mikephil.charting), written from its callers in this app.
package com.github.mikephil.charting.components;

/** The x axis settings of a chart. */
public class XAxis {

	public enum XAxisPosition { BOTTOM }

	private XAxisPosition mPosition = XAxisPosition.BOTTOM;
	private boolean mAvoidFirstLastClipping;

	/**
	 * Only stored; this stub draws no x axis.
	 */
	public void setPosition(XAxisPosition position) {
		mPosition = position;
	}

	public void setAvoidFirstLastClipping(boolean enabled) {
		mAvoidFirstLastClipping = enabled;
	}
}
