/*
 * Records one revision of a user's file or folder: its name and complete path, size, MD5, metadata
 * text, timestamps, device UUID, gateway name and flags, with a MongoDB ObjectId identity. It
 * holds a ConsolidatedImage object itself rather than only its id, which is the reverse of
 * ConsolidatedImage's lastRevisionId.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class FileRevision {

	private boolean compressed;
	private ConsolidatedImage consolidatedImage;
	private ObjectId id;
	private String userName;
	private String fileName;
	private String fileCompletePath;
	/**
	 * Size is a String here, while ChunkDetail keeps its size as an int, so this value must be
	 * parsed before it can be used as a number.
	 */
	private String size;
	private String md5checksum;
	private String metaData;
	/**
	 * A boxed Long, so it can be null, and unboxing a null into a long throws
	 * NullPointerException.
	 */
	private Long lastModifiedTimestamp;
	private String deviceUUID;
	private String gatewayName;
	/**
	 * exists and folder are boxed Booleans that start null, which gives them three states; code
	 * such as if (getFolder()) throws NullPointerException when the value is unset.
	 */
	private Boolean exists;
	private Boolean folder;
	/**
	 * Unlike lastModifiedTimestamp, createdTime is a primitive long and defaults to 0.
	 */
	private long createdTime;

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public ConsolidatedImage getConsolidatedImage() {
		return consolidatedImage;
	}

	public void setConsolidatedImage(ConsolidatedImage consolidatedImage) {
		this.consolidatedImage = consolidatedImage;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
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

	public Long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(Long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public Boolean getExists() {
		return exists;
	}

	public void setExists(Boolean exists) {
		this.exists = exists;
	}

	public Boolean getFolder() {
		return folder;
	}

	public void setFolder(Boolean folder) {
		this.folder = folder;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
