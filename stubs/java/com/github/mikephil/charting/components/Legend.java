// Stand-in for the outside MPAndroidChart library (com.github.mikephil.charting), written from its callers in this app.
package com.github.mikephil.charting.components;

/** The legend settings of a chart. */
public class Legend {

	public enum LegendForm { LINE }

	private LegendForm mForm = LegendForm.LINE;

	/**
	 * Only stored; this stub draws no legend.
	 */
	public void setForm(LegendForm form) {
		mForm = form;
	}
}
