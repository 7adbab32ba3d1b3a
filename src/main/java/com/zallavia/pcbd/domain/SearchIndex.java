/*
 * Describes one file or folder entry for search: the cloud and device it belongs to, its
 * file-system path and name, its size, status and modified time, and flags for backup, sync,
 * folder and presence. It is a mutable bean; every field has a plain getter and setter with no
 * validation or conversion, so Strings and ids are null and booleans false until set.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class SearchIndex {

	private String abstractFolderUrl;
	private boolean backup;
	/**
	 * An int, so an unset id reads as 0, while cloudName beside it stays null until set; nothing
	 * here keeps the two consistent.
	 */
	private int cloudId;
	private String cloudName;
	/**
	 * Two bson ObjectId references sit beside the String deviceUUID; the class does not check that
	 * deviceId and deviceUUID name the same device.
	 */
	private ObjectId consolidatedImageId;
	private ObjectId deviceId;
	private String deviceName;
	private String deviceType;
	private String deviceUUID;
	private String fileName;
	private boolean folder;
	private String fsPath;
	/**
	 * Kept as a String, not a number or date, so no format is enforced; any ordering by it
	 * compares text.
	 */
	private String lastModifiedTime;
	/**
	 * Like backup and folder, these flags are primitive booleans that default to false.
	 */
	private boolean miniCloud;
	private boolean present;
	/**
	 * A String, not a number: no unit is fixed here, and comparing two sizes as text puts "9"
	 * after "10".
	 */
	private String size;
	/**
	 * A free String; no allowed values are checked here.
	 */
	private String status;
	private boolean sync;
	private String userName;

	public String getAbstractFolderUrl() {
		return abstractFolderUrl;
	}

	public void setAbstractFolderUrl(String abstractFolderUrl) {
		this.abstractFolderUrl = abstractFolderUrl;
	}

	public boolean isBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public ObjectId getConsolidatedImageId() {
		return consolidatedImageId;
	}

	public void setConsolidatedImageId(ObjectId consolidatedImageId) {
		this.consolidatedImageId = consolidatedImageId;
	}

	public ObjectId getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(ObjectId deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getFsPath() {
		return fsPath;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
