/*
 * Describes one registered device of a user: its name, type, OS type, UUID, a temp path, a
 * destination collection name and two flags, with a MongoDB ObjectId identity. A nested enum
 * defines a single device type constant, while the deviceType field itself is a free String.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class Device {

	/**
	 * Defaults to false; the flag only marks the record, and this class removes nothing.
	 */
	private boolean deleted;
	private String destCollection;
	private String deviceName;
	private String deviceTempPath;
	private String deviceType;
	private String deviceUUID;
	private ObjectId id;
	/**
	 * Only stored here; this class does no path conversion itself.
	 */
	private boolean lowercasePathConversionEnabled;
	private String osType;
	private String userName;

	/**
	 * ONEDRIVE is the only constant; its name() gives a String that could be compared with
	 * deviceType, but nothing here links the two.
	 */
	public enum TYPE {
		ONEDRIVE
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceTempPath() {
		return deviceTempPath;
	}

	public void setDeviceTempPath(String deviceTempPath) {
		this.deviceTempPath = deviceTempPath;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public boolean isLowercasePathConversionEnabled() {
		return lowercasePathConversionEnabled;
	}

	public void setLowercasePathConversionEnabled(boolean lowercasePathConversionEnabled) {
		this.lowercasePathConversionEnabled = lowercasePathConversionEnabled;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
