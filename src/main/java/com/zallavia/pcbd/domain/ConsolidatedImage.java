/*
 * Records one file or folder entry for a user: its name and complete path, created and
 * last-modified timestamps, the ObjectId of its last revision, and a mini cloud flag with a name.
 * FileRevision has a field of this type, so a revision can hold the whole entry object.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class ConsolidatedImage {

	private ObjectId id;
	/**
	 * miniCloud and miniCloudName are set independently; the class does not require a name when
	 * the flag is true.
	 */
	private boolean miniCloud;
	private String userName;
	private String fileName;
	private String fileCompletePath;
	private boolean folder;
	private String miniCloudName;
	/**
	 * Stored as an ObjectId rather than a FileRevision object, and null until set.
	 */
	private ObjectId lastRevisionId;
	/**
	 * Both timestamps are longs that default to 0; the class fixes no unit.
	 */
	private long lastModifiedTimestamp;
	private long createdTime;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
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

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public ObjectId getLastRevisionId() {
		return lastRevisionId;
	}

	public void setLastRevisionId(ObjectId lastRevisionId) {
		this.lastRevisionId = lastRevisionId;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
