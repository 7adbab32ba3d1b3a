/*
 * Mutable holder, through plain getters and setters, for a file's device UUID, list of chunk
 * strings, complete path, name and MD5 checksum; nothing is checked or derived, so each field
 * stays null until its setter runs.
 */
package com.pg.element;

import java.util.List;

public class ChunkFileElement {

	private String deviceUUID;
	private List<String> fileChunks;
	private String fileCompletePath;
	private String fileName;
	private String md5checksum;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public List<String> getFileChunks() {
		return fileChunks;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show through
	 * getFileChunks.
	 */
	public void setFileChunks(List<String> fileChunks) {
		this.fileChunks = fileChunks;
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

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}
}
