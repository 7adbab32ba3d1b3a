/*
 * Mutable holder for a shared file's cloud name, device path, file name, user name, download flag
 * and timestamp, with plain unchecked accessors.
 */
package com.pg.element;

public class SharedFileImageElement {

	private String cloudName;
	private String devicePath;
	private String fileName;
	/**
	 * False until setSharedForDownload(true) is called.
	 */
	private boolean sharedForDownload;
	/**
	 * A primitive long whose unit this class does not fix; 0 until set.
	 */
	private long sharedTimeStamp;
	private String userName;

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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isSharedForDownload() {
		return sharedForDownload;
	}

	public void setSharedForDownload(boolean sharedForDownload) {
		this.sharedForDownload = sharedForDownload;
	}

	public long getSharedTimeStamp() {
		return sharedTimeStamp;
	}

	public void setSharedTimeStamp(long sharedTimeStamp) {
		this.sharedTimeStamp = sharedTimeStamp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
