/*
 * Implements the gateway's UtilService over MongoDB. The working methods either read and write
 * documents directly through MongoTemplate, using the field names and status values held in the
 * constants, or pass straight through to the injected DAOs. The two storage-limit checks post the
 * incoming file's size to the portal over HTTP and read the answer from a response header. Several
 * methods build on each other: getUserNameFromDevice uses getDeviceForUUID, the quota methods use
 * getUserInfoByName, getBackupBatchStatusById uses getBackupBatchById, deleteBackupFiles uses
 * deleteBackupFile, and updateRestoreEvents uses getRestoreEventByUUID. Every collaborator arrives
 * through a setter, and the shown methods use them without null checks, so all must be wired
 * before the first call.
 */
package com.pg.service.impl;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.UserDao;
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
import com.zallavia.pcbd.domain.EncryptionKey;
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
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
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
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.listener.InitiateSettings;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

/**
 * Shared look-ups and updates of the gateway's MongoDB records, plus the
 * storage-limit check at the portal. Wired in WEB-INF/spring/util-service.xml.
 */
public class UtilServiceImpl implements UtilService {

	private static Logger logger = LoggerFactory.getLogger(UtilServiceImpl.class);
	/**
	 * Mongo field names shared by the queries below. ID is the document key that the upserts match
	 * on and that getLastRestoreBatch sorts by.
	 */
	private static final String ID = "_id";
	private static final String DEVICE_UUID = "deviceUUID";
	/**
	 * The status and jobType values are matched as plain strings. updateInterruptedBackBatch turns
	 * STARTED batches into INTERRUPTED unless their jobType is RESTORE, and getLastRestoreBatch
	 * selects only RESTORE batches.
	 */
	private static final String STATUS = "status";
	private static final String JOB_TYPE = "jobType";
	private static final String RESTORE = "RESTORE";
	private static final String STARTED = "STARTED";
	private static final String INTERRUPTED = "INTERRUPTED";
	/**
	 * Storage place written onto a backup image once saveChunksAndUpdateStorageForBackup records
	 * its chunks as pushed to the cloud.
	 */
	private static final String CLOUD = "CLOUD";
	/**
	 * Name of the collection holding the sync overview. saveSyncOverview upserts with an empty
	 * query, so it treats this collection as holding a single document.
	 */
	private static final String SYNC_OVERVIEW = "syncOverview";
	/**
	 * Path segment placed between the portal base URL and the cloud name when
	 * isStorageLimitReachedInPortal builds its request URL.
	 */
	private static final String PARACLOUD_CLOUD = "/paracloud/cloud/";

	/**
	 * Used directly for every query that is not delegated to a DAO; each such query selects its
	 * collection from the class or the collection name passed in.
	 */
	private MongoTemplate mongoTemplate;
	private UtilDao utilDao;
	private FileDao fileDao;
	private BackupFileDao backupFileDao;
	private UserDao userDao;
	private BlackListUserDao blackListUserDao;
	private BackupOverViewDao backupOverViewDao;
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	/**
	 * Used only by initiateCloudProperties, which reloads the component settings.
	 */
	private InitiateSettings initiateSettings;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setBackupFileDao(BackupFileDao backupFileDao) {
		this.backupFileDao = backupFileDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setBlackListUserDao(BlackListUserDao blackListUserDao) {
		this.blackListUserDao = blackListUserDao;
	}

	public void setBackupOverViewDao(BackupOverViewDao backupOverViewDao) {
		this.backupOverViewDao = backupOverViewDao;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setInitiateSettings(InitiateSettings initiateSettings) {
		this.initiateSettings = initiateSettings;
	}

	/**
	 * Looks up the key that utilDao reports as valid at the current time and returns its salt key.
	 * When no key is found it logs productType and returns null; productType plays no part in the
	 * lookup itself.
	 */
	@Override
	public String getEncryptionKey(int cloudId, String productType) {
		// the key valid now: the same one GraphDownloadServiceImpl.getKeyForDecrypt looks up by time to decrypt
		EncryptionKey encryptionKey = utilDao.getKeyForDecrypt(cloudId, System.currentTimeMillis(), "");
		// A null return reaches the callers unchanged, so each of them has to handle the case of
		// no key.
		if (encryptionKey == null) {
			logger.error("....no encryption key found for ...." + productType);
			return null;
		}
		return encryptionKey.getSaltKey();
	}

	@Override
	public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int cloudId, String serviceType, String level, String serviceGroupId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * With no user record the portal is never asked and the answer is false. Otherwise the cloud
	 * name comes from getCloud and the portal decides.
	 */
	@Override
	public boolean isUserStorageLimitReached(int cloudId, double fileSizeInMb, User userInfo, String deviceUUID) {
		// callers pass the size of the incoming file in MB as the second argument
		if (userInfo == null) {
			logger.debug("....no user for device so storage limit not checked...." + deviceUUID);
			return false;
		}
		// getCloud returns the single Cloud document whatever cloudId is given, so the portal is
		// asked about that cloud's name.
		return isStorageLimitReachedInPortal(getCloud(cloudId).getCloudName(), userInfo.getUserName(), fileSizeInMb);
	}

	@Override
	public List<CloudUsersElement> getAllUsers(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getThreadSize(int cloudId, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateBackupImageTable(String filePath, String deviceName, Device device) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveBackupFileInfoInMainDB(int cloudId, BackupFile backupFileInfo, String filePath, String userName, String deviceUUID, boolean isSynced, Device device) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ChunkFile> getBackupFileIfExists(String fileName, String userName, String deviceUUID, String fileHash, Device device) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Of the arguments, only backupId and device are read. cloudName, userName and dedupBackupId
	 * have no effect, and the empty-id and null-device guards of deleteBackupFile apply.
	 */
	@Override
	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupBackupId,
			Device device) {
		// callers pass (cloudName, userName, backupId, dedupBackupId, device): drop the backup image of backupId
		deleteBackupFile(cloudId, backupId, device);
	}

	@Override
	public Map<String, List<String>> getAllDeviceUUIDS(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeletedUsersElement> getAllDeletedUsers(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ChunkFile> getSyncFileIfExists(String fileName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FileInfo getFileInfo(String batchId, String filePath, String fileName, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDeviceFullBackup(int cloudId, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int cloudId, String serviceAcctName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Inserts into the collection mapped from SearchIndex; cloudName is not used. An insert fails
	 * rather than overwrites when a document with the same _id already exists.
	 */
	@Override
	public void addFileToTable(SearchIndex searchIndex, String cloudName) {
		mongoTemplate.insert(searchIndex);
	}

	@Override
	public long getCountOfTable(int cloudId, String tableName, String restorePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<BackupFile> getBackupFiles(int cloudId, String userName, String deviceUUID, int files) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getDeletedBackupIds(int cloudId, String backupId, String fileName, List<String> restorePaths) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<CloudUsersElement> getAllClouds(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getAllDeviceByUserName(int cloudId, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updatePciAuthorizationToken(PciAuthorizationTokenElement authTokenByServiceAccount, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<CloudCustomisableDetails> getCloudLicenseDetails(String cloudName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId pciAuthTokenId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The shared user lookup behind userStorageLimit and userSyncStorageLimit; both turn a missing
	 * user into a limit of 0.
	 */
	@Override
	public User getUserInfoByName(int cloudId, String userName) {
		return utilDao.getUserForName(cloudId, userName);
	}

	/**
	 * Reads the device through getDeviceForUUID and returns its owner. An unknown UUID yields null
	 * instead of an exception.
	 */
	@Override
	public String getUserNameFromDevice(int cloudId, String deviceUUID) {
		Device device = getDeviceForUUID(cloudId, deviceUUID);
		return device == null ? null : device.getUserName();
	}

	@Override
	public List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isBackupRestoreCompletedOrFailed(int cloudId, String batchId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads whichever Cloud document MongoDB returns first for an empty query. The cloudId
	 * argument is not part of the query, which is why ScheduledJobs and saveFileInfoInMongo can
	 * simply pass 1.
	 */
	@Override
	public Cloud getCloud(int cloudId) {
		return mongoTemplate.findOne(new Query(), Cloud.class);
	}

	@Override
	public BackupFile getBackupLatestFile(int cloudId, String filePath, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getchunkFileCountForGivenPath(int cloudId, String filePath, String deviceUUID, String accountName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveSyncFileInfo(int cloudId, String rootPath, String fileName, BackupFile backupFile) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackupFile getSyncFile(int cloudId, String rootPath, String fileName, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Upserts the log by its id, overwriting restartId and deviceUUID on each call, while failed
	 * files accumulate across calls.
	 */
	@Override
	public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
		Update update = new Update().set("restartId", backupLog.getRestartId()).set(DEVICE_UUID, backupLog.getDeviceUUID());
		// $push with $each appends the whole batch of failed files in one update. It keeps the
		// entries already stored and does not drop duplicates, and an empty or null list adds no
		// push clause at all.
		if (!CollectionUtils.isEmpty(backupLog.getFailedFiles())) {
			update.push("failedFiles").each(backupLog.getFailedFiles().toArray());
		}
		// When no log has this id, the upsert creates one containing the set fields and the pushed
		// array.
		mongoTemplate.upsert(Query.query(Criteria.where(ID).is(backupLog.getId())), update, BackupLog.class);
	}

	@Override
	public String getBackupIDForMd5(int cloudId, String deviceUUID, String md5) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteUnReferencedChunks(int cloudId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * usedSize and backUpFileCount are deltas added with $inc, so negative values lower them. The
	 * limit and the audit time are overwritten only when nonzero, because 0 means "keep what is
	 * stored". For example, (2048, 3, 0, 0) adds 2048 and 3 and leaves the stored limit and audit
	 * time as they are.
	 */
	@Override
	public void saveSyncOverview(int cloudId, long usedSize, long backUpFileCount, long userStorageLimit, long lastAuditTime) {
		Update update = new Update().inc("usedSize", usedSize).inc("backUpFileCount", backUpFileCount);
		if (userStorageLimit != 0) {
			update.set("userStorageLimit", userStorageLimit);
		}
		if (lastAuditTime != 0) {
			update.set("lastAuditTime", lastAuditTime);
		}
		// An empty query matches the first document in the collection, or creates the document on
		// the first call, so all callers update the same record.
		mongoTemplate.upsert(new Query(), update, SYNC_OVERVIEW);
	}

	/**
	 * Returns the first device carrying this UUID, or null. The device's destCollection names the
	 * collection that holds its backup images.
	 */
	@Override
	public Device getDeviceForUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(Query.query(Criteria.where(DEVICE_UUID).is(deviceUUID)), Device.class);
	}

	/**
	 * Unlike isUserStorageLimitReached, there is no local user check here; every call goes to the
	 * portal with the cloud name the caller gives.
	 */
	@Override
	public boolean isSyncUserStorageLimitReached(int cloudId, double fileSizeInMb, String userName, String cloudName) {
		// callers pass (fileSizeInMb, userName, cloudName)
		return isStorageLimitReachedInPortal(cloudName, userName, fileSizeInMb);
	}

	@Override
	public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long currentMillis) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteRevision(int cloudId, FileRevision fileRevision) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, List<Device>> getAllDeviceForUser(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateUserStoragePath(int cloudId, String userName, String cloudStoragePath, boolean isSync) {
		// callers pass (userName, cloudStoragePath, isSync)
		userDao.updateUserStoragePath(cloudId, userName, cloudStoragePath, isSync);
	}

	@Override
	public boolean saveFileInfo(FileInfo fileInfo, boolean metaData, String type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId) {
		// callers pass (syncRevisionId, consolidatedImageId): undo the sync revision, as UploadService.removeSyncFile does
		fileDao.removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
	}

	/**
	 * Does nothing when the backup id is null or empty or the device is unknown. Otherwise the
	 * image is removed from the device's own backup image collection.
	 */
	@Override
	public void deleteBackupFile(int cloudId, String backupId, Device device) {
		// callers pass the backup id
		if (StringUtils.isEmpty(backupId) || device == null) {
			return;
		}
		fileDao.removeBackupFile(cloudId, backupId, device.getDestCollection());
	}

	/**
	 * The batch counters change only when batchId is a valid ObjectId, but the device overview is
	 * updated on every call. For example, 3 files of 4096 bytes add 3 and 4096 to the batch, while
	 * the overview gets +3 files and a new lastBackupTime. sizeUploaded reaches only the batch,
	 * and totalSizeToUpload is not used.
	 */
	@Override
	public void updateBackBatchAndOverview(int cloudId, String batchId, int noOfFilesUploaded, long sizeUploaded, String deviceUUID, long totalSizeToUpload) {
		// callers pass (batchId, files uploaded, their size in bytes, deviceUUID, totalSizeToUpload of the batch)
		if (ObjectId.isValid(batchId)) {
			mongoTemplate.updateFirst(Query.query(Criteria.where(ID).is(new ObjectId(batchId))),
					new Update().inc("noOfFilesUploaded", noOfFilesUploaded).inc("sizeUploaded", sizeUploaded), BackupBatch.class);
		}
		// The upsert creates the overview the first time a device uploads, so
		// getDeviceBkpOverviewForDeviceUUID can find it afterwards.
		mongoTemplate.upsert(Query.query(Criteria.where(DEVICE_UUID).is(deviceUUID)),
				new Update().inc("noOfFilesBackedUp", noOfFilesUploaded).set("lastBackupTime", System.currentTimeMillis()),
				DeviceBackupOverView.class);
	}

	@Override
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloudInfo) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The ObjectId constructor throws IllegalArgumentException for an id that is not a valid
	 * 24-hex string, before any collection is touched.
	 */
	@Override
	public void updateGatewayInBackupImage(String backupId, String gatewayName) {
		// callers pass (backupId, gatewayName); the device is not known, so look in every backup image collection
		Query query = Query.query(Criteria.where(ID).is(new ObjectId(backupId)));
		Update update = Update.update("gatewayName", gatewayName);
		// The LinkedHashSet keeps the default BackUpImage collection first, then each distinct
		// device destCollection, and drops repeats so no collection is updated twice.
		Set<String> collections = new LinkedHashSet<String>();
		collections.add(mongoTemplate.getCollectionName(BackUpImage.class));
		collections.addAll(mongoTemplate.findDistinct(new Query(), "destCollection", Device.class, String.class));
		for (String collection : collections) {
			// Null or empty collection names are skipped. The loop stops at the first collection
			// where the id matched, so at most one image is changed.
			if (!StringUtils.isEmpty(collection) && mongoTemplate.updateFirst(query, update, collection).getMatchedCount() > 0) {
				return;
			}
		}
		// Reached only when the id matched in none of the collections; in that case nothing has
		// been written.
		logger.debug("....no backup image found to update gateway...." + backupId);
	}

	@Override
	public FileInfo getPgFileFromMongo(int cloudId, String filePath, String batchId, boolean isNewRecord) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The queue entry is found by cloud name and id string and deleted only if present, so a
	 * second call for the same id changes nothing. isChunksQueued is not read.
	 */
	@Override
	public void removeBackupFromTempDb(Cloud cloudInfo, ObjectId backupId, boolean isChunksQueued) {
		// the upload queue record (FileInfo) of this backup id is done with
		FileInfo fileInfo = fileDao.getFileFromPG(cloudInfo.getCloudName(), backupId.toString());
		if (fileInfo != null) {
			fileDao.deleteFile(fileInfo, cloudInfo.getCloudName());
		}
	}

	/**
	 * updateMulti flips every STARTED batch of the device, not just one. Restore batches keep
	 * STARTED, so a broken backup stream does not end a restore.
	 */
	@Override
	public void updateInterruptedBackBatch(int cloudId, String deviceUUID) {
		// callers pass the deviceUUID whose backup stream broke off or went idle
		mongoTemplate.updateMulti(
				Query.query(Criteria.where(DEVICE_UUID).is(deviceUUID).and(STATUS).is(STARTED).and(JOB_TYPE).ne(RESTORE)),
				Update.update(STATUS, INTERRUPTED), BackupBatch.class);
	}

	/**
	 * Returns 0 when the device is null or its user is not found; otherwise returns the user's
	 * stored backup quota.
	 */
	@Override
	public double userStorageLimit(int cloudId, String cloudName, Device device) {
		// callers pass (cloudName, device): the backup quota of the device's user
		User user = device == null ? null : getUserInfoByName(cloudId, device.getUserName());
		return user == null ? 0 : user.getUserStorageLimit();
	}

	/**
	 * Throws IllegalArgumentException from the ObjectId constructor for an invalid id, instead of
	 * returning null as getBackupBatchById does.
	 */
	@Override
	public BackUpImage getBackupImageFile(int cloudId, String backupId, Device device) {
		// callers pass the backup id
		return backupFileDao.getBkpFileByIdAndDevice(cloudId, new ObjectId(backupId), device);
	}

	@Override
	public List<FailedFileInfo> getFailedFiles(int cloudId, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteFailedFile(int cloudId, String fileName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveFailedFile(int cloudId, FileInfo fileInfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getUnMappedUsersForOneDrive(int cloudId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Writes under the cloud name of the single Cloud document and the gateway name carried by the
	 * record. It reports true once the DAO returns; a failure surfaces only as an exception.
	 */
	@Override
	public boolean saveFileInfoInMongo(FileInfo fileInfo) {
		fileDao.updateFileInfo(getCloud(1).getCloudName(), fileInfo.getGatewayName(), fileInfo);
		return true;
	}

	/**
	 * cloudId is ignored; the lookup uses the same DAO call as removeBackupFromTempDb.
	 */
	@Override
	public FileInfo getFileInfoFromMongo(int cloudId, String cloudName, String backupId) {
		// callers pass (cloudName, backupId)
		return fileDao.getFileFromPG(cloudName, backupId);
	}

	/**
	 * Reads the per-device record that updateBackBatchAndOverview upserts; returns null until the
	 * device's first upload.
	 */
	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(Query.query(Criteria.where(DEVICE_UUID).is(deviceUUID)), DeviceBackupOverView.class);
	}

	@Override
	public void updateServiceAcctPciAuthorizationToken(PciAuthorizationTokenElement pciAuthTokenElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID, Long totalUploadedSize) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateDeviceBackupOverView(int cloudId, String deviceUUID, int deletedFile, DeviceBackupOverView deviceBackupOverView) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteAllDeletedBackupFiles(int cloudId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The black-list methods with bodies delegate to blackListUserDao unchanged; the lookup and
	 * the code update below key a user by name plus local host.
	 */
	@Override
	public void saveBlackListUser(int cloudId, BlackListUser user) {
		blackListUserDao.saveBlackListUser(cloudId, user);
	}

	@Override
	public List<BlackListUser> getAllBlackListUsers(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getAllBlackListUserNames(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localHost) {
		return blackListUserDao.getBlackListUserbyName(cloudId, userName, localHost);
	}

	@Override
	public void deleteBlackListUser(int cloudId, String userName, String deviceName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getAllUser(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SyncPolicy getSyncpolicyByName(int cloudId, String syncPolicy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<FileRevision> getAllSyncFilesToBeDeletedByUserName(int cloudId, long time, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackupFile getSyncFile(int cloudId, String userName, String filePath, String revisionDate, String virtualFilePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteSyncFile(int cloudId, String userName, String revisionDate, String filePath, String virtualFilePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void dereferanceSyncTable(int cloudId, String userName, String virtualFilePath, String communityName, String syncFolder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteSharedFileImage(String userName, String folderName, String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateUserSyncOverview(String userName, double syncStorage) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateSyncOverview(double syncStorage) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Rejects ids that are not valid ObjectIds by returning null, so getBackupBatchStatusById also
	 * answers null for them instead of throwing.
	 */
	@Override
	public BackupBatch getBackupBatchById(int cloudId, String id) {
		if (!ObjectId.isValid(id)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(id), BackupBatch.class);
	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String policy) {
		return utilDao.getBackupPolicy(cloudId, policy);
	}

	@Override
	public SyncPolicy getSyncPolicy(int cloudId, String policy) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns 0 when the user is unknown, the same fallback userStorageLimit uses for the backup
	 * quota.
	 */
	@Override
	public double userSyncStorageLimit(int cloudId, String userName) {
		// callers pass the user name: the sync quota of that user
		User user = getUserInfoByName(cloudId, userName);
		return user == null ? 0 : user.getSyncStorageLimit();
	}

	/**
	 * Fills the gateway-size, latest-version and compressed-size slots and passes null for the
	 * account-storage slot. saveChunksAndUpdateStorageForBackup fills the account-storage and
	 * compressed slots instead.
	 */
	@Override
	public void updateStorageUtilized(int cloudId, String deviceUUID, long sizeToUpdatePG, Long latestVersionSize, Long pgCompressedSize) {
		// callers pass (deviceUUID, size delta at the gateway KB, latest version size KB, chunk size on disk KB or null)
		backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID, sizeToUpdatePG, null, latestVersionSize, pgCompressedSize);
	}

	/**
	 * Only cloud, backFileInfo, device, accountStorageUtilized and chunkSize are read; the other
	 * arguments have no effect here.
	 */
	@Override
	public void saveChunksAndUpdateStorageForBackup(Cloud cloud, BackupFile backFileInfo, String cloudName, String userName,
			String gatewayName, boolean isFullBackup, Device device, long accountStorageUtilized, long chunkSize,
			FileInfo fileInfo) {
		// the file now lives in the cloud: record its chunks on the backup image and move its size from the gateway to the cloud
		BackUpImage backUpImage = backupFileDao.getBkpFileByIdAndDevice(cloud.getCloudId(), backFileInfo.getBackupId(), device);
		// Without a matching image, no chunks are recorded, but the overview sizes below are still
		// adjusted.
		if (backUpImage != null) {
			// The gateway's ChunkFile and the domain ChunkFile are separate classes.
			// copyProperties copies the properties that match by name and type, and any other
			// fields of the domain copy keep their defaults.
			List<com.zallavia.pcbd.domain.ChunkFile> chunkFiles = new ArrayList<com.zallavia.pcbd.domain.ChunkFile>();
			for (ChunkFile chunk : backFileInfo.getChunkFiles()) {
				com.zallavia.pcbd.domain.ChunkFile chunkFileRef = new com.zallavia.pcbd.domain.ChunkFile();
				BeanUtils.copyProperties(chunk, chunkFileRef);
				chunkFiles.add(chunkFileRef);
			}
			// The new list replaces any chunk list already on the image rather than adding to it.
			// Clearing busy lets other work pick the image up again.
			backUpImage.setChunkFiles(chunkFiles);
			backUpImage.setStoragePlace(CLOUD);
			backUpImage.setBusy(false);
			backupFileDao.saveImageToBackUp(cloud.getCloudId(), backUpImage, device);
		}
		// chunkSize is passed negated, so a chunk of 512 on gateway disk lowers the compressed
		// size by 512. accountStorageUtilized goes into the account-storage slot.
		backupOverViewDao.updateSizeDeviceBackupOverView(cloud.getCloudId(), device.getDeviceUUID(), null,
				accountStorageUtilized, null, -chunkSize);
	}

	@Override
	public List<User> getAllUsersForPolicy(int cloudId, String policyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Device> getAllDevicesforUser(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId batchId, String status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(String status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBkpOverview) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveDeviceBackupOverView(int cloudId, Device device) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Long getFirstBackupEndDate(int cloudId, String deviceUUID, String deviceType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateDailySyncOverView(int cloudId, long fileSize, double currentTime) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateBackupBatch(int cloudId, String backupId, int code, Long time) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateBackupBatch(int cloudId, ObjectId batchIdToUpdate, String batchStatus) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updatePrevDeviceDeltaToken(int cloudId, String deltaToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateBatchStatusInOdServer(ObjectId batchId, String status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUUID, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateBackupBatch(int cloudId, ObjectId id, String status, int size) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID, int receievedPGFileCount, long totalUploadedSize, long thresHoldPGFileCount) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getUnMappedSyncUsersForOneDrive(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloudInfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteSyncFailedFile(int cloudId, String virtualFilePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveSyncFailedFile(int cloudId, FileInfo fileInfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean checkBackupFileExistForUserByName(String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isFileUploadedToday(String fileHash) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getAllUniqueBlackListUsersFromLocal(int cloudId, String localHost) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void restoreMultiFileForBlackListUser(String fileHash, Cloud cloudInfo) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Inserts the audit record as is into the collection mapped from AuditHistory; cloudId is not
	 * used.
	 */
	@Override
	public void saveAudit(int cloudId, AuditHistory history) {
		mongoTemplate.insert(history);
	}

	@Override
	public void deleteBlackListUserByUserName(int cloudId, String userName) {
		blackListUserDao.deleteBlackListUserByUserName(cloudId, userName);
	}

	@Override
	public boolean isUserO365StorageLimitReached(int cloudId, double userStorage, String deviceUUID, String userName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null both for an invalid or unknown batch id and for a batch with no status.
	 */
	@Override
	public String getBackupBatchStatusById(int cloudId, String batchId) {
		BackupBatch backupBatch = getBackupBatchById(cloudId, batchId);
		return backupBatch == null ? null : backupBatch.getStatus();
	}

	/**
	 * Returns the names of every collection in the database, without any filter; callers choose
	 * the per-batch ones themselves.
	 */
	@Override
	public Set<String> getBlukryptCollectionsName() {
		return mongoTemplate.getCollectionNames();
	}

	@Override
	public void dropBluCollBasedonBatchstatus(String collectionName) {
		// callers pass the name of a per-batch collection
		mongoTemplate.dropCollection(collectionName);
	}

	@Override
	public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the first STARTED mail batch of the device, or null when none is running.
	 */
	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		// callers pass the deviceUUID: the mail restore still running for it
		return mongoTemplate.findOne(
				Query.query(Criteria.where(DEVICE_UUID).is(deviceUUID).and(STATUS).is(MailBackupBatch.STATUS.STARTED.name())),
				MailBackupBatch.class);
	}

	/**
	 * Inserts the batch first and then the event hub record, as two separate writes.
	 */
	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch mailBackupBatch, EventHub eventHub) {
		mongoTemplate.insert(mailBackupBatch);
		mongoTemplate.insert(eventHub);
	}

	@Override
	public List<MailBackupBatch> getMailBatchList(int cloudId,String status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<MailRestoreFileInfo> getMailRestoreFileInfoFromListForBatchId(int cloudId,String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteMailRestoreBatch(int cloudId,ObjectId objectId, String status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeMailRestoreItem(int cloudId,ObjectId id, String restoreProgress) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteEventHubRestoreForDeviceUUID(int cloudId,String deviceUUID, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackupFile getBackupFileForId(int cloudId,String backUpId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveRestoreFileInfo(int cloudId, MailRestoreFileInfo mailRestoreFileInfo ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveRestoreHistory(int cloudId,RestoreHistory restoreHistory) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RestoreHistory getRestoreHistoryById(int cloudId,ObjectId id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A null return means the new event was saved; a non-null return is a copy of the event
	 * already pending for the device, and nothing is written.
	 */
	@Override
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEvents, String userName) {
		// a restore already pending for the device is returned (the caller answers 417); otherwise the new one is saved
		RestoreEvents existing = getRestoreEventByUUID(cloudId, restoreEvents.getActionOnDeviceUUID());
		// The existing record is copied into a new element, so the caller never receives the
		// stored document itself.
		if (existing != null) {
			RestoreEventsElement existingElement = new RestoreEventsElement();
			BeanUtils.copyProperties(existing, existingElement);
			return existingElement;
		}
		// The new record takes every matching property from the element, and the user name is then
		// set explicitly.
		RestoreEvents restoreEvent = new RestoreEvents();
		BeanUtils.copyProperties(restoreEvents, restoreEvent);
		restoreEvent.setUserName(userName);
		mongoTemplate.insert(restoreEvent);
		return null;
	}

	@Override
	public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId,String deviceUUID, String userFolder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveRestoreEvents(int cloudId,RestoreEventsElement restoreEvent, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<RestoreEvents> getRestoreEventsList(int cloudId, String status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo restoreFile) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeOfficeRestoreDriveItem(int cloudId, ObjectId restoreFileId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String path, String key, Device device) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateEwsId(int cloudId, String ewsId, String userName, String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId,String deviceUUID, String folderName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveRestoreProgressForDevice( int cloudId, RestoreProgressEvents restoreEvent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeRestoreProgress(int cloudId, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String loginUserName) {
		// the caller passes the portal login name; the progress records carry no user, so only the device selects
		return mongoTemplate.findOne(Query.query(Criteria.where(DEVICE_UUID).is(deviceUUID)), RestoreProgressEvents.class);
	}

	@Override
	public void updateRestoreProgress(int cloudId, int completedCount, int totalEmail, long totalSize, String currentSize, String deviceUUID, String currentEvent, String status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateCurrentRestoreProgressPath(int cloudId, long currentSize, String deviceUUID, String currentEvent) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Matches on actionOnDeviceUUID, the field updateRestoreEvents relies on to keep one pending
	 * event per device.
	 */
	@Override
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(Query.query(Criteria.where("actionOnDeviceUUID").is(deviceUUID)), RestoreEvents.class);
	}

	/**
	 * An ObjectId begins with its creation time in seconds, so sorting _id descending returns the
	 * device's newest restore batch, or null when there is none.
	 */
	@Override
	public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID) {
		Query query = Query.query(Criteria.where(DEVICE_UUID).is(deviceUUID).and(JOB_TYPE).is(RESTORE));
		query.with(Sort.by(Sort.Direction.DESC, ID));
		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Components getComponents(String serviceName,int cloudId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * cloudId is not used; the reload covers whatever initiateComponentProperty reads.
	 */
	@Override
	public void initiateCloudProperties(int cloudId) {
		// re-read the component settings from the database into PCHelperConstant, as at start-up
		initiateSettings.initiateComponentProperty();
	}

	@Override
	public long getPgFileCount(int cloudId, String deviceUUID, String restorePath) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads the whole user, marks its backup target as unassigned, stores status as the error
	 * code, and saves the full record back. An unknown user is only logged.
	 */
	@Override
	public void updateUserBackupTargetStatus(int cloudId, String userName, int status) {
		User user = utilDao.getUserForName(cloudId, userName);
		if (user == null) {
			logger.debug("....no user to mark backup target status...." + userName);
			return;
		}
		user.setBackupTargetAssigned(false);
		user.setBackupTargetErrorCode(status);
		utilDao.saveUser(cloudId, user);
	}

	/**
	 * Upserts by id and sets only these four fields, so the other fields of an existing progress
	 * record are kept.
	 */
	@Override
	public void saveOrUpdateRestoreForEndPoint(int cloudId, RestoreProgressEvents restoreEvent) {
		Update update = new Update().set(DEVICE_UUID, restoreEvent.getDeviceUUID()).set("totalsize", restoreEvent.getTotalsize())
				.set("totalNoOfFilesForRestore", restoreEvent.getTotalNoOfFilesForRestore())
				.set("totalNoOfRestoreFilesForFolder", restoreEvent.getTotalNoOfRestoreFilesForFolder());
		mongoTemplate.upsert(Query.query(Criteria.where(ID).is(restoreEvent.getId())), update, RestoreProgressEvents.class);
	}

	@Override
	public long getTotalFilesCountByBatchId(String batchId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateTotalNoOFFiles(int cloudId, String batchId, long totalNoOfFilesInbkpTarget) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateBackupBatchTotalCount(int cloudId, String batchId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void savePrevItemsForMailBackup(DriveFileInfo savedPrevItems) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DriveFileInfo> getPrevItemsForMailBkp(String deltaToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getTotalFilesCountByPrevDelta(String deltaToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeFileInfoForPrevDeltaItem(String deltaToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveBackupAttempt(int cloudId, BackupAttempt backupAttempt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackupAttempt getLastBackupAttemptById(int cloudId,String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RestoreProgressEvents getProgressEvent(int cloudId,String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RestoreEvents getRestoreEvents(int cloudId,String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateBlackListUserWithCode(int cloudId, String username, String localHost, String responseCode) {
		blackListUserDao.updateBlackListUserWithCode(cloudId, username, localHost, responseCode);
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backupImage, Device device) {
		backupFileDao.saveImageToBackUp(cloudId, backupImage, device);
	}

	@Override
	public boolean resetBusyFlag(String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public PrivacyGatewayMapping getPrivacyGatewayMapping(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateBackupAttempt(int cloudId, String batchId, String status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateAttemptForRestart(int cloudId, ObjectId electionToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveEwsAppSetting(int cloudId, EWSAppSetting appSetting) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateGDParentFolderId(int cloudId, String deviceUUID, String parentFolderId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateUserLimitMailSent(int cloudId, String userName,boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(String userName, String dedup,
			String md5, long bkpImageUtlTime, ChunkDetail chunkDetail, boolean ignoreCase) {
		// callers pass (userName, dedup value, chunk md5, the image's lastServerModifiedTime, null, ignoreCase):
		// the latest chunk record created no later than the image (deduplicated from an earlier file), else the
		// first one created after it (the image's own chunk, recorded when the cloud push stores it); a record no
		// version references any more (waiting for the clean-up job) is not the image's
		List<ChunkDetail> chunkDetails = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, md5, dedup,
				userName, true, ignoreCase);
		// latest tracks the newest qualifying record created at or before the image time, and next
		// tracks the oldest one created after it.
		ChunkDetail latest = null;
		ChunkDetail next = null;
		if (chunkDetails != null) {
			for (ChunkDetail detail : chunkDetails) {
				// Records with a refCount of 0 or less belong to no version, so they are never
				// chosen even when their times fit.
				if (detail.getRefCount() <= 0) {
					continue;
				}
				// For example, with created times 100, 200 and 300: an image time of 250 picks
				// 200, and an image time of 50 picks 100. The strict comparisons keep the first of
				// two records that share the same time.
				if (detail.getChunkCreatedTime() <= bkpImageUtlTime) {
					if (latest == null || detail.getChunkCreatedTime() > latest.getChunkCreatedTime()) {
						latest = detail;
					}
				} else if (next == null || detail.getChunkCreatedTime() < next.getChunkCreatedTime()) {
					next = detail;
				}
			}
		}
		// A record at or before the image always wins over a later one. The result is null when
		// the DAO returns null or no record has a positive refCount.
		return latest != null ? latest : next;
	}

	@Override
	public void updateDeferedBatchStatusInOdServer(ObjectId batchId, String status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getTotaFailedlFilesFromPrevBackup(String deltaToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeFailedFile(String deltaToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(String status, int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MSGTokens getMsgtoken(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveDriveFileInfo(DriveFileInfo info) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveO365BlackListUser(int cloudId, O365BlackListUser arrElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DriveFileInfo> getPrevBatchFailedFiles(String obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveBlukryptStorage(int cloudId, BluKryptStorageMapping arrElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public OfficeBackupPolicy getODBBackupPolicy(int cloudId, String policyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String userName, String deviceUUID, String fileHash, boolean isDeleted, boolean isSync) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		throw new UnsupportedOperationException();
	}

	@Override
	public com.zallavia.pcbd.domain.BackupFile getSyncFileByUserNameFileNameandFilePath(int cloudId, String userName, String fileName, String filePath, String domainUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackupFile getSyncFileForMd5(int cloudId, String userName, String fileName, String filePath) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds the URL from the configured portal base, the cloud name and the user name, and posts
	 * the file size as a multipart field. The portal's answer arrives only in a response header.
	 */
	private boolean isStorageLimitReachedInPortal(String cloudName, String userName, double fileSizeInMb) {
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD + cloudName
				+ "/userStorage/limitReached/" + userName + "/";
		HttpPost httpPost = new HttpPost(url);
		boolean isUserStorageLimitReached = false;
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// Converts MB to bytes and rounds up, so a part of a byte still counts. For example,
			// 1.5 MB sends 1572864, and 0.3 MB (314572.8 bytes) sends 314573.
			entity.addPart("file-size", new StringBody(String.valueOf((long) Math.ceil(fileSizeInMb * 1024 * 1024))));
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			// A response without this header leaves the result false, whatever the status code.
			Header header = response.getFirstHeader("isUserStorageLimitReached");
			if (header != null) {
				isUserStorageLimitReached = Boolean.parseBoolean(header.getValue());
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Checking User Storage Limit :" + e.getMessage());
		} finally {
			// Runs on success and on failure alike. It releases the request's connection and then
			// shuts down the client's connection manager.
			httpPost.releaseConnection();
			httpclient.getConnectionManager().shutdown();
		}
		return isUserStorageLimitReached;
	}
}
