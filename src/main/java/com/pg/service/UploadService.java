/*
 * Declares the persistence and transfer calls of the upload pipeline around FileInfo records.
 * These cover saving and fetching records by cloud and user, uploading all of a record's files to
 * a Cloud, sending failures back to queues, and managing content-chunk tables by name. Most
 * methods take a cloudName string to select where records live. Removals and lookups use either a
 * BSON ObjectId or a String backup id. The upload takes a Guava RateLimiter from the caller, so
 * one limiter can throttle many concurrent calls.
 */
package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public interface UploadService {

	/**
	 * Returns a boolean, while saveFileInfoBusy below returns void, so only this save reports its
	 * outcome to the caller.
	 */
	public boolean saveFileInfo(String cloudName, String userName, FileInfo fileInfo);

	public void saveFileInfoBusy(String cloudName, String userName, FileInfo fileInfo);

	/**
	 * getFileInfo and getBackupFileInfo share one parameter list and differ only in name.
	 */
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId);

	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId);

	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName);

	/**
	 * Returns a FileStatusElement. The RateLimiter belongs to the caller and can be shared across
	 * calls.
	 */
	public FileStatusElement uploadAllFilesToCloud(String cloudName, FileInfo fileInfo, Cloud cloud,
			RateLimiter rateLimiter);

	public String getOneDriveAccessToken(PciAuthorizationTokenElement tokenElement);

	public boolean saveFileInfoForSync(String cloudName, String gatewayName, FileInfo fileInfo);

	/**
	 * The first of two getFileFromPG overloads: this one takes a userName and a sync flag, while
	 * the last method of the interface takes only cloudName and backupId.
	 */
	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync);

	public void updateFileInfo(String cloudName, String gatewayName, FileInfo fileInfo);

	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	/**
	 * Takes a cloud name, the FileInfo and a blacklist flag. The two AndDeleteInLocal variants
	 * further down take the same three arguments.
	 */
	public void moveFailedFilesToBkpQueue(String cloudName, FileInfo fileInfo, boolean isBlackListUser);

	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

	public boolean deleteFileInfoFromReBackup(String cloudName, ObjectId backupId);

	/**
	 * Takes the same driveFileInfoId and isMail pair that saveFileInfoForODB accepts.
	 */
	public void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail);

	public List<FileInfo> getFilesForUpload(String cloudName);
	
	public List<FileInfo> getFaileFilesForReUpload(String cloudName);

	public void restoreFailedFiles(FileInfo fileInfo, Cloud cloud);

	public void removeSyncFile(int companyId, String syncRevisionId, String consolidatedImageId);

	public void removeBackupFile(int companyId, String backupId, String destCollection);

	/**
	 * uploadedChunkFiles is a String-to-ChunkFile map supplied by the caller together with the
	 * FileInfo it goes with.
	 */
	public void updateUploadedChunks(String cloudName, Map<String, ChunkFile> uploadedChunkFiles, FileInfo fileInfo);

	public boolean saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId,
			boolean isMail);

	public void removeBackupFromTempDb(Cloud cloud, ObjectId backupId);

	public void restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);

	public BackUpImage getBkpFileByIdAndDevice(int companyId, ObjectId id, Device device);

	public void saveImageToBackUp(int companyId, BackUpImage backUpImage, Device device);

	public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud);

	/**
	 * Both takes and returns a StringBuilder, so the returned value may be the builder passed in
	 * or a different one.
	 */
	public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder result);
	
	public BackupPolicy getBackupPolicyForUser(int companyId, String userName);
	
	public OfficeBackupPolicy getOfficeBackupPolicyForUser(int companyId, String userName);
	
	public List<EventHub> getEventHubForDeviceUUID(int companyId, String deviceUuid);

	public List<BackUpImage> getVersions(int companyId, String cloudName, String fileName, String devicePath, Device preferredDevice);

	/**
	 * The caller passes the isUpdate flag explicitly, and the method returns a boolean outcome.
	 */
	public boolean saveContentChunkFileInfo(String cloudName, String tableName, ContentChunkFile uncompresedContentFileInfo, boolean isUpdate);

	/**
	 * queryParam is a raw String and skipValue an int, so the caller pages through results by
	 * raising the skip value.
	 */
	public List<ContentChunkFile> getFilesForContentChnkStatus(String tableNameHash, String queryParam,
			int skipValue);

	/**
	 * Takes one ContentChunkFile and also a list of them, along with a batchId and the hashed
	 * table name shared by the content-chunk methods.
	 */
	public void updateStatusOfContentChnkFile(String userName, ContentChunkFile file, String tableNameHash, List<ContentChunkFile> conChFiles, String batchId);

	public void removeContentChunkTableFromMongo(String tableNameHash, String type);

	public ContentChunkFile getContentChunkFileInfo(String tableName, String fileName, String cloudName);
	
	public boolean removeContentChunkFileByName(String fileName, String tableName, String cloudName);

	public boolean removeContentChunkFileInfoInMongo(ContentChunkFile conChFile, String tableName,
			String cloudName);

	/**
	 * Content-chunk tables are addressed only by a name or hash string. This method and the two
	 * below it act on a whole table rather than on single records.
	 */
	public void deleteTablenChunkEntriesIfExistsWithSameHash(String tablenameHash);

	public boolean isCollExists(String tableName);

	public boolean moveChunkDetailFromTempColl(String tableName);

	public void moveFailedFilesToBkpQueueAndDeleteInLocal(String cloudName, FileInfo fileInfo, boolean isBlackListUser);

	public void moveFailedFilesToDiffQueueAndDeleteInLocal(String cloudName, FileInfo fileInfo, boolean isBlackListUser);

	/**
	 * Failed DriveFileInfo records are added with a policy name but read back by device UUID, so
	 * the add and get calls key on different fields.
	 */
	public void addFailedFiles(DriveFileInfo driveFileInfo, String policyName);

	public List<DriveFileInfo> getFailedFiles(String deviceUUID);

	/**
	 * The second getFileFromPG overload, which needs only cloudName and backupId.
	 */
	public FileInfo getFileFromPG(String cloudName, String backupId);
}
