/*
 * Declares the operations a sync-to-cloud upload service offers: fetching pending files, uploading
 * them to a Cloud, and deleting or requeuing them afterwards.
 */
package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;

import java.util.List;

import org.bson.types.ObjectId;

public interface SyncCloudUploadService {

	/**
	 * This overload takes a device path; the two-argument overload below omits it.
	 */
	public void deleteUploadedFiles(FileInfo file, String customerId,
			String devicePath);

	public long getThreadSize(String MAX_THREAD_SIZE);

	/**
	 * The boolean result is the only signal of how the upload went that callers get back.
	 */
	public boolean uploadAllSyncFilesToCloud(String customerId, FileInfo fileInfo,
			String devicePath, Cloud cloud);

	public void deleteFile(Cloud cloud, BackupFile activeBackupFile);

	public FileInfo getFileFromPG(String customerId, String fileRevisionId,
			boolean uploadWithVersion);

	public void deleteUploadedFiles(FileInfo fileInfo, String customerId);

	public List<FileInfo> getFilesForUpload(String customerId);

	/**
	 * Takes a cloud id and an ObjectId and returns only a yes or no.
	 */
	public boolean isRevisionExistforConsId(int cloudId,
			ObjectId consImgId);
	
	public ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int cloudId, String fileName,
	           String devicePath, String customerId);
	
	public void removeBackupFromTempDb(Cloud cloud, ObjectId artifactId);
	
	public void moveSyncFailedFilesToBkpQueueAndDelete(String userName, FileInfo fileInfo);
}
