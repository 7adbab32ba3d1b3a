/*
 * Carries restore progress counts for one batch and device as a mutable bean of plain getters and
 * setters, with no checks on any value.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class RestoreProgressEvents {

	private String batchId;
	private String deviceUUID;
	/**
	 * A bson ObjectId key, null until setId is called.
	 */
	private ObjectId id;
	/**
	 * The three counts are primitive longs, so an unset count reads as 0, never null; nothing here
	 * keeps them non-negative or checks that the folder count stays within the total.
	 */
	private long totalNoOfFilesForRestore;
	private long totalNoOfRestoreFilesForFolder;
	private long totalsize;

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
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

	public long getTotalNoOfFilesForRestore() {
		return totalNoOfFilesForRestore;
	}

	public void setTotalNoOfFilesForRestore(long totalNoOfFilesForRestore) {
		this.totalNoOfFilesForRestore = totalNoOfFilesForRestore;
	}

	public long getTotalNoOfRestoreFilesForFolder() {
		return totalNoOfRestoreFilesForFolder;
	}

	public void setTotalNoOfRestoreFilesForFolder(long totalNoOfRestoreFilesForFolder) {
		this.totalNoOfRestoreFilesForFolder = totalNoOfRestoreFilesForFolder;
	}

	public long getTotalsize() {
		return totalsize;
	}

	public void setTotalsize(long totalsize) {
		this.totalsize = totalsize;
	}
}
