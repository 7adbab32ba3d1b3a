/*
 * Declares the operations a sync upload service offers for local storage. These cover uploading,
 * recording revisions, looking up per-user chunk sizes and sync policy, and retrying failed files.
 */
package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.pg.domain.FileInfo;
import com.pg.element.SyncFileElement;
import com.pg.exception.BaseException;

import java.util.List;

public interface SyncUploadService {

	public void deleteUploadedFiles(FileInfo fileInfo, String customerId, String devicePath);

	public long getThreadSize(String maxuploadthreadsize);

	public boolean uploadAllSyncFilesToLocalStorage(String customerId, FileInfo fileInfo, String devicePath);

	/**
	 * This is the only method here that declares a checked BaseException. Callers must handle it
	 * or pass it on.
	 */
	public FileRevision insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud,
			SyncFileElement syncFileElemet, int miniCloudId, String deviceId, boolean isCompressed)
			throws BaseException;

	/**
	 * Returns a raw int array, so the meaning of each index is fixed by the implementation.
	 */
	public int[] getChunkSizeForSyncUser(int cloudId, String cloudName, String userName);

	public List<FileInfo> getSyncFailFilesForReUpload(String customerId);

	public boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);
	
	public SyncPolicy getSyncPolicyForUser(int cloudId, String userName);

}
