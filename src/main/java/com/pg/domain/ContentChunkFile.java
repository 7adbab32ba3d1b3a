/*
 * Holds one chunk of a user's file, located by offset and size, with a checksum, an id and flags
 * recording whether the chunk was found, whether content is present and whether it was processed.
 */
package com.pg.domain;

public class ContentChunkFile {

	/**
	 * All three flags start false and are set independently. No code here ties chunkFound,
	 * contentPresent and processed together.
	 */
	private boolean chunkFound;
	private boolean contentPresent;
	private String fSPath;
	private String fileName;
	private String md5;
	/**
	 * Primitive longs defaulting to 0, so an unset chunk cannot be told apart from one at offset 0
	 * of length 0.
	 */
	private long offset;
	private boolean processed;
	private long size;
	private String userName;
	private String id;

	public boolean isChunkFound() {
		return chunkFound;
	}

	public void setChunkFound(boolean chunkFound) {
		this.chunkFound = chunkFound;
	}

	public boolean isContentPresent() {
		return contentPresent;
	}

	public void setContentPresent(boolean contentPresent) {
		this.contentPresent = contentPresent;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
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

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
