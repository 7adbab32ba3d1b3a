/*
 * Holds one backed-up file: its name, owner, id, the chunk files with its content, and the id of
 * another backup it dedups onto.
 */
package com.zallavia.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;

public class BackupFile {

	private List<ChunkFile> chunkFiles;
	private String fileName;
	private ObjectId id;
	/**
	 * ExternalStorageBackupFileDaoImpl.getBackupFileForDedupBackupId finds a file whose value here
	 * equals a given backup id.
	 */
	private String dedupBackupId;
	private String userName;

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
