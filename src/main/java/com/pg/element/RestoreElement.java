/*
 * Mutable holder of restore parameters: backup and batch ids, cloud name, device path and UUID,
 * file name, and an all-versions flag. Accessors are plain and unchecked, so strings stay null
 * until set.
 */
package com.pg.element;

public class RestoreElement {

	private String backupId;
	private String cloudName;
	private String devicePath;
	private String deviceUUID;
	/**
	 * Primitive boolean, so an element whose setter was never called reads false, not null.
	 */
	private boolean downloadAllVersions;
	private String fileName;
	private String restoreBatchId;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public boolean isDownloadAllVersions() {
		return downloadAllVersions;
	}

	public void setDownloadAllVersions(boolean downloadAllVersions) {
		this.downloadAllVersions = downloadAllVersions;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getRestoreBatchId() {
		return restoreBatchId;
	}

	public void setRestoreBatchId(String restoreBatchId) {
		this.restoreBatchId = restoreBatchId;
	}
}
