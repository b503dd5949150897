/*
 * ORMLite entity for an alarm the user saved locally. It holds the user name, location, sensor,
 * organisation, value, a note in saveinfo and the isDealed marker, all as strings. DatabaseAnFang
 * creates its table alongside WarningInfo's. Unlike WarningInfo, it exposes setGeneratedId, so a
 * caller can aim an object at an existing row.
 */
package com.evbedor.anfang.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户在本地保存的报警信息
 */
@DatabaseTable
public class WarningSaveInfo {

	/**
	 * Assigned by SQLite on insert. It stays 0 on new objects until they are created through a
	 * DAO.
	 */
	@DatabaseField(generatedId = true)
	private int generatedId;
	@DatabaseField
	private String username;
	@DatabaseField
	private String locationname;
	@DatabaseField
	private String time;
	@DatabaseField
	private String num;
	@DatabaseField
	private String nodeId;
	@DatabaseField
	private String saveinfo;
	@DatabaseField
	private String type;
	@DatabaseField
	private String level;
	@DatabaseField
	private String entityName;
	@DatabaseField
	private String state;
	@DatabaseField
	private String sensorNo;
	@DatabaseField
	private String orgName;
	@DatabaseField
	private String data;
	@DatabaseField
	private String sensor;
	/**
	 * Stored as text rather than boolean, so whatever marker the caller writes is kept verbatim.
	 */
	@DatabaseField
	private String isDealed;

	public int getGeneratedId() {
		return generatedId;
	}

	/**
	 * Lets an object built from scratch point at an existing row, because a DAO update or delete
	 * finds its row by this id.
	 */
	public void setGeneratedId(int generatedId) {
		this.generatedId = generatedId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLocationname() {
		return locationname;
	}

	public void setLocationname(String locationname) {
		this.locationname = locationname;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getSaveinfo() {
		return saveinfo;
	}

	public void setSaveinfo(String saveinfo) {
		this.saveinfo = saveinfo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSensorNo() {
		return sensorNo;
	}

	public void setSensorNo(String sensorNo) {
		this.sensorNo = sensorNo;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getSensor() {
		return sensor;
	}

	public void setSensor(String sensor) {
		this.sensor = sensor;
	}

	public String getIsDealed() {
		return isDealed;
	}

	public void setIsDealed(String isDealed) {
		this.isDealed = isDealed;
	}
}
