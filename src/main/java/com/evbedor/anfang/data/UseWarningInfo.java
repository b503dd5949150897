/*
 * Read-only push switches per alarm kind. Each getter returns the stored int, and that int is 0
 * when the field was never filled.
 */
package com.evbedor.anfang.data;

/**
 * 用户的报警推送开关,1为开,0为关
 */
public class UseWarningInfo {

	private int temperature;
	private int cableCurrent;
	private int residualCurrent;

	public int getTemperature() {
		return temperature;
	}

	public int getCableCurrent() {
		return cableCurrent;
	}

	public int getResidualCurrent() {
		return residualCurrent;
	}
}
