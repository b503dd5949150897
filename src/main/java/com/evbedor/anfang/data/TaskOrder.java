/*
 * Work order with number, status code, start time and realname. It has no setters, so its fields
 * stay null or 0 until they are filled from outside this class.
 */
package com.evbedor.anfang.data;

import java.util.Date;

/**
 * 工单
 */
public class TaskOrder {

	private String orderNo;
	private int status;
	private Date startWorkTime;
	private String realname;

	public String getOrderNo() {
		return orderNo;
	}

	public int getStatus() {
		return status;
	}

	public Date getStartWorkTime() {
		return startWorkTime;
	}

	public String getRealname() {
		return realname;
	}
}
