/*
 * Carries one restore progress snapshot as a mutable bean. It holds batch, device, user and folder
 * identifiers next to running counts and percentages, both for the current folder and for the
 * restore as a whole. It performs no validation or arithmetic of its own.
 */
package com.zallavia.paracloud.element;

public class RestoreProgressEventsElement {

	private String batchId;
	private String currentFolderPath;
	private String deviceUUID;
	private String folderName;
	/**
	 * Counts and percentages are stored exactly as given. Nothing ties restoredFiles to
	 * totalNoOfFilesForRestore, and nothing ties restoredFilesForFolder to
	 * totalNoOfRestoreFilesForFolder. Nothing keeps the percentage fields between 0 and 100
	 * either, so whoever fills the object must keep these pairs consistent.
	 */
	private int restoredFiles;
	/**
	 * This count is an int while its folder total below is a long. Code that compares the two sees
	 * the int widened to long.
	 */
	private int restoredFilesForFolder;
	private long restoredPctForFolder;
	/**
	 * size is an int and carries no unit of its own. Every int value is accepted, including zero
	 * and negative numbers.
	 */
	private int size;
	private String subject;
	private long totalNoOfFilesForRestore;
	private long totalNoOfRestoreFilesForFolder;
	private long totalRestorePct;
	private String userName;

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getCurrentFolderPath() {
		return currentFolderPath;
	}

	public void setCurrentFolderPath(String currentFolderPath) {
		this.currentFolderPath = currentFolderPath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(int restoredFiles) {
		this.restoredFiles = restoredFiles;
	}

	public int getRestoredFilesForFolder() {
		return restoredFilesForFolder;
	}

	public void setRestoredFilesForFolder(int restoredFilesForFolder) {
		this.restoredFilesForFolder = restoredFilesForFolder;
	}

	public long getRestoredPctForFolder() {
		return restoredPctForFolder;
	}

	public void setRestoredPctForFolder(long restoredPctForFolder) {
		this.restoredPctForFolder = restoredPctForFolder;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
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

	public long getTotalRestorePct() {
		return totalRestorePct;
	}

	public void setTotalRestorePct(long totalRestorePct) {
		this.totalRestorePct = totalRestorePct;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
