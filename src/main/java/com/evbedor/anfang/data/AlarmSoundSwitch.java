/*
 * Plain value holder with one boolean per alarm kind that switches its alert sound on or off. All
 * flags start false until their setters are called, and UserDescription carries an instance as its
 * alarmSoundSwitch.
 */
package com.evbedor.anfang.data;

/**
 * 各类报警的提示音开关
 */
public class AlarmSoundSwitch {

	private boolean cableTemperature;
	private boolean cableCurrent;
	private boolean environmentTemperature;
	private boolean residualCurrent;

	public void setCableTemperature(boolean cableTemperature) {
		this.cableTemperature = cableTemperature;
	}

	public void setCaleCurrent(boolean cableCurrent) {
		this.cableCurrent = cableCurrent;
	}

	public void setEnvironmentTemperature(boolean environmentTemperature) {
		this.environmentTemperature = environmentTemperature;
	}

	public void setResidualCurrent(boolean residualCurrent) {
		this.residualCurrent = residualCurrent;
	}
}
