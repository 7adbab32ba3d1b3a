/*
 * Mongo-backed queues of the gateway. Files move between the backup, sync, busy, failed,
 * black-list and diff queues, and per-file content chunk tables with their chunk-detail
 * collections hold dedup state. A move saves into the target queue first and then removes the
 * source entry, so a crash between the two steps leaves a duplicate rather than a lost file.
 */
package com.pg.dao;

import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;
import java.util.Map;

public interface FileDao {

	/**
	 * Returns false if the save fails; a non-empty userName overrides the one already on fileInfo.
	 */
	public boolean saveFileInfo(FileInfo fileInfo, String cloudName, String userName);

	public boolean saveFileInfoForSync(FileInfo fileInfo, String cloudName, String gatewayName);

	public void saveFileInfoBusy(FileInfo fileInfo, String cloudName);

	/**
	 * The drive or mail listing is removed only after the queue save succeeds, so a failed save
	 * leaves the listing in place for another try.
	 */
	public boolean saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId,
			boolean isMail);

	public void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail);

	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId);

	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName,
			String dedupifiedBackupId);

	public void deleteFile(FileInfo fileInfo, String cloudName);

	public FileInfo getFileFromPG(String cloudName, String backupId);

	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync);

	/**
	 * Ordered by id and leaving out files whose processedPgList holds this gateway's name.
	 */
	public List<FileInfo> getFilesForUpload(String cloudName);

	public long getThreadSize(String cloudName);

	public void updateFileInfo(String cloudName, String gatewayName, FileInfo fileInfo);

	public void updateUploadedChunks(String cloudName, Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo);

	/**
	 * sizeInCloud is added to storageUtilizedInCloud, with null counted as 0, and uploadedChunks
	 * is replaced as a whole.
	 */
	public void updateUploadedChunksAndSize(Cloud cloud, Long sizeInCloud, FileInfo fileInfo,
			Map<String, ChunkFile> uploadedFiles);

	/**
	 * Returns false and keeps the busy entry if saving into the backup queue fails.
	 */
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

	public List<FileInfo> getFaileFilesForReUpload(String cloudName);

	public void moveFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName, boolean isBlackListUser);

	/**
	 * The two flags do not change the result: the file goes to the black-list or backup queue and
	 * leaves the failed queue.
	 */
	public void moveFailedFilesToBkpQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser, boolean callerFlag1, boolean callerFlag2);

	public void moveFailedFilesToBkpQueueAndDeleteInLocalForSync(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser);

	public void moveFailedFilesToDiffQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser);

	/**
	 * False when the user has no file left in the black-list queue or when the save fails.
	 */
	public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud);

	public void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedImageId);

	public void removeBackupFile(int cloudId, String backupId, String destCollection);

	public void addFailedFiles(DriveFileInfo driveFileInfo, String policyName);

	public List<DriveFileInfo> getFailedFiles(String deviceUUID);

	public boolean saveContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName,
			String cloudName, boolean isUpdate);

	public ContentChunkFile getContentChunkFileInfoInMongo(String tableName, String fileName, String cloudName);

	/**
	 * queryParam filters nothing; rows come in id order from skipValue on, so paging stays stable
	 * while the caller updates them.
	 */
	public List<ContentChunkFile> getFilesForContentChunkStatus(String tableName, String queryParam, int skipValue);

	public void removeContentChunkFileByName(String fileName, String tableName, String cloudName);

	public void removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName,
			String cloudName);

	/**
	 * Type "chunkDetail" drops the table's chunk-detail collection; any other type drops the table
	 * itself.
	 */
	public void dropContentChunkFileCollectionInMongo(String tableName, String cloudName, String type);

	public void delCollIfSameNameExists(String tableName);

	public boolean isCollExists(String collectionName);

	public ChunkDetail getChunkDetailFromLocalMongo(String tableName, String md5);

	/**
	 * Upserts every field instead of calling save, so a version copied from another collection is
	 * kept; the match is by id, or by md5 when the id is null.
	 */
	public void saveChunkDetailFromLocalMongo(String tableName, ChunkDetail chunkDetail);

	public List<ChunkDetail> getAllChunkDetailsFromLocalMongo(String tableName);
}
