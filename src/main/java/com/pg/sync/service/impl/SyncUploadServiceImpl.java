package com.pg.sync.service.impl;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.SyncFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.FileInfo;
import com.pg.element.SyncFileElement;
import com.pg.exception.BaseException;
import com.pg.exception.ParacloudBackupException;
import com.pg.sync.service.SyncUploadService;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Sync revisions of files uploaded by the agents: one ConsolidatedImage per synced file (user, path, name) and
 * one FileRevision per upload of it, each in its entity's default collection. Sync policies are looked up by the
 * user's syncPolicyName. The cloudId parameters select nothing: one gateway database serves one cloud.
 * Wired in WEB-INF/spring/sync.xml.
 */
public class SyncUploadServiceImpl implements SyncUploadService {

	private static Logger logger = LoggerFactory.getLogger(SyncUploadServiceImpl.class);

	private static final String POLICY_NAME = "policyName";
	private static final String USER_NAME = "userName";
	private static final String FILE_NAME = "fileName";
	private static final String FILE_COMPLETE_PATH = "fileCompletePath";
	private static final String PATH_SEPARATOR = "/";

	private MongoTemplate mongoTemplate;
	private UtilDao utilDao;
	private SyncFileDao syncFileDao;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public void setSyncFileDao(SyncFileDao syncFileDao) {
		this.syncFileDao = syncFileDao;
	}

	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String customerId, String devicePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getThreadSize(String maxuploadthreadsize) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean uploadAllSyncFilesToLocalStorage(String customerId, FileInfo fileInfo, String devicePath) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Records a new revision of a synced file. Callers pass (cloudId, cloudName, cloud, element, 0, deviceUUID,
	 * isCompressed). The file's ConsolidatedImage (same user, path and name) is reused, or created; it is marked as
	 * under a mini cloud when the path's first folder is a mini cloud's name (the rule CloudSupportServiceImpl
	 * applies). The returned revision carries its ConsolidatedImage.
	 */
	@Override
	public FileRevision insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud,
			SyncFileElement syncFileElemet, int miniCloudId, String deviceId, boolean isCompressed)
			throws BaseException {
		// Only user and file name are required. The path is not checked.
		if (syncFileElemet == null || StringUtils.isEmpty(syncFileElemet.getUserName())
				|| StringUtils.isEmpty(syncFileElemet.getFileName())) {
			throw new ParacloudBackupException("Sync file without user or file name", 400);
		}
		// One timestamp serves both createdTime fields, so a new image and its first revision
		// share a creation time.
		long now = System.currentTimeMillis();
		String userName = syncFileElemet.getUserName();
		String fileName = syncFileElemet.getFileName();
		String filePath = syncFileElemet.getFileCompletePath();

		// The path must match exactly, so "/a" and "/a/" give separate images.
		ConsolidatedImage consolidatedImage = mongoTemplate.findOne(Query.query(Criteria.where(USER_NAME).is(userName)
				.and(FILE_COMPLETE_PATH).is(filePath).and(FILE_NAME).is(fileName)), ConsolidatedImage.class);
		if (consolidatedImage == null) {
			consolidatedImage = new ConsolidatedImage();
			consolidatedImage.setId(new ObjectId());
			consolidatedImage.setUserName(userName);
			consolidatedImage.setFileName(fileName);
			consolidatedImage.setFileCompletePath(filePath);
			consolidatedImage.setCreatedTime(now);
		}
		// Mini cloud membership and the folder flag are recomputed on every revision, so a later
		// upload overwrites what an earlier one recorded.
		String miniCloudName = getMiniCloudName(filePath);
		consolidatedImage.setMiniCloud(miniCloudName != null);
		consolidatedImage.setMiniCloudName(miniCloudName);
		consolidatedImage.setFolder(Boolean.TRUE.equals(syncFileElemet.getFolder()));

		FileRevision revision = new FileRevision();
		// The id is assigned here so the image can point at the revision before either is saved.
		revision.setId(new ObjectId());
		revision.setUserName(userName);
		revision.setFileName(fileName);
		revision.setFileCompletePath(filePath);
		revision.setSize(syncFileElemet.getSize());
		revision.setMd5checksum(syncFileElemet.getMd5checksum());
		revision.setMetaData(syncFileElemet.getMetaData());
		revision.setLastModifiedTimestamp(syncFileElemet.getLastModifiedTimestamp());
		revision.setExists(syncFileElemet.getExists());
		revision.setFolder(syncFileElemet.getFolder());
		revision.setGatewayName(syncFileElemet.getGatewayName());
		revision.setDeviceUUID(deviceId);
		revision.setCompressed(isCompressed);
		revision.setCreatedTime(now);

		consolidatedImage.setLastRevisionId(revision.getId());
		// A null timestamp keeps the image's previous value, while the revision stores it as
		// given.
		if (syncFileElemet.getLastModifiedTimestamp() != null) {
			consolidatedImage.setLastModifiedTimestamp(syncFileElemet.getLastModifiedTimestamp());
		}
		// The image is saved before the revision. If saving the revision fails, the image names a
		// revision that does not exist, and the zip download skips such images.
		mongoTemplate.save(consolidatedImage);
		revision.setConsolidatedImage(consolidatedImage);
		mongoTemplate.save(revision);
		logger.debug(userName + " sync revision " + revision.getId() + " of " + filePath + " " + fileName
				+ " consolidated image " + consolidatedImage.getId() + " cloud " + cloudName);
		return revision;
	}

	/**
	 * Chunking of a user's portal uploads: {chunk size in MB} from the user's sync policy; 0 (the uploader's
	 * default) when the user has no sync policy or it sets none. Callers pass (cloudId, cloudName, userName).
	 */
	@Override
	public int[] getChunkSizeForSyncUser(int cloudId, String cloudName, String userName) {
		SyncPolicy syncPolicy = getSyncPolicyForUser(cloudId, userName);
		// Negative policy values are clamped, e.g. -5 gives {0} and 8 gives {8}. The array always
		// has exactly one element.
		int chunkSizeInMb = syncPolicy == null ? 0 : Math.max(syncPolicy.getFileChunkableSize(), 0);
		return new int[] { chunkSizeInMb };
	}

	@Override
	public List<FileInfo> getSyncFailFilesForReUpload(String customerId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud) {
		throw new UnsupportedOperationException();
	}

	/** The sync policy named by the user's syncPolicyName; null for an unknown user or a user without one. */
	@Override
	public SyncPolicy getSyncPolicyForUser(int cloudId, String userName) {
		User user = utilDao.getUserForName(cloudId, userName);
		if (user == null || StringUtils.isEmpty(user.getSyncPolicyName())) {
			logger.debug("no sync policy for user " + userName);
			return null;
		}
		// The result is also null when no policy bears that name.
		return mongoTemplate.findOne(Query.query(Criteria.where(POLICY_NAME).is(user.getSyncPolicyName())),
				SyncPolicy.class);
	}

	/** The mini cloud whose name is the first folder of the path ("/<miniCloud>/..."), or null. */
	private String getMiniCloudName(String filePath) {
		if (StringUtils.isEmpty(filePath)) {
			return null;
		}
		// A leading separator is expected: "/proj/x" splits into "", "proj", "x". Without one,
		// "proj/x" tests "x". "/" and "//x" give null.
		String[] folders = filePath.split(PATH_SEPARATOR);
		if (folders.length < 2 || StringUtils.isEmpty(folders[1])) {
			return null;
		}
		List<MiniCloud> miniClouds = syncFileDao.getAllMiniClouds(1);
		if (miniClouds == null) {
			return null;
		}
		for (MiniCloud miniCloud : miniClouds) {
			// The match ignores case but returns the stored spelling, e.g. "/PROJ/x" with mini
			// cloud "Proj" gives "Proj".
			if (miniCloud != null && folders[1].equalsIgnoreCase(miniCloud.getMiniCloudName())) {
				return miniCloud.getMiniCloudName();
			}
		}
		return null;
	}
}
