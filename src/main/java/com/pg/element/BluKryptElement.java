/*
 * Carries one file's details as a mutable bean: cloud, user, device and gateway names, several
 * file paths and the size, osType, a modified value and versionsToKeep. References default to null
 * and fileSize to 0.
 */
package com.pg.element;

public class BluKryptElement {

	private String cloudName;
	private String deviceUUID;
	/**
	 * fileCompletePath, filePath, fileName and fileTmpPath are independent strings. Nothing here
	 * joins or checks them, so callers must set each one they rely on.
	 */
	private String fileCompletePath;
	private String fileName;
	private String filePath;
	private long fileSize;
	private String fileTmpPath;
	private String gatewayName;
	/**
	 * modified is a String, not a timestamp, and is returned exactly as set.
	 */
	private String modified;
	private String osType;
	private String userName;
	/**
	 * Held as a String, so turning it into a count, and handling null or non-numeric text, falls
	 * to the code that reads it.
	 */
	private String versionsToKeep;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileTmpPath() {
		return fileTmpPath;
	}

	public void setFileTmpPath(String fileTmpPath) {
		this.fileTmpPath = fileTmpPath;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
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

	public String getVersionsToKeep() {
		return versionsToKeep;
	}

	public void setVersionsToKeep(String versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
	}
}
