/*
 * Declares method signatures only, with no bodies, fields, constants or default methods, so this
 * code holds no shared state and fixes no call order; every behaviour, null rule and side effect
 * comes from the implementing class. The parameter and return types cover backup files, images and
 * chunks, batches and overviews, sync files and revisions, restore events and progress, mail and
 * drive batches, blacklisted users, authorization tokens, policies and cloud settings. Most
 * methods take an int cloudId first, some take it later, and some take none. Record ids appear
 * both as plain Strings and as BSON ObjectId values, and several names are overloaded by parameter
 * list, so the compiler picks the variant from the argument types.
 */
package com.pg.service;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGatewayMapping;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupAttempt;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.domain.MailRestoreFileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.element.CloudUsersElement;
import com.pg.element.DeletedUsersElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

/**
 * Every method here is implicitly public and abstract, so the public modifiers change nothing. An
 * implementing class must give each declaration a public body, and a method added here stops every
 * implementer compiling until it supplies one.
 */
public interface UtilService {

	public String getEncryptionKey(int cloudId, String productType);

	public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int cloudId, String serviceType, String level, String serviceGroupId);

	/**
	 * The file size is a double, so fractional sizes pass through unrounded. The User and the
	 * deviceUUID are separate arguments, so nothing in the signature ties that device to that
	 * user.
	 */
	public boolean isUserStorageLimitReached(int cloudId, double fileSizeInMb, User userInfo, String deviceUUID);

	public List<CloudUsersElement> getAllUsers(int cloudId);

	public long getThreadSize(int cloudId, String deviceUUID);

	public void updateBackupImageTable(String filePath, String deviceName, Device device);

	public void saveBackupFileInfoInMainDB(int cloudId, BackupFile backupFileInfo, String filePath, String userName, String deviceUUID, boolean isSynced,
			Device device);

	public List<ChunkFile> getBackupFileIfExists(String fileName, String userName, String deviceUUID, String fileHash, Device device);

	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupBackupId, Device device);

	public Map<String, List<String>> getAllDeviceUUIDS(int cloudId);

	public List<DeletedUsersElement> getAllDeletedUsers(int cloudId);

	public List<ChunkFile> getSyncFileIfExists(String fileName);

	public FileInfo getFileInfo(String batchId, String filePath, String fileName, String deviceUUID);

	public boolean isDeviceFullBackup(int cloudId, String deviceUUID);

	public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int cloudId, String serviceAcctName);

	public void addFileToTable(SearchIndex searchIndex, String cloudName);

	public long getCountOfTable(int cloudId, String tableName, String restorePath);

	public List<BackupFile> getBackupFiles(int cloudId, String userName, String deviceUUID, int files);

	public List<String> getDeletedBackupIds(int cloudId, String backupId, String fileName, List<String> restorePaths);

	public List<CloudUsersElement> getAllClouds(int cloudId);

	public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId);

	public List<String> getAllDeviceByUserName(int cloudId, String deviceUUID);

	public void updatePciAuthorizationToken(PciAuthorizationTokenElement authTokenByServiceAccount, String userName);

	public List<CloudCustomisableDetails> getCloudLicenseDetails(String cloudName);

	/**
	 * This looks up a token by a BSON ObjectId, whereas the service-account method takes a name. A
	 * hex String id can be turned into this type with new ObjectId(String), which throws
	 * IllegalArgumentException for a string that is not a valid 24-hex-digit id.
	 */
	public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId pciAuthTokenId);

	public User getUserInfoByName(int cloudId, String userName);

	public String getUserNameFromDevice(int cloudId, String deviceUUID);

	public List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId);

	public boolean isBackupRestoreCompletedOrFailed(int cloudId, String batchId);

	public Cloud getCloud(int cloudId);

	public BackupFile getBackupLatestFile(int cloudId, String filePath, String userName);

	/**
	 * This returns an int count, while getCountOfTable and getPgFileCount return long, so a count
	 * above Integer.MAX_VALUE (2,147,483,647) cannot be represented here.
	 */
	public int getchunkFileCountForGivenPath(int cloudId, String filePath, String deviceUUID, String accountName);

	public void saveSyncFileInfo(int cloudId, String rootPath, String fileName, BackupFile backupFile);

	/**
	 * This is overloaded with the five-argument getSyncFile further down, and the compiler picks
	 * by argument count. cloudId plus three Strings lands here, and cloudId plus four Strings
	 * lands on the other, although the String positions mean different things in each (rootPath,
	 * fileName, deviceUUID versus userName, filePath, revisionDate, virtualFilePath).
	 */
	public BackupFile getSyncFile(int cloudId, String rootPath, String fileName, String deviceUUID);

	public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog);

	public String getBackupIDForMd5(int cloudId, String deviceUUID, String md5);

	public void deleteUnReferencedChunks(int cloudId);

	public void saveSyncOverview(int cloudId, long usedSize, long backUpFileCount, long userStorageLimit, long lastAuditTime);

	public Device getDeviceForUUID(int cloudId, String deviceUUID);

	public boolean isSyncUserStorageLimitReached(int cloudId, double fileSizeInMb, String userName, String cloudName);

	public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long currentMillis);

	/**
	 * This is overloaded with deleteRevision(int, String, String). Passing a FileRevision object
	 * selects this one, and passing two id Strings selects the other.
	 */
	public void deleteRevision(int cloudId, FileRevision fileRevision);

	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView);

	public Map<String, List<Device>> getAllDeviceForUser(int cloudId);

	public void updateUserStoragePath(int cloudId, String userName, String cloudStoragePath, boolean isSync);

	public boolean saveFileInfo(FileInfo fileInfo, boolean metaData, String type);

	public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId);

	public void deleteBackupFile(int cloudId, String backupId, Device device);

	public void updateBackBatchAndOverview(int cloudId, String batchId, int noOfFilesUploaded, long sizeUploaded, String deviceUUID, long totalSizeToUpload);

	public boolean restoreQueue(FileInfo fileInfo, Cloud cloudInfo);

	public void updateGatewayInBackupImage(String backupId, String gatewayName);

	public FileInfo getPgFileFromMongo(int cloudId, String filePath, String batchId, boolean isNewRecord);

	public void removeBackupFromTempDb(Cloud cloudInfo, ObjectId backupId, boolean isChunksQueued);

	public void updateInterruptedBackBatch(int cloudId, String deviceUUID);

	public double userStorageLimit(int cloudId, String cloudName, Device device);

	public BackUpImage getBackupImageFile(int cloudId, String backupId, Device device);

	public List<FailedFileInfo> getFailedFiles(int cloudId, String deviceUUID);

	public void deleteFailedFile(int cloudId, String fileName);

	public void saveFailedFile(int cloudId, FileInfo fileInfo);

	public List<String> getUnMappedUsersForOneDrive(int cloudId);

	public boolean saveFileInfoInMongo(FileInfo fileInfo);

	public FileInfo getFileInfoFromMongo(int cloudId, String cloudName, String backupId);

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	public void updateServiceAcctPciAuthorizationToken(PciAuthorizationTokenElement pciAuthTokenElement);

	/**
	 * The size is a boxed Long, so null compiles as an argument, and an implementation that
	 * unboxes it would then throw NullPointerException. A primitive long passed in is autoboxed.
	 */
	public void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID, Long totalUploadedSize);

	/**
	 * Two overloads share this name. This one carries a deviceUUID and an int deletedFile count
	 * beside the overview object, and the later one takes only cloudId and the overview.
	 */
	public void updateDeviceBackupOverView(int cloudId, String deviceUUID, int deletedFile, DeviceBackupOverView deviceBackupOverView);

	public void deleteAllDeletedBackupFiles(int cloudId);

	public void saveBlackListUser(int cloudId, BlackListUser user);

	public List<BlackListUser> getAllBlackListUsers(int cloudId);

	public List<String> getAllBlackListUserNames(int cloudId);

	public BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localHost);

	public void deleteBlackListUser(int cloudId, String userName, String deviceName);

	public List<User> getAllUser(int cloudId);

	public SyncPolicy getSyncpolicyByName(int cloudId, String syncPolicy);

	public List<FileRevision> getAllSyncFilesToBeDeletedByUserName(int cloudId, long time, String userName);

	public BackupFile getSyncFile(int cloudId, String userName, String filePath, String revisionDate, String virtualFilePath);

	/**
	 * The Strings here run userName, revisionDate, filePath, virtualFilePath, whereas the
	 * five-argument getSyncFile takes userName, filePath, revisionDate, virtualFilePath. All are
	 * Strings, so swapping filePath and revisionDate between the two calls compiles without error.
	 */
	public void deleteSyncFile(int cloudId, String userName, String revisionDate, String filePath, String virtualFilePath);

	public void dereferanceSyncTable(int cloudId, String userName, String virtualFilePath, String communityName, String syncFolder);

	public void deleteSharedFileImage(String userName, String folderName, String key);

	public void updateUserSyncOverview(String userName, double syncStorage);

	public void updateSyncOverview(double syncStorage);

	public BackupBatch getBackupBatchById(int cloudId, String id);

	public BackupPolicy getBackupPolicy(int cloudId, String policy);
	
	public SyncPolicy getSyncPolicy(int cloudId, String policy);
	
	public double userSyncStorageLimit(int cloudId,String userName);

	/**
	 * sizeToUpdatePG is a primitive long but the last two sizes are boxed Long, so only those two
	 * can be passed as null.
	 */
	public void updateStorageUtilized(int cloudId, String deviceUUID, long sizeToUpdatePG, Long latestVersionSize, Long pgCompressedSize);

	public void saveChunksAndUpdateStorageForBackup(Cloud cloud, BackupFile backFileInfo, String cloudName, String userName,
			String gatewayName, boolean isFullBackup, Device device, long accountStorageUtilized, long chunkSize,
			FileInfo fileInfo);

	public List<User> getAllUsersForPolicy(int cloudId, String policyName);

	public List<Device> getAllDevicesforUser(int cloudId, String userName);

	public List<DriveFileInfo> getDriveFileInfoList();
	
	public String getAccessTokenForODBBackup(int cloudId);

	public void deleteBatchFromOdServer(ObjectId batchId, String status);

	public List<ODBBackupBatch> getODBBatchList(String status);

	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String id);

	public void saveBackupBatch(int cloudId, BackupBatch backupBatch);

	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBkpOverview);

	public void saveDeviceBackupOverView(int cloudId, Device device);

	/**
	 * The boxed Long return type allows a null result. Assigning it straight to a long unboxes it
	 * and throws NullPointerException when it is null.
	 */
	public Long getFirstBackupEndDate(int cloudId, String deviceUUID, String deviceType);

	public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId);

	/**
	 * currentTime is a double here, whereas updateBackupBatch takes its time as a boxed Long, so
	 * callers must convert between the two forms.
	 */
	public void updateDailySyncOverView(int cloudId, long fileSize, double currentTime);

	/**
	 * There are three updateBackupBatch overloads. This one keys the batch by a String id with an
	 * int code and a Long time. The next two key it by ObjectId and differ only by the trailing
	 * int size, so a String id cannot reach them and an ObjectId cannot reach this one.
	 */
	public void updateBackupBatch(int cloudId, String backupId, int code, Long time);

	public void updateBackupBatch(int cloudId, ObjectId batchIdToUpdate, String batchStatus);

	public void updatePrevDeviceDeltaToken(int cloudId, String deltaToken);

	public void updateBatchStatusInOdServer(ObjectId batchId, String status);

	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUUID, String userName);

	public void updateBackupBatch(int cloudId, ObjectId id, String status, int size);

	public void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID, int receievedPGFileCount,
			long totalUploadedSize, long thresHoldPGFileCount);

	public List<String> getUnMappedSyncUsersForOneDrive(int cloudId);

	public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String deviceUUID);

	public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloudInfo);

	public void deleteSyncFailedFile(int cloudId, String virtualFilePath);

	public void saveSyncFailedFile(int cloudId, FileInfo fileInfo);

	public boolean checkBackupFileExistForUserByName(String userName);

	public boolean isFileUploadedToday(String fileHash);

	public List<String> getAllUniqueBlackListUsersFromLocal(int cloudId, String localHost);

	public void restoreMultiFileForBlackListUser(String fileHash, Cloud cloudInfo);

	public void saveAudit(int cloudId, AuditHistory history);

	public void deleteBlackListUserByUserName(int cloudId, String userName);

	public boolean isUserO365StorageLimitReached(int cloudId, double userStorage, String deviceUUID, String userName);

	public String getBackupBatchStatusById(int cloudId, String batchId);

	/**
	 * The Set return type collapses duplicate collection names into one entry and promises no
	 * iteration order.
	 */
	public Set<String> getBlukryptCollectionsName();

	public void dropBluCollBasedonBatchstatus(String collectionName);

	public EWSAppSetting getEwsAppSettingDetail(int cloudId);
	
	public MailBackupBatch getMailBackupBatch(int cloudId,String deviceUUID);
	
	public void saveMailBackupBatch(int cloudId,MailBackupBatch mailBackupBatch,EventHub eventHub);

	public List<MailBackupBatch> getMailBatchList(int cloudId,String status);

	public List<MailRestoreFileInfo> getMailRestoreFileInfoFromListForBatchId(int cloudId,String id);

	public void deleteMailRestoreBatch(int cloudId,ObjectId objectId, String status);

	public void removeMailRestoreItem(int cloudId,ObjectId id, String restoreProgress);

	public void deleteEventHubRestoreForDeviceUUID(int cloudId,String deviceUUID, String userName);

	public BackupFile getBackupFileForId(int cloudId,String backUpId, String userName);
	
	public void saveRestoreFileInfo(int cloudId, MailRestoreFileInfo mailRestoreFileInfo );

	public void saveRestoreHistory(int cloudId,RestoreHistory restoreHistory);

	public RestoreHistory getRestoreHistoryById(int cloudId,ObjectId id);

	public RestoreEventsElement updateRestoreEvents(int cloudId,RestoreEventsElement restoreEvents, String userName);

	public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId,String deviceUUID, String userFolder);

	public void saveRestoreEvents(int cloudId,RestoreEventsElement restoreEvent, String userName);

	public List<RestoreEvents> getRestoreEventsList(int cloudId, String status);
	
	public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId);

	public void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo restoreFile);

	public void removeOfficeRestoreDriveItem(int cloudId, ObjectId restoreFileId);

	public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String userName);
	
	public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String path, String key, Device device);

	public void updateEwsId(int cloudId, String ewsId, String userName, String path);
	
	public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId,String deviceUUID, String folderName);

	public void saveRestoreProgressForDevice( int cloudId, RestoreProgressEvents restoreEvent);
	public void removeRestoreProgress(int cloudId, String deviceUUID);
	public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String loginUserName);
	/**
	 * currentSize is a String here but a long in updateCurrentRestoreProgressPath just below. A
	 * numeric size must therefore be turned into text first; for example, String.valueOf(2048L)
	 * gives "2048".
	 */
	public void updateRestoreProgress(int cloudId, int completedCount, int totalEmail, long totalSize, String currentSize, String deviceUUID, String currentEvent, String status);
	public void updateCurrentRestoreProgressPath(int cloudId, long currentSize, String deviceUUID, String currentEvent);
	
	public RestoreEvents getRestoreEventByUUID(int cloudId,String deviceUUID);

	public BackupBatch getLastRestoreBatch(int cloudId,String deviceUUID);
	
	public CloudPropertyElement getCloudPropertyElement(int cloudId);

	/**
	 * Unlike most declarations, cloudId comes second here, after serviceName, so both int and
	 * String positions must follow this signature.
	 */
	public Components getComponents(String serviceName,int cloudId);

	public void initiateCloudProperties(int cloudId);
	
	public long getPgFileCount(int cloudId, String deviceUUID, String restorePath);
	
	public void updateUserBackupTargetStatus(int cloudId, String userName, int status);

	public void saveOrUpdateRestoreForEndPoint(int cloudId, RestoreProgressEvents restoreEvent);

	/**
	 * This takes only a batchId, with no cloudId, unlike updateTotalNoOFFiles right after it,
	 * which needs both.
	 */
	public long getTotalFilesCountByBatchId(String batchId);

	public void updateTotalNoOFFiles(int cloudId, String batchId, long totalNoOfFilesInbkpTarget);

	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId);

	public void updateBackupBatchTotalCount(int cloudId, String batchId);

	public void savePrevItemsForMailBackup(DriveFileInfo savedPrevItems);

	public List<DriveFileInfo> getPrevItemsForMailBkp(String deltaToken);

	public long getTotalFilesCountByPrevDelta(String deltaToken);

	public void removeFileInfoForPrevDeltaItem(String deltaToken);

	public void saveBackupAttempt(int cloudId, BackupAttempt backupAttempt);

	public BackupAttempt getLastBackupAttemptById(int cloudId,String userName);

	public RestoreProgressEvents getProgressEvent(int cloudId,String deviceUUID);

	public RestoreEvents getRestoreEvents(int cloudId,String deviceUUID);

	public void updateBlackListUserWithCode( int cloudId,String username, String localHost, String responseCode);

	public void saveImageToBackUp(int cloudId,BackUpImage backupImage, Device device);

	public boolean resetBusyFlag(String userName);

	/**
	 * This is declared without the public modifier, yet like every interface method it is public,
	 * and implementations still have to declare it public.
	 */
	PrivacyGatewayMapping getPrivacyGatewayMapping(int cloudId, String userName);

	public void updateBackupAttempt(int cloudId, String batchId, String status);

	public void updateAttemptForRestart(int cloudId, ObjectId electionToken);

	public void saveEwsAppSetting(int cloudId, EWSAppSetting appSetting);

	public void updateGDParentFolderId(int cloudId, String deviceUUID, String parentFolderId);

	public void updateUserLimitMailSent(int cloudId, String userName,boolean value);
	
	/**
	 * userName, dedup and md5 are three adjacent Strings, so the compiler cannot catch them being
	 * passed in the wrong order. The ChunkDetail is both an argument and the return type, and the
	 * trailing boolean must follow it.
	 */
	public ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(String userName, String dedup, 
		String md5, long bkpImageUtlTime, ChunkDetail chunkDetail, boolean ignoreCase);
	
	public void updateDeferedBatchStatusInOdServer(ObjectId batchId, String status);

	public long getTotaFailedlFilesFromPrevBackup(String deltaToken);

	public void removeFailedFile(String deltaToken);

	/**
	 * This overloads getODBBatchList(String) by adding cloudId after status, the reverse of the
	 * usual order. A call with one String goes to the other variant, and a call with a String and
	 * an int comes here.
	 */
	public List<ODBBackupBatch> getODBBatchList(String status, int cloudId);
	
	public MSGTokens getMsgtoken(int cloudId);
	
	public void saveDriveFileInfo(DriveFileInfo info);

	public void saveO365BlackListUser(int cloudId, O365BlackListUser arrElement);

	public List<DriveFileInfo> getPrevBatchFailedFiles(String obj);
	
	public void saveBlukryptStorage(int cloudId, BluKryptStorageMapping arrElement);

	public OfficeBackupPolicy getODBBackupPolicy(int cloudId, String policyName);

	public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String userName, String deviceUUID, String fileHash, boolean isDeleted, boolean isSync);

	public void updateChunkDetail(int cloudId, ChunkDetail chunkDetail);

	/**
	 * The return type is fully qualified because com.pg.domain.BackupFile is imported under the
	 * same simple name. This method returns the other BackupFile, while every other BackupFile in
	 * this interface means the imported type.
	 */
	public com.zallavia.pcbd.domain.BackupFile getSyncFileByUserNameFileNameandFilePath(int cloudId, String userName, String fileName, String filePath, String domainUUID);

	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName);
	
	/**
	 * This returns the imported com.pg.domain.BackupFile, so its result cannot be assigned where
	 * the fully qualified BackupFile from the method above is expected, despite the similar
	 * parameters.
	 */
	public BackupFile getSyncFileForMd5(int cloudId, String userName, String fileName, String filePath);

}
