package com.pg.dao.impl;

import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Cloud-push queue of the gateway and the per-file client-dedup tables. The cloudName / cloudId parameters select
 * nothing: one gateway database serves one cloud. Ids are unique, so look-ups by id use the id only.
 */
public class FileDaoImpl implements FileDao {

	private static Logger logger = LoggerFactory.getLogger(FileDaoImpl.class);

	/** files staged on this gateway and waiting for the cloud upload (the FileInfo default collection) */
	private static final String BACKUP_QUEUE = "fileInfo";
	/** sync files waiting for the cloud upload */
	private static final String SYNC_QUEUE = "syncFileInfo";
	/** files whose cloud upload failed, listed for re-upload */
	private static final String FAILED_QUEUE = "failedFileInfo";
	/** sync files whose cloud upload failed */
	private static final String SYNC_FAILED_QUEUE = "syncFailedFileInfo";
	/** files parked while their image is busy, put back by restoreQueue */
	private static final String BUSY_QUEUE = "busyFileInfo";
	/** files of black-listed users, put back one at a time by restoreOneFileForBlackListUser */
	private static final String BLACKLIST_QUEUE = "blackListFileInfo";
	/** failed files moved to the other queue */
	private static final String DIFF_QUEUE = "diffFileInfo";
	/** OneDrive items and mail items listed for backup */
	private static final String DRIVE_FILE_INFO = "driveFileInfo";
	private static final String MAIL_FILE_INFO = "mailFileInfo";
	/** drive items whose backup failed */
	private static final String FAILED_DRIVE_FILE_INFO = "failedDriveFileInfo";
	/** per-file temporary chunk details: prefix + the content chunk table name */
	private static final String CHUNK_DETAIL_PREFIX = "chunkDetail_";
	private static final String TYPE_CHUNK_DETAIL = "chunkDetail";

	private static final String ID = "_id";
	private static final String FILE_NAME = "fileName";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	private static Query byId(Object id) {
		return Query.query(Criteria.where(ID).is(id));
	}

	private static String chunkDetailCollection(String tableName) {
		return CHUNK_DETAIL_PREFIX + tableName;
	}

	/**
	 * Only DataAccessException turns into false. Other exceptions propagate, and the methods that
	 * call mongoTemplate.save directly throw instead of returning false.
	 */
	private boolean save(Object object, String collection) {
		try {
			mongoTemplate.save(object, collection);
			return true;
		} catch (DataAccessException e) {
			logger.error("unable to save in " + collection + " : " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean saveFileInfo(FileInfo fileInfo, String cloudName, String userName) {
		// An empty userName keeps the one already in fileInfo.
		if (StringUtils.isNotEmpty(userName)) {
			fileInfo.setUserName(userName);
		}
		return save(fileInfo, BACKUP_QUEUE);
	}

	@Override
	public boolean saveFileInfoForSync(FileInfo fileInfo, String cloudName, String gatewayName) {
		if (StringUtils.isNotEmpty(gatewayName)) {
			fileInfo.setGatewayName(gatewayName);
		}
		return save(fileInfo, SYNC_QUEUE);
	}

	@Override
	public void saveFileInfoBusy(FileInfo fileInfo, String cloudName) {
		mongoTemplate.save(fileInfo, BUSY_QUEUE);
	}

	@Override
	public boolean saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId,
			boolean isMail) {
		// The queue save comes first, so a failed save leaves the listing entry for another
		// attempt.
		if (!saveFileInfo(fileInfo, cloudName, userName)) {
			return false;
		}
		removeFileInfoForAlreadyExists(driveFileInfoId, isMail);
		return true;
	}

	@Override
	public void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail) {
		mongoTemplate.remove(byId(driveFileInfoId), isMail ? MAIL_FILE_INFO : DRIVE_FILE_INFO);
	}

	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		return mongoTemplate.findById(backupId, BackupFile.class);
	}

	@Override
	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		mongoTemplate.remove(byId(backupId), BackupFile.class);
	}

	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		// Matches the dedupBackupId field, while getBackupFileInfo matches _id. With several
		// matches, findOne returns one of them.
		return mongoTemplate.findOne(Query.query(Criteria.where("dedupBackupId").is(dedupifiedBackupId)),
				FileInfo.class, BACKUP_QUEUE);
	}

	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName,
			String dedupifiedBackupId) {
		return mongoTemplate.findById(dedupifiedBackupId, FileInfo.class, BACKUP_QUEUE);
	}

	@Override
	public void deleteFile(FileInfo fileInfo, String cloudName) {
		mongoTemplate.remove(byId(fileInfo.getId()), BACKUP_QUEUE);
	}

	@Override
	public FileInfo getFileFromPG(String cloudName, String backupId) {
		return mongoTemplate.findById(backupId, FileInfo.class, BACKUP_QUEUE);
	}

	@Override
	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync) {
		return mongoTemplate.findById(id, FileInfo.class, sync ? SYNC_QUEUE : BACKUP_QUEUE);
	}

	/**
	 * The whole queue in backup-id order, without the files this gateway already gave up on (it adds its name to
	 * processedPgList when the chunks are not on its disk).
	 */
	@Override
	public List<FileInfo> getFilesForUpload(String cloudName) {
		String gatewayName = PCHelperConstant.getPropertyFileValueGatewayname();
		// An empty gateway name disables the filter. ne also matches documents that have no
		// processedPgList.
		Query query = StringUtils.isEmpty(gatewayName) ? new Query()
				: Query.query(Criteria.where("processedPgList").ne(gatewayName));
		// Ascending id order, so the oldest ObjectId-keyed entries upload first.
		query.with(Sort.by(Sort.Direction.ASC, ID));
		return mongoTemplate.find(query, FileInfo.class, BACKUP_QUEUE);
	}

	@Override
	public long getThreadSize(String cloudName) {
		return mongoTemplate.count(new Query(), BACKUP_QUEUE);
	}

	@Override
	public void updateFileInfo(String cloudName, String gatewayName, FileInfo fileInfo) {
		if (StringUtils.isNotEmpty(gatewayName)) {
			fileInfo.setGatewayName(gatewayName);
		}
		mongoTemplate.save(fileInfo, BACKUP_QUEUE);
	}

	@Override
	public void updateUploadedChunks(String cloudName, Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo) {
		// updateFirst without upsert: if the file has left the queue, nothing is written.
		mongoTemplate.updateFirst(byId(fileInfo.getId()), Update.update("uploadedChunks", uploadedFiles),
				FileInfo.class, BACKUP_QUEUE);
	}

	/** sizeInCloud is the size of the chunk just uploaded: it is added to storageUtilizedInCloud */
	@Override
	public void updateUploadedChunksAndSize(Cloud cloud, Long sizeInCloud, FileInfo fileInfo,
			Map<String, ChunkFile> uploadedFiles) {
		// inc starts from 0 when the field is missing: a stored 4096 plus a 1024 chunk gives 5120.
		// A null size adds 0 but still writes the map.
		Update update = Update.update("uploadedChunks", uploadedFiles).inc("storageUtilizedInCloud",
				sizeInCloud == null ? 0L : sizeInCloud);
		mongoTemplate.updateFirst(byId(fileInfo.getId()), update, FileInfo.class, BACKUP_QUEUE);
	}

	/** puts a parked (busy) file back into the upload queue */
	@Override
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		// The copy is made before the delete. A failure between them leaves the file in both
		// queues, never in neither; a later restore overwrites the copy by id.
		if (!save(fileInfo, BACKUP_QUEUE)) {
			return false;
		}
		mongoTemplate.remove(byId(fileInfo.getId()), BUSY_QUEUE);
		return true;
	}

	@Override
	public List<FileInfo> getFaileFilesForReUpload(String cloudName) {
		return mongoTemplate.find(new Query().with(Sort.by(Sort.Direction.ASC, ID)), FileInfo.class, FAILED_QUEUE);
	}

	/** files of a black-listed user go to the black-list queue instead of the upload queue */
	@Override
	public void moveFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName, boolean isBlackListUser) {
		// save goes by id, so an entry with the same id in the target queue is overwritten.
		mongoTemplate.save(fileInfo, isBlackListUser ? BLACKLIST_QUEUE : BACKUP_QUEUE);
	}

	/**
	 * callerFlag1/callerFlag2 are (false, false) from restoreFailedFiles and (true, false) from
	 * moveFailedFilesToBkpQueueAndDeleteInLocal; their meaning is not visible in the tree and they change nothing.
	 */
	@Override
	public void moveFailedFilesToBkpQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser, boolean callerFlag1, boolean callerFlag2) {
		// Copy first, then delete from the failed queue, so an interruption duplicates rather than
		// loses the file.
		moveFailedFilesToBkpQueue(fileInfo, cloudName, isBlackListUser);
		mongoTemplate.remove(byId(fileInfo.getId()), FAILED_QUEUE);
	}

	/** sync files have no black-list queue: they always go back to the sync queue */
	@Override
	public void moveFailedFilesToBkpQueueAndDeleteInLocalForSync(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser) {
		// isBlackListUser is not consulted here.
		mongoTemplate.save(fileInfo, SYNC_QUEUE);
		mongoTemplate.remove(byId(fileInfo.getId()), SYNC_FAILED_QUEUE);
	}

	@Override
	public void moveFailedFilesToDiffQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser) {
		mongoTemplate.save(fileInfo, isBlackListUser ? BLACKLIST_QUEUE : DIFF_QUEUE);
		mongoTemplate.remove(byId(fileInfo.getId()), FAILED_QUEUE);
	}

	/** moves one file of the user from the black-list queue to the upload queue; false when none is left */
	@Override
	public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud) {
		// No sort is given, so which of the user's files comes back first is not fixed.
		FileInfo fileInfo = mongoTemplate.findOne(Query.query(Criteria.where("userName").is(userName)),
				FileInfo.class, BLACKLIST_QUEUE);
		// A failed save leaves the file in the black-list queue and reports false, the same result
		// as no file left.
		if (fileInfo == null || !save(fileInfo, BACKUP_QUEUE)) {
			return false;
		}
		mongoTemplate.remove(byId(fileInfo.getId()), BLACKLIST_QUEUE);
		return true;
	}

	/** undoes the sync revision created for a file that could not be queued */
	@Override
	public void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedImageId) {
		// Both are removed from their default mapped collections. Removing an id that is not there
		// does nothing.
		mongoTemplate.remove(byId(syncRevisionId), FileRevision.class);
		mongoTemplate.remove(byId(consolidatedImageId), ConsolidatedImage.class);
	}

	/** undoes the backup image (in the device's collection) of a file that could not be queued */
	@Override
	public void removeBackupFile(int cloudId, String backupId, String destCollection) {
		// Uses the same fallback collection as BackupFileDaoImpl when destCollection is empty.
		mongoTemplate.remove(byId(backupId), StringUtils.isEmpty(destCollection)
				? mongoTemplate.getCollectionName(BackUpImage.class) : destCollection);
	}

	@Override
	public void addFailedFiles(DriveFileInfo driveFileInfo, String policyName) {
		driveFileInfo.setPolicyName(policyName);
		mongoTemplate.save(driveFileInfo, FAILED_DRIVE_FILE_INFO);
	}

	@Override
	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		return mongoTemplate.find(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), DriveFileInfo.class,
				FAILED_DRIVE_FILE_INFO);
	}

	/**
	 * tableName is the per-file content chunk table. An update (a missing chunk sent again) replaces the row of the
	 * same chunk name if there is one.
	 */
	@Override
	public boolean saveContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName,
			String cloudName, boolean isUpdate) {
		// Reusing the stored id makes save replace that row. Without isUpdate, a second row with
		// the same chunk name is added.
		if (isUpdate && contentChunkFile.getId() == null) {
			ContentChunkFile existing = getContentChunkFileInfoInMongo(tableName, contentChunkFile.getFileName(),
					cloudName);
			if (existing != null) {
				contentChunkFile.setId(existing.getId());
			}
		}
		return save(contentChunkFile, tableName);
	}

	@Override
	public ContentChunkFile getContentChunkFileInfoInMongo(String tableName, String fileName, String cloudName) {
		// With duplicate chunk names, which row comes back is not fixed.
		return mongoTemplate.findOne(Query.query(Criteria.where(FILE_NAME).is(fileName)), ContentChunkFile.class,
				tableName);
	}

	/**
	 * Rows in insertion order from skipValue on. The checker pages with skip += page size while it updates the rows,
	 * so the set must not shrink: no status filter here, the callers test chunkFound / contentPresent themselves
	 * ("NoDedupNoContent" is the only query the callers make).
	 */
	@Override
	public List<ContentChunkFile> getFilesForContentChunkStatus(String tableName, String queryParam, int skipValue) {
		// There is no limit, so one call returns the rest of the table. A skip past the end gives
		// an empty list.
		Query query = new Query().with(Sort.by(Sort.Direction.ASC, ID)).skip(skipValue);
		return mongoTemplate.find(query, ContentChunkFile.class, tableName);
	}

	@Override
	public void removeContentChunkFileByName(String fileName, String tableName, String cloudName) {
		// Removes every row with that chunk name.
		mongoTemplate.remove(Query.query(Criteria.where(FILE_NAME).is(fileName)), tableName);
	}

	@Override
	public void removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName,
			String cloudName) {
		// Without an id, every row with the same chunk name is removed.
		Query query = contentChunkFile.getId() != null ? byId(contentChunkFile.getId())
				: Query.query(Criteria.where(FILE_NAME).is(contentChunkFile.getFileName()));
		mongoTemplate.remove(query, tableName);
	}

	/** type "chunkDetail" drops the temporary chunk details of the table, any other type the table itself */
	@Override
	public void dropContentChunkFileCollectionInMongo(String tableName, String cloudName, String type) {
		// For table "t1", type "chunkDetail" drops "chunkDetail_t1" and keeps "t1". Any other type
		// drops "t1" and keeps its chunk details.
		mongoTemplate.dropCollection(TYPE_CHUNK_DETAIL.equals(type) ? chunkDetailCollection(tableName) : tableName);
	}

	/** drops a left-over table of the same name and its chunk details */
	@Override
	public void delCollIfSameNameExists(String tableName) {
		if (mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.dropCollection(tableName);
		}
		if (mongoTemplate.collectionExists(chunkDetailCollection(tableName))) {
			mongoTemplate.dropCollection(chunkDetailCollection(tableName));
		}
	}

	@Override
	public boolean isCollExists(String collectionName) {
		return mongoTemplate.collectionExists(collectionName);
	}

	@Override
	public ChunkDetail getChunkDetailFromLocalMongo(String tableName, String md5) {
		// The first row with that md5. The collection is per table, so the same md5 in another
		// file's table is not seen.
		return mongoTemplate.findOne(Query.query(Criteria.where("md5").is(md5)), ChunkDetail.class,
				chunkDetailCollection(tableName));
	}

	/**
	 * Written with an upsert of all fields, not save(): the chunk detail may come from the main chunk collection with
	 * its @Version set, and it must keep that version here so that it can be saved back there later.
	 */
	@Override
	public void saveChunkDetailFromLocalMongo(String tableName, ChunkDetail chunkDetail) {
		Document document = new Document();
		mongoTemplate.getConverter().write(chunkDetail, document);
		// _id is kept out of the $set because MongoDB refuses to change the _id of a stored
		// document. On insert, the id comes from the query's equality, or a new one is generated
		// when matching by md5.
		document.remove(ID);
		Update update = new Update();
		// Only fields the converter wrote are set. Stored fields it left out keep their old
		// values.
		document.forEach(update::set);
		Query query = chunkDetail.getId() != null ? byId(chunkDetail.getId())
				: Query.query(Criteria.where("md5").is(chunkDetail.getMd5()));
		mongoTemplate.upsert(query, update, chunkDetailCollection(tableName));
	}

	@Override
	public List<ChunkDetail> getAllChunkDetailsFromLocalMongo(String tableName) {
		// A table with no chunk details gives an empty list.
		return mongoTemplate.findAll(ChunkDetail.class, chunkDetailCollection(tableName));
	}
}
