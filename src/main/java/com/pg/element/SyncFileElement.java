/*
 * Mutable holder for one file's sync details: path, name, gateway, user, checksum, metadata and
 * size as strings, plus boxed exists, folder and last-modified values. Accessors are plain and
 * unchecked.
 */
package com.pg.element;

public class SyncFileElement {

	/**
	 * Boxed Boolean, so getExists returns null until set, and a bare if (getExists()) then throws
	 * NullPointerException; the same holds for getFolder.
	 */
	private Boolean exists;
	private String fileCompletePath;
	private String fileName;
	private Boolean folder;
	private String gatewayName;
	/**
	 * Boxed Long, null until set, unlike the primitive sharedTimeStamp in SharedFileImageElement.
	 */
	private Long lastModifiedTimestamp;
	private String md5checksum;
	private String metaData;
	/**
	 * Size is kept as text, not a number; nothing in this class parses it.
	 */
	private String size;
	private String userName;

	public Boolean getExists() {
		return exists;
	}

	public void setExists(Boolean exists) {
		this.exists = exists;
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

	public Boolean getFolder() {
		return folder;
	}

	public void setFolder(Boolean folder) {
		this.folder = folder;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public Long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(Long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
