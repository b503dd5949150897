/*
 * One point of a chart, kept as strings: sensor name, value, time and threshold. Nothing is parsed
 * here. Serializable lets lists of points travel inside an Intent or Bundle.
 */
package com.evbedor.anfang.data;

import java.io.Serializable;

/**
 * 曲线图的一条数据
 */
public class ChartInfo implements Serializable {

	private String sensorName;
	private String data;
	private String time;
	private String threshold;

	public String getSensorName() {
		return sensorName;
	}

	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getThreshold() {
		return threshold;
	}

	public void setThreshold(String threshold) {
		this.threshold = threshold;
	}
}
