/*
 * Result of a restore or portal download: name, device path, MD5 of the restored bytes, and the
 * absolute path when the data stays on the gateway's disk.
 */
package com.pg.paracloud.to;

public class DownloadTO {

	private String fileName;
	private String filePath;
	private String md5;
	private String path;
	/**
	 * Byte count; the service caps it at Integer.MAX_VALUE.
	 */
	private int size;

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

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
