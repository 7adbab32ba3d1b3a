/*
 * Holds one backup batch: its job type, status and error code, the device it ran for, and progress
 * counters for files and bytes uploaded against the total size to upload. It is a plain bean with
 * no logic.
 */
package com.zallavia.pcbd.domain;

public class BackupBatch {

	private String errorCode;
	private String jobType;
	private String status;
	/**
	 * Both byte counters are longs that start at 0, and nothing here keeps sizeUploaded within
	 * totalSizeToUpload.
	 */
	private long totalSizeToUpload;
	private String deviceUUID;
	/**
	 * The file count is an int, kept separately from the long byte counters.
	 */
	private int noOfFilesUploaded;
	private long sizeUploaded;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public int getNoOfFilesUploaded() {
		return noOfFilesUploaded;
	}

	public void setNoOfFilesUploaded(int noOfFilesUploaded) {
		this.noOfFilesUploaded = noOfFilesUploaded;
	}

	public long getSizeUploaded() {
		return sizeUploaded;
	}

	public void setSizeUploaded(long sizeUploaded) {
		this.sizeUploaded = sizeUploaded;
	}
}
