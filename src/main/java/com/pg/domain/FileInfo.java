/*
 * Carries one file's upload state as a mutable bean: identity and owner, checksum and size, backup
 * flags, the chunk names listed so far and the chunks already uploaded, keyed by string. Setters
 * store the given collection references without copying, so a caller that keeps a list or map and
 * later changes it also changes this object.
 */
package com.pg.domain;

import java.util.List;
import java.util.Map;

public class FileInfo {

	private String batchId;
	/**
	 * Holds chunk names as plain strings, whereas BackupFile keeps full ChunkFile objects, so
	 * converting between the two is left to callers.
	 */
	private List<String> chunkFiles;
	/**
	 * Five boolean flags, all false on a new object. Nothing here checks combinations such as
	 * fullBackup together with rebackupFile.
	 */
	private boolean clientDedupEnabled;
	private boolean compressed;
	private String dedupBackupId;
	private String deviceUUID;
	private String fileName;
	private String filePath;
	private boolean fullBackup;
	private String gatewayName;
	private String id;
	private String md5;
	/**
	 * Null until set, so callers must create the list before adding entries.
	 */
	private List<String> processedPgList;
	private boolean rebackupFile;
	private boolean reducePGSize;
	private String serverBackupJobId;
	/**
	 * size and storageUtilizedInCloud are independent primitive longs. Nothing here derives one
	 * from the other or keeps them consistent.
	 */
	private long size;
	private long storageUtilizedInCloud;
	/**
	 * Null until set. Its values are ChunkFile objects, so each uploaded chunk carries its own
	 * path, checksum, size and timestamp.
	 */
	private Map<String,ChunkFile> uploadedChunks;
	private String userName;

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public boolean isClientDedupEnabled() {
		return clientDedupEnabled;
	}

	public void setClientDedupEnabled(boolean clientDedupEnabled) {
		this.clientDedupEnabled = clientDedupEnabled;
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

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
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

	public List<String> getProcessedPgList() {
		return processedPgList;
	}

	public void setProcessedPgList(List<String> processedPgList) {
		this.processedPgList = processedPgList;
	}

	public boolean isRebackupFile() {
		return rebackupFile;
	}

	public void setRebackupFile(boolean rebackupFile) {
		this.rebackupFile = rebackupFile;
	}

	public boolean isReducePGSize() {
		return reducePGSize;
	}

	public void setReducePGSize(boolean reducePGSize) {
		this.reducePGSize = reducePGSize;
	}

	/**
	 * Kept as a String, while BackupFile stores its backupId as an ObjectId.
	 */
	public String getServerBackupJobId() {
		return serverBackupJobId;
	}

	public void setServerBackupJobId(String serverBackupJobId) {
		this.serverBackupJobId = serverBackupJobId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getStorageUtilizedInCloud() {
		return storageUtilizedInCloud;
	}

	public void setStorageUtilizedInCloud(long storageUtilizedInCloud) {
		this.storageUtilizedInCloud = storageUtilizedInCloud;
	}

	public Map<String,ChunkFile> getUploadedChunks() {
		return uploadedChunks;
	}

	public void setUploadedChunks(Map<String,ChunkFile> uploadedChunks) {
		this.uploadedChunks = uploadedChunks;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
