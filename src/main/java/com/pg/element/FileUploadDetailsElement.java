/*
 * Mutable holder for a backup id, a primitive file size that starts at 0, and a boxed
 * latest-version size.
 */
package com.pg.element;

public class FileUploadDetailsElement {

	private String bkpId;
	private long fileSize;
	private Long latestVersionSize;

	public String getBkpId() {
		return bkpId;
	}

	public void setBkpId(String bkpId) {
		this.bkpId = bkpId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Returns null until set; unboxing that into a long throws NullPointerException.
	 */
	public Long getLatestVersionSize() {
		return latestVersionSize;
	}

	public void setLatestVersionSize(Long latestVersionSize) {
		this.latestVersionSize = latestVersionSize;
	}
}
