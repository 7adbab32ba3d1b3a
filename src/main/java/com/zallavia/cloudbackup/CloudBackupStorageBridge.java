/*
 * Declares the storage operations the backup service relies on: an asynchronous upload that takes
 * a metadata map with a content stream and completes with an UploadStatus, plus lookups of drive
 * files, backup batches, mail batches and restore events, deletion of batches and drive items, and
 * recording and listing of failed files.
 */
package com.zallavia.cloudbackup;

import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.pg.domain.DriveFileInfo;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bson.types.ObjectId;

public interface CloudBackupStorageBridge {

	/**
	 * The value wildcard ? super Object admits only Object, so callers must pass a Map<String,
	 * Object>.
	 */
	CompletableFuture<UploadStatus> notifyService(	Map<String, ? super Object> metadata,InputStream stream);

	List<DriveFileInfo> getDriveFileInfoList(int limit);

	void deleteBatchFromOdServer(ObjectId objectId, String valueOf);

	List<ODBBackupBatch> getODBBatchList(int pageSize, String string);

	List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int limit, String backupBatchId);

	void removeDriveItem(String batchId, boolean isFile);

	List<MailBackupBatch> getMailBatchList(int pageSize, String string);

	List<RestoreEvents> getRestoreEventsList(int pageSize, String string);

	long getTotalFilesCountByBatchId(int pageSize, String backupbatchId);

	List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int pageSize, String backupBatchId);

    void addFailedFiles(DriveFileInfo driveFileInfo, String backupBatchId);

    List<DriveFileInfo> getFailedFiles(String customerName);

	List<ODBBackupBatch> getODBBatchList(int pageSize, String string, int startFromNumber);

}
