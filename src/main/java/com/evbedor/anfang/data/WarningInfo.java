/*
 * ORMLite entity for one cached alarm, mapped by @DatabaseTable to a table named after the class.
 * Every column is a string except generatedId. SQLite assigns generatedId on insert, so a new
 * object reads 0 until it has been created through a DAO. DatabaseAnFang creates this table the
 * first time the database is opened.
 */
package com.evbedor.anfang.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地缓存的报警信息
 */
@DatabaseTable
public class WarningInfo {

	/**
	 * This field has no setter because ORMLite fills it from the database. It identifies the row
	 * for later updates and deletes.
	 */
	@DatabaseField(generatedId = true)
	private int generatedId;
	@DatabaseField
	private String name;
	@DatabaseField
	private String num;
	@DatabaseField
	private String data;
	@DatabaseField
	private String locationName;
	@DatabaseField
	private String nodeId;
	@DatabaseField
	private String entityID;
	@DatabaseField
	private String time;
	@DatabaseField
	private String orgname;
	@DatabaseField
	private String type;
	@DatabaseField
	private String level;
	@DatabaseField
	private String state;
	@DatabaseField
	private String channel;

	public int getGeneratedId() {
		return generatedId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOrgname() {
		return orgname;
	}

	public void setOrgname(String orgname) {
		this.orgname = orgname;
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

	public void setState(String state) {
		this.state = state;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}
}
