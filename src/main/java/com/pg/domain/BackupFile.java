/*
 * Holds one file's backup record as a mutable bean: identity strings, owner and device, checksum,
 * size, upload time, a compression flag and two lists of ChunkFile parts. Each setter stores the
 * given reference as is, and each getter hands that same reference back, so lists are shared with
 * callers rather than copied.
 */
package com.pg.domain;

import java.util.List;
import org.bson.types.ObjectId;

public class BackupFile {

	/**
	 * Kept separate from chunkFiles. No code here relates or merges the two lists, and both stay
	 * null until set.
	 */
	private List<ChunkFile> attachChunkFiles;
	/**
	 * Typed as a BSON ObjectId while id and dedupBackupId are plain strings, so comparing them
	 * needs a conversion such as toString.
	 */
	private ObjectId backupId;
	private List<ChunkFile> chunkFiles;
	private boolean compressed;
	private String dedupBackupId;
	private String deviceUUID;
	private String fileName;
	private String filePath;
	private String id;
	private String md5;
	/**
	 * Wrapper types, so these read null when never set, and unboxing that null into a long throws
	 * NullPointerException.
	 */
	private Long size;
	private Long uploadedTimestamp;
	private String userName;

	public List<ChunkFile> getAttachChunkFiles() {
		return attachChunkFiles;
	}

	public void setAttachChunkFiles(List<ChunkFile> attachChunkFiles) {
		this.attachChunkFiles = attachChunkFiles;
	}

	public ObjectId getBackupId() {
		return backupId;
	}

	public void setBackupId(ObjectId backupId) {
		this.backupId = backupId;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(Long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
