/*
 * Records one uploaded file's name, MD5, product type, cloud storage path, encoded name, login id
 * and upload time as a mutable bean without logic.
 */
package com.zallavia.pcbd.domain;

public class ChunkFile {

	private String cloudStoragePath;
	private String fileName;
	/**
	 * Stored as a String; this class does not check its length or format.
	 */
	private String md5;
	private String productType;
	/**
	 * A long that defaults to 0 until set; the class fixes no epoch or unit.
	 */
	private long uploadedTimeStamp;
	/**
	 * Separate from fileName, and this class derives neither field from the other.
	 */
	private String encodedName;
	private String odbLoginId;

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public long getUploadedTimeStamp() {
		return uploadedTimeStamp;
	}

	public void setUploadedTimeStamp(long uploadedTimeStamp) {
		this.uploadedTimeStamp = uploadedTimeStamp;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}
}
