/*
 * Describes one stored piece of a file: where it sits in cloud storage and on the file system, its
 * names, checksum, size and upload time, plus gateway and login identifiers.
 */
package com.pg.domain;

public class ChunkFile {

	private String cloudStoragePath;
	private String encodedName;
	/**
	 * The accessors getfSPath and setfSPath keep the lowercase f. Under JavaBeans rules, renaming
	 * them to getFSPath would change the property name from fSPath to FSPath for reflection-based
	 * mappers.
	 */
	private String fSPath;
	private String fileId;
	private String fileName;
	private String gatewayName;
	private String md5;
	private String odbLoginId;
	/**
	 * Primitive longs, so unset values read 0 rather than null, unlike BackupFile's Long size and
	 * timestamp.
	 */
	private long size;
	private long uploadedTimeStamp;

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getUploadedTimeStamp() {
		return uploadedTimeStamp;
	}

	public void setUploadedTimeStamp(long uploadedTimeStamp) {
		this.uploadedTimeStamp = uploadedTimeStamp;
	}
}
