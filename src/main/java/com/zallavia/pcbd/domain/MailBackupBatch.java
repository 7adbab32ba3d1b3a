/*
 * Records one mail backup batch: a backup id, the user and device, a policy name, the user who
 * restores, a folder flag and a status String. A nested enum supplies a status constant, but the
 * field stays a free String.
 */
package com.zallavia.pcbd.domain;

public class MailBackupBatch {

	private String backupId;
	private String deviceUUID;
	private boolean folder;
	private String officePolicyName;
	private String restoreByUserName;
	private String status;
	private String userName;

	/**
	 * STARTED is the only constant, and setStatus accepts any String, so writing this status means
	 * passing STARTED.name().
	 */
	public enum STATUS {
		STARTED
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getOfficePolicyName() {
		return officePolicyName;
	}

	public void setOfficePolicyName(String officePolicyName) {
		this.officePolicyName = officePolicyName;
	}

	public String getRestoreByUserName() {
		return restoreByUserName;
	}

	public void setRestoreByUserName(String restoreByUserName) {
		this.restoreByUserName = restoreByUserName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
