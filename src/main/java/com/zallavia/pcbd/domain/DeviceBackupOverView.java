/*
 * Collects summary figures for one device's backups: storage used in two places, a latest version
 * size, a compressed size, a file count and two times. It is a mutable bean; callers set the
 * figures, and nothing here derives one from another.
 */
package com.zallavia.pcbd.domain;

public class DeviceBackupOverView {

	private String deviceUUID;
	/**
	 * Unlike lastBackupTime, which is a long, this time is kept as a String, so the two cannot be
	 * compared without parsing.
	 */
	private String firstBkpEndTime;
	/**
	 * The sizes and counts are longs that default to 0, wide enough for byte totals past 2 GiB.
	 */
	private long storageUtilizedInPG;
	private long storageUtilizedInCloud;
	private long latestVersionSize;
	private long pgCompressedSize;
	private long noOfFilesBackedUp;
	private long lastBackupTime;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public long getStorageUtilizedInPG() {
		return storageUtilizedInPG;
	}

	public void setStorageUtilizedInPG(long storageUtilizedInPG) {
		this.storageUtilizedInPG = storageUtilizedInPG;
	}

	public long getStorageUtilizedInCloud() {
		return storageUtilizedInCloud;
	}

	public void setStorageUtilizedInCloud(long storageUtilizedInCloud) {
		this.storageUtilizedInCloud = storageUtilizedInCloud;
	}

	public long getLatestVersionSize() {
		return latestVersionSize;
	}

	public void setLatestVersionSize(long latestVersionSize) {
		this.latestVersionSize = latestVersionSize;
	}

	public long getPgCompressedSize() {
		return pgCompressedSize;
	}

	public void setPgCompressedSize(long pgCompressedSize) {
		this.pgCompressedSize = pgCompressedSize;
	}

	public long getNoOfFilesBackedUp() {
		return noOfFilesBackedUp;
	}

	public void setNoOfFilesBackedUp(long noOfFilesBackedUp) {
		this.noOfFilesBackedUp = noOfFilesBackedUp;
	}

	public long getLastBackupTime() {
		return lastBackupTime;
	}

	public void setLastBackupTime(long lastBackupTime) {
		this.lastBackupTime = lastBackupTime;
	}
}
