/*
 * Mutable holder of one file's upload and delete results, storage location, identifiers and sizes,
 * each with a plain getter and setter. Nothing validates or ties the fields together, so callers
 * must set whatever they later read; booleans start false, numbers 0 and strings null.
 */
package com.pg.element;

public class FileStatusElement {

	/**
	 * Only carried here; no method in this class reads it to change behaviour.
	 */
	private boolean calculateEncodedNameOldWay;
	private boolean chunkAlreadyExist;
	private String cloudStoragePath;
	private boolean deleteStatus;
	/**
	 * Held as a String while uploadStatuscode is an int, so code moving a status between the two
	 * must convert it.
	 */
	private String deleteStatuscode;
	private String driveId;
	private String encodedFileName;
	private String fileId;
	private String fileOwner;
	/**
	 * An int, so it cannot exceed 2147483647.
	 */
	private int fileSize;
	private String odbLoginId;
	/**
	 * pgFileSize and uploadedFileSize are long, unlike the int fileSize, so they can hold values
	 * above the int range.
	 */
	private long pgFileSize;
	private boolean uploadStatus;
	private int uploadStatuscode;
	private long uploadedFileSize;

	public boolean isCalculateEncodedNameOldWay() {
		return calculateEncodedNameOldWay;
	}

	public void setCalculateEncodedNameOldWay(boolean calculateEncodedNameOldWay) {
		this.calculateEncodedNameOldWay = calculateEncodedNameOldWay;
	}

	public boolean isChunkAlreadyExist() {
		return chunkAlreadyExist;
	}

	public void setChunkAlreadyExist(boolean chunkAlreadyExist) {
		this.chunkAlreadyExist = chunkAlreadyExist;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public boolean isDeleteStatus() {
		return deleteStatus;
	}

	public void setDeleteStatus(boolean deleteStatus) {
		this.deleteStatus = deleteStatus;
	}

	public String getDeleteStatuscode() {
		return deleteStatuscode;
	}

	public void setDeleteStatuscode(String deleteStatuscode) {
		this.deleteStatuscode = deleteStatuscode;
	}

	public String getDriveId() {
		return driveId;
	}

	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	public String getEncodedFileName() {
		return encodedFileName;
	}

	public void setEncodedFileName(String encodedFileName) {
		this.encodedFileName = encodedFileName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileOwner() {
		return fileOwner;
	}

	public void setFileOwner(String fileOwner) {
		this.fileOwner = fileOwner;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public long getPgFileSize() {
		return pgFileSize;
	}

	public void setPgFileSize(long pgFileSize) {
		this.pgFileSize = pgFileSize;
	}

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public int getUploadStatuscode() {
		return uploadStatuscode;
	}

	public void setUploadStatuscode(int uploadStatuscode) {
		this.uploadStatuscode = uploadStatuscode;
	}

	public long getUploadedFileSize() {
		return uploadedFileSize;
	}

	public void setUploadedFileSize(long uploadedFileSize) {
		this.uploadedFileSize = uploadedFileSize;
	}
}
