/*
 * Spring service that copies backed-up files from the local upload folder to cloud storage chunk
 * by chunk, and passes most other file, queue and content-chunk bookkeeping straight to the DAOs.
 * uploadAllFilesToCloud is the entry point. It checks the device and backup image, marks the image
 * busy and calls uploadAllChunksToCloud. That method walks the file's chunk names, cutting a
 * single large chunk into 8 MiB slices, and either reuses an existing chunk detail or encrypts and
 * uploads the chunk through uploadFileToCloud. Progress is saved as an uploaded-chunk map on the
 * file record, so a later call resumes where this one stopped, while reference counts on chunk
 * details, storage totals and the image's busy flag are shared state that each path updates.
 */
package com.pg.service.impl;

import com.google.common.util.concurrent.RateLimiter;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.OneDriveDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Most lookups here pass cloud id 1 to the user, policy and chunk-detail stores, while
 * storage-overview, image and job updates use the Cloud's own id; keep that split when adding
 * calls.
 */
@Service
public class UploadServiceImpl extends BaseUploadService implements UploadService {

	private static Logger logger = LoggerFactory.getLogger(UploadServiceImpl.class);
	/**
	 * Status code set by uploadAllChunksToCloud when a chunk is missing locally, the file is not a
	 * rebackup and its backup image is already stored in the cloud; the upload status stays true,
	 * so the busy flag is not reset afterwards.
	 */
	public static final int HTTP_FILE_ALREADY_MOVED = 555;
	/**
	 * Status code set when a chunk file cannot be found on disk or at a pre-entry path while the
	 * mount point exists; uploadAllFilesToCloud then either records this gateway on the file or
	 * removes the temp entry.
	 */
	public static final int HTTP_FILE_NOT_PRESENT_LOCALLY = 556;
	/**
	 * MemoryStore key holding a Set of lowercased user names for which no user record was found
	 * during upload.
	 */
	private static final String BLACK_LIST_USERS = "BlackListUsers";
	/**
	 * Path segments joined with the cloud name, device UUID and optional batch id to build the
	 * upload, chunk and encrypted folders, e.g. base + cloud + "/upload/" + uuid + "/chunk/" +
	 * name.
	 */
	private static final String UPLOAD = "/upload/";
	public static final String ENCRYPTED = "/encrypted/";
	public static final String CHUNK = "/chunk/";

	@Autowired
	private FileDao fileDao;
	@Autowired
	private OneDriveDao oneDriveDao;
	@Autowired
	private FileEncryptionService fileEncryptionService;
	@Autowired
	private UtilService utilService;
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	@Autowired
	private BackupFileDao backupFileDao;
	@Autowired
	private UtilDao utilDao;

	private static final String BACKUP = "backup";
	/**
	 * MemoryStore key holding a Boolean; when the key is absent, the upload loops treat the job as
	 * running.
	 */
	private static final String IS_JOB_RUNNING = "isJobRunning";

	@Autowired
	private CloudSupportService cloudSupportService;

	/**
	 * Compared case-insensitively with the policy's dedup string; an empty or DISABLED value
	 * becomes USER while uploading when the cloud has the "ODB Enabled" detail.
	 */
	enum DEDUP {
		DISABLED,
		USER,
		GLOBAL
	}

	/**
	 * @param externalStorageBackupFileDao the externalStorageBackupFileDao to set
	 */
	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setCloudSupportService(CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}

	/**
	 * @param utilService the utilService to set
	 */
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	/**
	 * @param oneDriveDao the oneDriveDao to set
	 */
	public void setOneDriveDao(OneDriveDao oneDriveDao) {
		this.oneDriveDao = oneDriveDao;
	}

	/**
	 * @param fileEncryptionService the fileEncryptionService to set
	 */
	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	@Override
	public boolean saveFileInfo(String cloudName, String userName, FileInfo fileInfo) {
		return fileDao.saveFileInfo(fileInfo, cloudName, userName);
	}
	
	@Override
	public boolean saveFileInfoForSync(String cloudName, String gatewayName, FileInfo fileInfo) {
		return fileDao.saveFileInfoForSync(fileInfo, cloudName, gatewayName);
	}

	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		return fileDao.getBackupFile(userName, cloudName, backupId,gatewayName);
	}

	@Override
	public String getOneDriveAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		return oneDriveDao.getOneDriveAccessToken(pciAuthorizationTokenElement);
	}

	@Override
	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		fileDao.deleteBackupFile(userName, cloudName, backupId, gatewayName);
	}

	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		return fileDao.getFileInfo(cloudName, userName, gatewayName, dedupifiedBackupId);
	}

	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		return fileDao.getBackupFileInfo(cloudName, userName, gatewayName, dedupifiedBackupId);
	}

	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName) {
		fileDao.deleteFile(fileInfo, cloudName);
	}

	/**
	 * Get EventHub details from Device_Id
	 * 
	 * @param deviceUUID - Device UUID
	 */
	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return utilDao.getEventHubForDeviceUUID(cloudId, deviceUUID);
	}

	/**
	 * Returns uploadStatus true with code 200 when there is nothing to upload, true after cleaning
	 * up a file whose backup image is gone, code 555 or 556 when chunks are missing, and false
	 * when the upload must be retried. The image's busy flag is reset only when the status is not
	 * true and the code is not 556.
	 */
	@Override
	public FileStatusElement uploadAllFilesToCloud(String cloudName, FileInfo fileInfo, Cloud cloud,
			RateLimiter rateLimiter) {
		logger.debug("  INSIDE uploadAllFilesToCloud..... " + fileInfo.getId());
		FileStatusElement fileStatusElement = new FileStatusElement();
		String chunkFilePath;
		// Temp folder is "<upload path><deviceUUID>", with "/<batchId>" appended when a batch id
		// is set, e.g. ".../dev1/b7"; chunks are read from its "chunk" subfolder.
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
				+ fileInfo.getDeviceUUID();
		String batchId = fileInfo.getBatchId();
		logger.debug("@#@#@#Inside uploadAllChunksToCloud ..... " + batchId);
		if (!StringUtils.isEmpty(batchId)) {
			deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
					+ fileInfo.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}
		logger.debug("@#@#@#Inside devicetempath ..... " + deviceTempPath);
		chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
		// backupFile collects a ChunkFile for every chunk uploaded or reused, and is later handed
		// to saveChunksAndUpdateStorageForBackup to write the final record.
		BackupFile backupFile = new BackupFile();
		backupFile.setChunkFiles(new ArrayList<>());
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setMd5(fileInfo.getMd5());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
		backupFile.setCompressed(fileInfo.isCompressed());
		backupFile.setId(fileInfo.getId());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		String userName = fileInfo.getUserName();

		String gatewayName = fileInfo.getGatewayName();
		logger.debug("@#@#@# before Inside uploadAllChunksToCloud latest..... " + fileInfo.getBatchId());
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), fileInfo.getDeviceUUID());
		logger.debug(fileInfo.getDeviceUUID() + "..device check..." + device);
		// The device != null test is implied; this returns success without uploading when the
		// device is unknown, or when it is deleted and client dedup is off.
		if (device == null
				|| (!fileInfo.isClientDedupEnabled() && (device != null && device.isDeleted()))) {
			fileStatusElement.setUploadStatus(true);
			fileStatusElement.setUploadStatuscode(200);
			return fileStatusElement;
		}
		
		boolean isFileUploaded = false;
		BackUpImage backUpImage = utilService.getBackupImageFile(cloud.getCloudId(),fileInfo.getId(),device);

		// No backup image means the file no longer needs uploading: references are released and
		// local storage totals are reduced, then success is returned without touching the cloud.
		if (backUpImage == null) {
			logger.debug(".....................Backup image is missing................");
			long chunksSize = 0;
			User user = utilService.getUserInfoByName(1, userName);
			// A missing user leaves the policy null, and so the dedup value null, for the lookups
			// below.
			BackupPolicy backupPolicy = user == null ? null : utilService.getBackupPolicy(1, user.getPolicyName());
			String dedupVal = getDedupValue(backupPolicy);
			if (fileInfo.isClientDedupEnabled()) {
				logger.debug(".....client dedup.....");
				// Client dedup path: each chunk's client-dedup reference is released, and a chunk
				// whose client count reaches zero has its size counted and its local files
				// deleted.
				for (String fileName : fileInfo.getChunkFiles()) {
					logger.debug("missingget backup image is null so delete and de reference pre entry chunks");
					logger.debug("missingget chunk size..." + chunksSize);
					// Dot count decides how the md5 is parsed and whether a trailing id is
					// stripped, e.g. "part000000001.abcd.<id>" has 2 dots, gives md5 "abcd" and is
					// shortened to "part000000001.abcd".
					int occurance = StringUtils.countMatches(fileName, ".");
					String md5 = getMd5FromFileName(fileName, occurance);
					if (occurance > 1) {
						fileName = fileName.substring(0, fileName.lastIndexOf('.'));
					}
					ChunkDetail chunkDetail = null;
					List<ChunkDetail> chunkDetailList;
					// Case-sensitive user match first, then a case-insensitive retry if nothing is
					// found.
					chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, md5, dedupVal,
							userName, true, false);
					if (CollectionUtils.isEmpty(chunkDetailList)) {
						logger.debug("................chunk detail is empty for userName " + userName
								+ " so search with userName case insesitive...........");
						chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, md5, dedupVal,
								userName, true, true);
					}
					if (!CollectionUtils.isEmpty(chunkDetailList)) {
						// Takes the first detail with any positive reference count; details with
						// both counts at zero are ignored.
						for (ChunkDetail detailFromDB : chunkDetailList) {
							if (detailFromDB.getRefCount() > 0 || detailFromDB.getClientDedupRefCount() > 0) {
								chunkDetail = detailFromDB;
								break;
							}
						}
					}
					
					logger.debug("get backup image is null so delete and de reference pre entry chunks and chunk detail:" + chunkDetail);
					
					if (chunkDetail != null) {
						fileStatusElement.setUploadStatuscode(203);
						// Decrements only a positive count, so the client count never goes below
						// zero here.
						if (chunkDetail.getClientDedupRefCount() > 0) {
							int refCount = chunkDetail.getClientDedupRefCount() - 1;
							chunkDetail.setClientDedupRefCount(refCount);
						}
						logger.debug("After deref client dedup ref count:" + chunkDetail.getClientDedupRefCount());
						// This also fires when the chunk had only normal references and no
						// client-dedup ones, because the client count is then already zero.
						if (chunkDetail.getClientDedupRefCount() <= 0) {
							long indivChunkSize = getChunksSize(fileInfo.getDeviceUUID(), cloud.getCloudName(),
									fileName, fileInfo.getBatchId(), fileInfo.getFileName(), chunkDetail.getFsPath());
							// Integer division to KB, e.g. a 5000-byte chunk adds 4 and a
							// 1000-byte chunk adds 0.
							chunksSize += indivChunkSize / 1024;
							logger.debug("........ eligible chunk size for deletion...." + fileName + "....."
									+ indivChunkSize + "..overallsize... " + chunksSize);
							deleteUnReferencedChunk(device.getDeviceUUID(), cloud.getCloudName(), fileName, batchId,
									fileInfo.getFileName(), chunkDetail.getFsPath());
							logger.debug("..missing chunknane for path..." + fileName + "....."
									+ fileInfo.getDeviceUUID() + "....batch...." + fileInfo.getBatchId());
						}
						logger.debug("........not eligilble for deletion...." + chunkDetail.getClientDedupRefCount()
								+ "....filename..." + fileName);
						
						// Saved on every match, whether or not the count changed or files were
						// deleted.
						externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
						logger.debug("After save or delete chunk detail..");

					} else {
						logger.debug(".....chunk null..... " + fileName);
					}
				}
			} else {
				logger.debug(".....client not dedup.....");
				// Without client dedup, nothing is dereferenced or deleted; every chunk's size is
				// only summed, looked up in the upload chunk folder only, since fsPath is empty.
				for (String fileName : fileInfo.getChunkFiles()) {
					logger.debug("missingget backup image is null so delete and de reference pre entry chunks"
							+ fileName);
					int occurance = StringUtils.countMatches(fileName, ".");
					if (occurance > 1) {
						fileName = fileName.substring(0, fileName.lastIndexOf('.'));
					}
					logger.debug("filename..." + fileName);
					long independentChunkSize = getChunksSize(fileInfo.getDeviceUUID(), cloud.getCloudName(), fileName,
							fileInfo.getBatchId(), fileInfo.getFileName(), "");
					chunksSize += independentChunkSize / 1024;
					logger.debug(independentChunkSize + "missingget chunk size..." + chunksSize);
				}
			}
			// The storage overview receives the negated KB total, e.g. chunks of 3 KB and 5 KB
			// give -8; a total of 0 skips the update.
			if (chunksSize != 0) {

				logger.debug("..file to reduce...." + fileInfo.getId() + "...name..." + fileInfo.getFileName()
						+ "...size...." + fileInfo.getSize() + "...chunkssize...." + chunksSize);
				long fileUplaodedSize = -1 * chunksSize;
				logger.debug("file size in bytes..." + chunksSize + ".........updateSizeInDeviceBackupOverview....."
						+ fileUplaodedSize + "....storageSizeInCloud ...");
				OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloud.getCloudId(),
						backupFile.getDeviceUUID(), null, null, null, fileUplaodedSize);
			}
			// Success is reported with code 203 if any chunk detail matched, otherwise with the
			// element's default code.
			fileStatusElement.setUploadStatus(true);
			return fileStatusElement;
		}
		// The image is saved as busy before any chunk is sent; the block at the end resets it only
		// when the upload did not succeed.
		backUpImage.setBusy(true);
		utilService.saveImageToBackUp(cloud.getCloudId(), backUpImage, device);
		long storageInPG = 0;
		long storageInCloud = 0;
		fileStatusElement = uploadAllChunksToCloud(cloudName, userName, fileInfo, gatewayName, chunkFilePath, backupFile,
				cloud, rateLimiter, device, storageInPG, storageInCloud,backUpImage);

		isFileUploaded = fileStatusElement.isUploadStatus();
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		backupFile.setId(fileInfo.getId());
		// Both codes mean a chunk is absent from local disk; no chunk records are saved for this
		// file.
		if (fileStatusElement.getUploadStatuscode() == HTTP_FILE_ALREADY_MOVED
				|| fileStatusElement.getUploadStatuscode() == HTTP_FILE_NOT_PRESENT_LOCALLY) {
			logger.debug("..file not present locally .. " + fileStatusElement.getUploadStatuscode());
			// When this property is on, this gateway's name is added to the stored file's
			// processed list, which is deduplicated through a HashSet so its order is not kept,
			// and the temp entry stays.
			if (PCHelperConstant.getPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv()) {
				logger.debug("inside update gateway name when pg not found");
				FileInfo fileInfoObj = utilService.getFileInfoFromMongo(cloud.getCloudId(), cloudName, fileInfo.getId());
				logger.debug("fileInfo:" + fileInfoObj);
				if (fileInfoObj != null) {
					List<String> processedFileList;
					if (CollectionUtils.isEmpty(fileInfoObj.getProcessedPgList())) {
						processedFileList = new ArrayList<>();
					} else {
						processedFileList = fileInfoObj.getProcessedPgList();
					}
					// E.g. list ["pgA"] on gateway "pgB" becomes ["pgA","pgB"]; on "pgA" it stays
					// one entry after deduplication.
					processedFileList.add(PCHelperConstant.getPropertyFileValueGatewayname());
					logger.debug("processed pg list before remove duplicates:" + processedFileList.size());
					processedFileList = new ArrayList<>(new HashSet<>(processedFileList));
					logger.debug("processed pg list after remove duplicates:" + processedFileList.size());
					fileInfoObj.setProcessedPgList(processedFileList);
					utilService.saveFileInfoInMongo(fileInfoObj);
				} else {
					logger.debug("fileInfo is null when taking from backup_pg");
				}
			} else {
				logger.debug(fileStatusElement.getUploadStatuscode() + "...NOT PRESENT.........status coode...."
						+ fileStatusElement.getUploadStatuscode());
				logger.debug("......FILE_INFO....." + fileInfo.getFileName() + "...." + fileInfo.getSize());

				if (fileStatusElement.getUploadStatuscode() == HTTP_FILE_NOT_PRESENT_LOCALLY
						&& backUpImage != null && !"CLOUD".equals(backUpImage.getStoragePlace())) {
					long filesizeInKB = backupFile.getSize() / 1024;
					logger.debug(fileStatusElement.getUploadStatuscode() + "...don't DELETE...... " + filesizeInKB + "...."
							+ fileInfo.getUserName());
					logger.debug("......completed updating deleted.....");
				}
				logger.debug(fileInfo.getUserName() + "...deleting file......" + fileInfo.getFileName());
				// With the property off, the temp entry is removed for both codes, so the file
				// will not be picked up again.
				utilService.removeBackupFromTempDb(cloud, backupFile.getBackupId(),true);
			}
		} else if (isFileUploaded) {
			logger.debug(fileInfo.getId() + "update maindb2....." + device.getDestCollection());
			try {
				// For files not flagged to reduce PG size, the local size is sent as 0 so local
				// storage totals are not lowered.
				if (!fileInfo.isReducePGSize()) {
					logger.debug("Its old file so no need to reduse pgCompressed Size..........");

					fileStatusElement.setPgFileSize(0);
				}
				// Persists backupFile's chunk list and applies both sizes: uploaded size in KB
				// from the cloud side and PG size in KB from local chunks.
				utilService.saveChunksAndUpdateStorageForBackup(cloud, backupFile, cloudName, userName, gatewayName,
						fileInfo.isFullBackup(), device, fileStatusElement.getUploadedFileSize(),
						fileStatusElement.getPgFileSize(), fileInfo);
				logger.debug("after update saveChunksAndUpdateStorageForBackup....");
				if (!CollectionUtils.isEmpty(backupFile.getAttachChunkFiles())) {
					for (ChunkFile chunkFile : backupFile.getAttachChunkFiles()) {
						logger.debug("...ATttacccccc.... " + chunkFile.getFileName() + "...... "
								+ chunkFile.getCloudStoragePath());
					}
				} else {
					logger.debug("..... no attachments .... .");
				}
				logger.debug("update removeBackupFromTempDb.....");
				// The temp entry is removed only after the chunks are saved; if saving throws, the
				// entry stays for a retry.
				if (backupFile.getBackupId() != null) {
					utilService.removeBackupFromTempDb(cloud, backupFile.getBackupId(),true);
				}
				logger.debug("after removeBackupFromTempDb.....");
			} catch (Exception e) {
				isFileUploaded = false;
				logger.debug(" trying to remove from tmp table....." + e);
				logger.error(" trying to remove from tmp table.....");
			}
		} else {
			logger.error("Unable to upload file ....");
		}

		logger.debug("after upload....." + isFileUploaded);
		// A failed upload frees the image for another attempt; after 556 or any true status the
		// busy flag stays set.
		if (fileStatusElement.getUploadStatuscode() != HTTP_FILE_NOT_PRESENT_LOCALLY && !isFileUploaded) {
			backUpImage.setBusy(false);
		   utilService.saveImageToBackUp(cloud.getCloudId(),backUpImage,device);	
		}
		return fileStatusElement;

	}

	/**
	 * Get the size of a chunk file, looking in the upload chunk folder first and then at fsPath
	 *
	 */
	private long getChunksSize(String deviceUUID, String cloudName, String name, String batchId, String fileName,
			String fsPath) {
		// Returns the size in bytes, or 0 when deviceUUID is empty, neither path exists or the
		// check throws; callers divide by 1024.
		long chunksSize = 0;
		if (!StringUtils.isEmpty(deviceUUID)) {
			String zallaviaBaseMountFolder = PCHelperConstant.getZallaviaFolderBasePath();
			// The batch folder is inserted only when batchId is non-empty, e.g. base +
			// "c1/upload/dev1/b7/chunk/" + name.
			String chunkPath = zallaviaBaseMountFolder + cloudName + UPLOAD + deviceUUID + CHUNK;
			if (!StringUtils.isEmpty(batchId)) {
				chunkPath = zallaviaBaseMountFolder + cloudName + UPLOAD + deviceUUID
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId + CHUNK;
			}
			try {
				File deleteChunkFile = new File(chunkPath + name);
				// The chunk folder wins; fsPath is checked only when no file exists there.
				if (deleteChunkFile.exists()) {
					chunksSize = deleteChunkFile.length();
				} else {
					logger.debug(chunkPath + name + "... file in diff path.... " + fsPath);
					deleteChunkFile = new File(fsPath);
					if (deleteChunkFile.exists()) {
						chunksSize = deleteChunkFile.length();
					}
				}
			} catch (Exception e) {
				logger.error("Error trying to clean files ..... " + e.getMessage());
				logger.trace("" + e);
			}
		}
		return chunksSize;
	}

	private void deleteUnReferencedChunk(String deviceUUID, String cloudName, String name, String batchId,
			String fileName, String fsPath) {
		// With an empty deviceUUID nothing is deleted. Otherwise the chunk is removed from the
		// chunk folder, or from fsPath if absent there, together with its encrypted copy and the
		// original file named fileName in the device or batch folder.
		if (!StringUtils.isEmpty(deviceUUID)) {
			String zallaviaBaseMountFolder = PCHelperConstant.getZallaviaFolderBasePath();
			String chunkPath = zallaviaBaseMountFolder + cloudName + UPLOAD + deviceUUID + CHUNK;
			String encryptedPath = zallaviaBaseMountFolder + cloudName + UPLOAD + deviceUUID + ENCRYPTED;
			String filePath = zallaviaBaseMountFolder + cloudName + UPLOAD + deviceUUID
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

			if (!StringUtils.isEmpty(batchId)) {
				chunkPath = zallaviaBaseMountFolder + cloudName + UPLOAD + deviceUUID
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId + CHUNK;
				encryptedPath = zallaviaBaseMountFolder + cloudName + UPLOAD + deviceUUID
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId + ENCRYPTED;
				filePath = zallaviaBaseMountFolder + cloudName + UPLOAD + deviceUUID
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			}
			try {
				// Chunk and encrypted copies share the chunk's name, so both are found from the
				// same name.
				File deleteChunkFile = new File(chunkPath + name);
				File deleteEncryptedFile = new File(encryptedPath + name);
				logger.debug(fsPath + "......chunkpath to delete...." + chunkPath + name);
				if (deleteChunkFile.exists()) {
					deleteChunkFile.delete();
				} else {
					File deleteChunkFileFromPath = new File(fsPath);
					if (deleteChunkFileFromPath.exists()) {
						logger.debug("...deleleting chunk from diff path.... " + fsPath);
						deleteChunkFileFromPath.delete();
					}
				}
				if (deleteEncryptedFile.exists()) {
					deleteEncryptedFile.delete();
				}
				File deleteOrgFile = new File(filePath + fileName);
				if (deleteOrgFile.exists()) {
					deleteOrgFile.delete();
				}
			} catch (Exception e) {
				logger.error("Error trying to clean files ..... " + e.getMessage());
				logger.trace("" + e);
			}
		}
	}

	/**
	 * Uploads every chunk of one file and returns the last chunk's status, plus uploaded size and
	 * PG size in KB. It returns early with status false on a stop request, an upload failure, a
	 * missing mount or after the per-call upload limit, and early with 555 or 556 on a missing
	 * chunk. Progress survives early returns because each uploaded chunk is saved to the file
	 * record's uploaded-chunk map.
	 */
	private FileStatusElement uploadAllChunksToCloud(String cloudName, String userName, FileInfo fileInfo,
			String gatewayName, String chunkFilePath, BackupFile backupFile, Cloud cloudTemp, RateLimiter rateLimiter,
			Device device, long storageInPG, long storageInCloud, BackUpImage backUpImage) {
		long pgFileSize = 0;
		long largeFileSize = 0;
		// Slot 0 holds the policy's chunkable size and slot 1 its pft size, defaulting to 4 each;
		// here they are only logged.
		int[] chunkDetails = new int[2];
		String driveId = "";
		Cloud cloud = cloudTemp;
		User user = utilService.getUserInfoByName(1, userName);
		// A user without a record is added to the in-memory blacklist and a fresh status element
		// is returned without any upload attempt.
		if (user == null) {
			Set<String> blackUsersList = new HashSet<>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				blackUsersList = (Set<String>) obj;
			}
			// Names are stored lowercased, so lookups of this set must lowercase too.
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......user is not found so mark as blacklisted ..." + userName);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 240000L);
			return new FileStatusElement();
		}
		BackupPolicy backupPolicy = utilService.getBackupPolicy(1, user.getPolicyName());
		String dedupVal = getDedupValue(backupPolicy);
		boolean isODBEnabled = isODBEnabled(cloudTemp.getCloudCustomisableDetails());
		// For Graph-enabled clouds, the drive id is looked up only when the user has none stored.
		if (cloud.getGraphApiEnabled() == 1) {
			if (StringUtils.isEmpty(user.getOdbDriveid())) {
				String emailId = user.getEmailId();
				boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
				// When muxed mode is on, a login id is required: the user's backup target status
				// is set to 204 and the upload fails.
				if (muxedEnabled && StringUtils.isEmpty(user.getOdbLoginId())) {
					utilService.updateUserBackupTargetStatus(1, user.getUserName(), 204);
					FileStatusElement fileStatusElement = new FileStatusElement();
					fileStatusElement.setUploadStatus(false);
					logger.debug("...muxedEnabled..." + muxedEnabled + "...user OdbLoginId is empty or return...");
					return fileStatusElement;
				}
				if (!StringUtils.isEmpty(user.getOdbLoginId())) {
					emailId = user.getOdbLoginId();
				}
				// Account priority is dest login id, then login id, then email.
				if (!StringUtils.isEmpty(user.getDestOdbLoginId())) {
					emailId = user.getDestOdbLoginId();
				}
				driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
				// The in-memory user keeps whatever was returned, including an error code, for the
				// rest of this call.
				user.setOdbDriveid(driveId);
				// only store a real drive id, not an empty value or an error code
				if (!StringUtils.isEmpty(driveId) && !"404".equals(driveId) && !"409".equals(driveId)) {
					utilDao.updateAzureProperties(cloud.getCloudId(), user.getUserName(), driveId);
				}
			}
		}
		// Both clients are created once per call and shared by every chunk upload below; they stay
		// null for clouds without the Graph API.
		GraphServiceClient<Request> graphClient = null;
		OkHttpClient okHttpClient = null;
		if (cloud.getGraphApiEnabled() == 1) {
			graphClient = OneDriveUtil.getGraphClient();
			okHttpClient = Graph.getInstance().getOkHttpClient();
		}
		
		PCHelperConstant.setPropertyFileValueEncryptionEnabled("true");
		if (!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueEncryptionEnabled())
				&& "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) {
			logger.debug(chunkFilePath + "...Inside uploadallchunkstocloud ....... " + fileInfo.getBatchId() + "....."
					+ backupFile.getBackupId());

			if (backupPolicy != null) {
				int chunkSize = backupPolicy.getFileChunkableSize();
				int pftSize = backupPolicy.getPftSize();
				chunkDetails[0] = chunkSize;
				chunkDetails[1] = pftSize;
			} else {
				logger.debug(
						"User backup mapping policy is empty so set default values........so set deafilt chunk size 4 and ptf size as 4");
				chunkDetails[0] = 4;
				chunkDetails[1] = 4;
			}
			logger.debug(fileInfo.getSize() + "..chunk info ..... " + chunkDetails[1]);
			logger.debug(fileInfo.getChunkFiles().size() + "..chunk info1 ..... " + chunkDetails[1]);
			String largeFilePath = "";
			FileStatusElement fileStatusElement = new FileStatusElement();
			// The record is reloaded so uploadedChunks reflects progress saved by earlier calls;
			// every later use of fileInfo in this method sees this reloaded object.
			fileInfo = getFileFromPG(cloud.getCloudName(), fileInfo.getId());
			Map<String, ChunkFile> uploadedFiles = fileInfo.getUploadedChunks();
			if (CollectionUtils.isEmpty(uploadedFiles)) {
				uploadedFiles = new HashMap<>();
			}
			// pgFileSize starts with the KB size of chunks uploaded earlier that are still on
			// local disk.
			for (Map.Entry<String, ChunkFile> entry : uploadedFiles.entrySet()) {
				ChunkFile chunkFile = entry.getValue();
				String fileName = chunkFile.getFileName();

				logger.debug(".....pguploaded files...." + fileName + "...." + chunkFile.getFileName());
				int occurance = StringUtils.countMatches(fileName, ".");
				String fileNameExcludeId = fileName;
				if (occurance > 1) {
					fileNameExcludeId = fileName.substring(0, fileName.lastIndexOf('.'));
				}
				File file = new File(chunkFilePath + "/" + fileNameExcludeId);
				logger.debug("......file path......." + chunkFilePath + "../.." + fileNameExcludeId);
				if (file.exists()) {
					long fileSize = file.length();
					pgFileSize += fileSize / 1024;

				}

			}
			// Controls the inner do-while: true while a large single-chunk file still has unread
			// bytes after the current slice.
			boolean largeNonChunkedFile = false;
			logger.debug("..beforebeforelatest1..." + pgFileSize);
			// Counts only chunks actually sent in this call; skipped and reused chunks are not
			// counted.
			int skipCount = 0;
			logger.debug(".........skiplargeupload...." + PCHelperConstant.getSkipOverloadCount());
			for (String fileName : fileInfo.getChunkFiles()) {
				long srcFileSize = 0;
				long totalBytesRead = 0;
				if (StringUtils.isEmpty(fileName))
					continue;
				logger.debug(fileName + "....RAMTRACK....chunk.." + fileInfo.getChunkFiles().size());
				// Each pass handles one chunk name or, for a large single-chunk file, one 8 MiB
				// slice of it.
				do {
					boolean largeFileChunk = false;
					long eightmb = 8388608L;
					int eightmbint = 8388608;
					RandomAccessFile raf = null;
					// Slicing applies only when the file is over 8 MiB and has exactly one chunk
					// name; a file that is already split is uploaded chunk by chunk.
					if (fileInfo.getSize() > eightmb && fileInfo.getChunkFiles().size() == 1) {

						long verifyoffset = 0;
						long verifynumberOfChunks = 0;
						try {
							int occuranceTemp = StringUtils.countMatches(fileInfo.getChunkFiles().get(0), ".");
							String fileNameExcludeIdTemp = fileInfo.getChunkFiles().get(0);
							if (occuranceTemp > 1) {
								fileNameExcludeIdTemp = fileInfo.getChunkFiles().get(0).substring(0,
										fileInfo.getChunkFiles().get(0).lastIndexOf('.'));
							}
							logger.debug(
									fileInfo.getSize() + "........source file ........." + chunkFilePath + "/" + fileNameExcludeIdTemp);
							File sourceFile = new File(chunkFilePath + "/" + fileNameExcludeIdTemp);

							// resume reading the source file after the chunks already uploaded
							long offset = 0;
							int numberOfChunks = 0;
							// Resume offset is the saved uploaded-chunk count times 8 MiB, e.g. 3
							// saved slices give offset 25165824 and slice number 4. This relies on
							// each upload saving its chunk to the record before the next pass.
							FileInfo updateInfo = fileDao.getFileFromPG(cloud.getCloudName(), fileInfo.getId());
							if (!CollectionUtils.isEmpty(updateInfo.getUploadedChunks())
									&& updateInfo.getUploadedChunks().size() > 0) {
								logger.debug("..updateinfo updloadedchunks val  .... "
										+ updateInfo.getUploadedChunks().size() + "*" + eightmb);
								offset = updateInfo.getUploadedChunks().size() * eightmb;
								verifyoffset = offset;
								numberOfChunks = updateInfo.getUploadedChunks().size();
								verifynumberOfChunks = numberOfChunks;

							}
							numberOfChunks++;
							raf = new RandomAccessFile(sourceFile.getAbsolutePath(), "r");
							raf.seek(offset);

							int length = eightmbint;
							largeFileSize = sourceFile.length();
							byte[] data = new byte[length];
							logger.debug(length + ":length..............startOffset:" + offset);
							// The last slice is usually short and is trimmed to the bytes read,
							// e.g. a 20 MiB file yields slices of 8, 8 and 4 MiB. A read at or
							// past the end returns -1, which copyOf rejects, so that case ends in
							// the catch below.
							int bytesRead = raf.read(data, 0, length);
							logger.debug("bytes read.++..." + bytesRead);
							raf.close();
							if (bytesRead < length) {
								data = Arrays.copyOf(data, bytesRead);
							}
							String md5 = generateMD5ForByteArray(data);
							// Nine-digit slice number plus md5 of the slice, e.g.
							// "part000000004.<md5>", so the rest of the loop parses it like any
							// other chunk name.
							String chunkName = String.format("part%09d.%s", numberOfChunks, md5);
							String path = chunkFilePath + "/" + chunkName;
							logger.debug("...newchunk..." + path);
							// The slice is written into the chunk folder and fileName is replaced,
							// so the checks below treat it as an ordinary chunk.
							FileUtils.write(data, path);
							fileName = chunkName;
							totalBytesRead = offset + bytesRead;
							srcFileSize = sourceFile.length();
							logger.debug("....overallread..." + srcFileSize + "...." + totalBytesRead);
							largeFileChunk = true;
							// For the 20 MiB example, totals after each slice are 8, 16 and 20
							// MiB, so the loop runs three passes and stops when the total reaches
							// the file length.
							if (totalBytesRead < srcFileSize) {
								largeNonChunkedFile = true;
							} else {
								largeNonChunkedFile = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("....GFILENAME....." + fileInfo.getFileName() + "..."
									+ fileInfo.getUploadedChunks().size());
							logger.error(verifynumberOfChunks + "..chunks and offset..." + verifyoffset
									+ "....error trying to create chunks latest ..... " + e.getMessage());
							if (raf != null)
								try {
									raf.close();
								} catch (IOException e1) {
									logger.error("....unable to close raf.....");
								}
							fileStatusElement.setUploadStatus(false);
							return fileStatusElement;
						}

					}
					// Checked before every chunk so a stop request ends the upload between chunks
					// rather than mid-chunk.
					boolean isJobRunning = true;
					if (MemoryStore.get(IS_JOB_RUNNING) != null) {
						isJobRunning = (boolean) MemoryStore.get(IS_JOB_RUNNING);	
					}
					logger.debug("........Is-tomcat job running val........." + isJobRunning);
					if (!isJobRunning) {
						logger.error("..Tomcat job is going to be stopped.. so stopping upload ....");
						fileStatusElement.setUploadStatus(false);
						return fileStatusElement;
					}
					logger.debug(fileInfo.getId() + "....inside Cloud upload  FILE started ..... " + fileName
							+ "..uploadedFiles.size().." + uploadedFiles.size());
					logger.debug("...freememory...." + Runtime.getRuntime().freeMemory());
					// Uploaded-chunk map keys use underscores for dots, e.g. "part000000001.abcd"
					// becomes "part000000001_abcd".
					String chunkNameInFileInfo = fileName.replaceAll("\\.", "_");
					// A chunk already in the map is not sent again; its saved ChunkFile is added
					// to backupFile so the final record is complete.
					if (!CollectionUtils.isEmpty(uploadedFiles)
							&& uploadedFiles.keySet().contains(chunkNameInFileInfo)) {
						logger.debug("fileName present in uploaded files list so skip...." + chunkNameInFileInfo
								+ "..uploadedFiles.size().." + uploadedFiles.size());

						backupFile.getChunkFiles().add(uploadedFiles.get(chunkNameInFileInfo));
						fileStatusElement.setUploadStatus(true);
					} else {
						fileStatusElement.setUploadStatus(false);
						// A name with no dot gets ".<backupId>" appended, and a name with more
						// than one dot is looked up on disk without its last segment.
						int occurance = StringUtils.countMatches(fileName, ".");
						String md5 = getMd5FromFileName(fileName, occurance);
						String fileNameExcludeId = fileName;
						if (occurance > 1) {
							fileNameExcludeId = fileName.substring(0, fileName.lastIndexOf('.'));
						} else if (occurance == 0) {
							fileName = fileName + "." + backupFile.getBackupId().toString();
						}

						// dedupVal is a local that keeps this change for later chunks of the same
						// call.
						if (StringUtils.isEmpty(dedupVal) || dedupVal.equalsIgnoreCase(DEDUP.DISABLED.toString())) {
							if (isODBEnabled) {
								dedupVal = DEDUP.USER.toString();
							}
						}
						logger.debug(dedupVal + "...md5 before uploading.... " + md5);
						ChunkDetail chunkDetail = null;
						List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao
								.getChunkDetailForMd5ToUpload(1, md5, dedupVal, userName, true, false);
						if (CollectionUtils.isEmpty(chunkDetailList)) {
							logger.debug("................chunk detail is empty for userName " + userName
									+ " so search with userName case insesitive...........");
							chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, md5, dedupVal,
									userName, true, true);
						}
						// Set when any non-pre-entry match has a reference count of zero or less;
						// it is passed to the cloud upload.
						boolean isChunkDeleteProcessStarted = false;
						if (!CollectionUtils.isEmpty(chunkDetailList)) {
							// Unlike the missing-image path, this loop has no break, so the last
							// qualifying match is kept.
							for (ChunkDetail detailFromDB : chunkDetailList) {
								// choose the chunk that has the reference count as any of the same chunk available is enough to verify.
								if(!detailFromDB.isPreEntry() && detailFromDB.getRefCount() <= 0) isChunkDeleteProcessStarted=true;
								if (detailFromDB.getRefCount() > 0 || detailFromDB.getClientDedupRefCount() > 0) {
									chunkDetail = detailFromDB;
								} 
							}
						}
						chunkDetailList = null;
						File file = new File(chunkFilePath + "/" + fileNameExcludeId);
						// If the exact chunk is missing and no detail can stand in, the first file
						// in the chunk folder whose name starts with the same base is renamed to
						// the expected name.
						if (!file.exists() && chunkDetail==null) {
							File dir = new File(chunkFilePath);
							String[] files = dir.list(new PrefixFileFilter(fileNameExcludeId));
							if (ArrayUtils.isNotEmpty(files)) {
								File fileDup = new File(chunkFilePath + "/" + files[0]);
								if(!file.exists()) {
									fileDup.renameTo(file);
								}
							}
						}
						// Only a missing chunk with no detail, on a non-rebackup file whose image
						// is already stored in the cloud, ends early with 555.
						if (!file.exists() && chunkDetail == null) {
							logger.debug("....file does not exist..... ");
							if (!fileInfo.isRebackupFile() && backUpImage != null && "CLOUD".equals(backUpImage.getStoragePlace())) {
								logger.debug(" File is already moved to cloud........ " + fileInfo.getId());
								fileStatusElement.setUploadStatus(true);
								fileStatusElement.setUploadStatuscode(HTTP_FILE_ALREADY_MOVED);
								return fileStatusElement;
							}
						}
						logger.debug(md5 + ".....Cloud upload  FILE started after changed filename ..... " + fileName);
						// File.length returns 0 for a missing file, so a chunk covered only by a
						// chunk detail adds nothing to pgFileSize here.
						long fileSize = file.length();
						logger.debug(
								fileName + ".....filename and size..... " + fileSize + "...filesize kb ..." + fileSize / 1024);
						pgFileSize += fileSize / 1024;
						logger.debug(pgFileSize + ".....uploadedFileSize before...."
								+ fileStatusElement.getUploadedFileSize());
						logger.debug(".....uploadedFileSize after...." + fileStatusElement.getUploadedFileSize());

						// An existing chunk is reused only for a non-rebackup file whose detail is
						// a real entry, not a pre-entry; the empty branch sends every other case
						// on to the upload below.
						if (fileInfo.isRebackupFile() || chunkDetail == null || chunkDetail.isPreEntry()) {
						} else {
							// Full backups skip reuse and fall through to a fresh upload even when
							// a matching chunk exists.
							if (chunkDetail != null && (!fileInfo.isFullBackup()) ) {
								logger.debug("Chunk alreadyexists............");
								File cFile = new File(chunkFilePath + "/" + fileNameExcludeId);
								long fileSize1 = cFile.length();
								ChunkFile chunkFile = new ChunkFile();
								chunkFile.setFileName(fileName);
								chunkFile.setMd5(md5);
								chunkFile.setfSPath(chunkFile.getCloudStoragePath());
								chunkFile.setFileId(fileName);
								chunkFile.setSize(fileSize1);
								chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
								chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
								backupFile.getChunkFiles().add(chunkFile);
								fileStatusElement.setUploadStatus(true);
								// The reused chunk is added to the map under the underscore key,
								// so a retry skips it at the check above.
								uploadedFiles.put(chunkNameInFileInfo.replaceAll("\\.", "_"), chunkFile);

							}
							if ((chunkDetail != null && (!fileInfo.isFullBackup()) )) {
								// Folds references into the detail, saves progress, deletes the
								// local chunk and then continues, which in a do-while jumps to the
								// loop condition, so remaining slices are still read.
								updateRefChunks(userName, cloud, dedupVal, md5, chunkDetail,fileInfo);
								logger.debug(" chunkDetail already exists.... ");
								updateUploadedChunks(cloud.getCloudName(), uploadedFiles, fileInfo);
								if (file.exists()) {
									file.delete();
								}
								continue;
							}
						}

						String preFSPath = "";
						boolean isPreEntry = false;
						// A pre-entry detail points at a chunk kept elsewhere on disk; that file
						// is uploaded and deleted afterwards.
						if (!file.exists() && chunkDetail != null && chunkDetail.isPreEntry()) {
							logger.debug("cunk detail is pre entry...");
							file = new File(chunkDetail.getFsPath());
							if (file.exists()) {
								preFSPath = chunkDetail.getFsPath();
								isPreEntry = true;
								logger.debug(file.getName() + "...preentry chunk size ..." + fileSize);
							}
						}
						// Reached when neither the chunk folder nor a pre-entry path has the file.
						if (!file.exists()) {
							logger.error("File not present in the local mnt");

							// If the upload root itself is gone, the call fails with status false
							// so it can be retried, instead of reporting the chunk as missing.
							File mntPath = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName));
							boolean isMountPointAvailable = false;
							try {
								if (mntPath.exists()) {
									isMountPointAvailable = true;
								}
							} catch (Exception e) {
								logger.error(".......unable to check mount point..... ");
							}
							if (!isMountPointAvailable) {
								logger.error(".../zallavia unmounted..............");
								fileStatusElement.setUploadStatus(false);
								return fileStatusElement;

							}
							// When enabled, a missing chunk on a non-rebackup file whose image is
							// not in the cloud removes the file's backup entries.
							if (PCHelperConstant.getPropertyFileValueDeleteBkptblWhenChunksNotFound()) {
								logger.debug("....file does not exist..... ");
								if (!fileInfo.isRebackupFile() && backUpImage != null && !"CLOUD".equals(backUpImage.getStoragePlace())) {
									deleteFilesAndDbEntries(cloudName, userName, fileInfo,device);
								}
							}
							// A pre-entry whose file is gone can no longer stand in for the chunk,
							// so its detail is deleted.
							if (chunkDetail != null && chunkDetail.isPreEntry()) {
								logger.debug("ChunkDetail is pre entry and file not present locally so delete...");
								externalStorageBackupFileDao.deleteChunkDetail(1, chunkDetail);
							}
							fileStatusElement.setUploadStatuscode(HTTP_FILE_NOT_PRESENT_LOCALLY);
							fileStatusElement.setUploadStatus(true);
							return fileStatusElement;
						}
						// Cleared so the found detail is not used past this point.
						chunkDetail = null;
						logger.debug("Cloud upload  file.length() started.... " + file.length());
						logger.debug("uploadAllChunksToCloud inside fileInfo.getServerBackupJobId()  ..... "
								+ fileInfo.getServerBackupJobId());
						// The cloud is reloaded before each upload so changed settings apply to
						// the next chunk.
						cloud = utilService.getCloud(cloud.getCloudId());
						logger.debug(fileName+"....RAMTRACK1...beforeupload.."+fileInfo.getChunkFiles().size());
						fileStatusElement = checkNThrottleAndUploadChunkFileToCloud(cloudName, user, fileInfo,
								gatewayName, backupFile, fileName, file, fileSize, cloud, rateLimiter, dedupVal,
								chunkNameInFileInfo, uploadedFiles, device,isChunkDeleteProcessStarted, graphClient,okHttpClient);
						// Counted whether or not the upload succeeded; a failure returns just
						// below.
						skipCount++;
						logger.debug(fileName+"....RAMTRACK2...afterupload.."+fileInfo.getChunkFiles().size());

						if (fileStatusElement.isUploadStatus()) {
							// Chunks the cloud reports as already present add nothing to the job's
							// cloud size.
							if (!fileStatusElement.isChunkAlreadyExist()) {
								updateCloudStorageConsumed(fileInfo, file.length());
							}
						}

						if (!fileStatusElement.isUploadStatus()) {
							logger.error("file upload to cloud exception so return false");
							return fileStatusElement;
						}
						// Slices and pre-entry files exist only to be uploaded, so they are
						// deleted once sent; normal chunk files stay.
						if (fileStatusElement.isUploadStatus() && (isPreEntry || largeFileChunk)) {
							logger.debug("...... deleting preentryfile  or largechunkfile..... " + preFSPath);
							if (file.exists()) {
								file.delete();
							}
						}
					}
				} while (largeNonChunkedFile);
				
				// stop once the configured number of chunks has been uploaded in this pass
				logger.debug("...skipcount val1...." + skipCount);
				// Checked after all slices of a chunk name; reaching the configured limit ends
				// this call with status false, and the saved progress lets a later call continue.
				if(skipCount >= PCHelperConstant.getSkipOverloadCount())
				{
					fileStatusElement.setUploadStatus(false);
					logger.debug("...skipcount val...more than 100chunksuploaded so skip");
					return fileStatusElement;
				}

			}
			// For a sliced file, the PG size becomes the whole source file in KB, replacing the
			// per-chunk sums.
			if (largeFileSize > 0) {
				pgFileSize = largeFileSize / 1024;
				logger.debug("....largefile so reduce pg size.... " + pgFileSize);
			}
			logger.debug(largeFileSize + "... actualstorageinpg before ..." + pgFileSize);
			if (fileStatusElement.isUploadStatus()) {
				logger.debug(
						largeFilePath + "File uploaded successfully in blob.withutss........" + backupFile.getBackupId().toString());
				if (!StringUtils.isEmpty(largeFilePath)) {
					File file = new File(largeFilePath);
					if (file.exists()) {
						logger.debug("....before delete.... " + file.length() + "..storeee..." + pgFileSize);
						file.delete();
					}
				}

			}
			logger.debug(storageInPG + "...acturalstorageinpg after ..." + pgFileSize);
			// Uploaded size is the KB total that uploadFileToCloud accumulated on the reloaded
			// file record during this call.
			fileStatusElement.setUploadedFileSize(fileInfo.getStorageUtilizedInCloud());
			fileStatusElement.setPgFileSize(pgFileSize);
			return fileStatusElement;
		} else {
			String filePath = mergeAllChunksAndCreateSingleFile(fileInfo, chunkFilePath, cloudName);
			File file = new File(filePath);
			logger.debug("Cloud upload  FILE started inside no encryption..... " + file.getName());
			logger.debug("Cloud upload  file.length() started inside no encryption..... " + file.length());
			long fileSize = file.length();
			FileStatusElement fileStatusElement = new FileStatusElement();
			fileStatusElement.setUploadedFileSize(fileSize);
			try {
				fileStatusElement = checkNThrottleAndUploadChunkFileToCloud(cloudName, user, fileInfo, gatewayName,
						backupFile, file.getName(), file, fileSize, cloud, rateLimiter, dedupVal, null, null, device,false,
						graphClient,okHttpClient);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("...error while uploading....." + e.getMessage());
			}
			if (fileStatusElement.isUploadStatus()) {
				updateCloudStorageConsumed(fileInfo, file.length());
			}
			return fileStatusElement;
		}
	}
	
	/**
	 * Folds client-dedup references into the normal count, adds one more when client dedup is off,
	 * and zeroes the client count. E.g. ref 2 and client 1 with client dedup off give ref 4 and
	 * client 0.
	 */
	private void updateRefChunks(String userName, Cloud cloud, String dedupVal, String md5, ChunkDetail chunkDetail,
			FileInfo fileInfo) {
		// retry the update ref chunks in case of optimistic lock failure exception
		try {
			chunkDetail.setRefCount(chunkDetail.getClientDedupRefCount() + chunkDetail.getRefCount());
			if (!fileInfo.isClientDedupEnabled()) {
				int refCount = chunkDetail.getRefCount() + 1;
				chunkDetail.setRefCount(refCount);
			}
			chunkDetail.setClientDedupRefCount(0);
			externalStorageBackupFileDao.saveChunkDetail(cloud.getCloudId(), chunkDetail);
			logger.debug(" Chunk updated succcessfully  .........." + chunkDetail.getCloudChunkName());
		} catch (OptimisticLockingFailureException e) {
			logger.trace("" + e);
			logger.error("Exception while updating ref chunks :"+ e);
			// Up to five attempts, each after a 2-second sleep; if the fifth also fails, the
			// original locking exception is rethrown to the caller.
			int maxTries = 5;
			int count = 0;
			while (true) {
				try {
					Thread.sleep(2000);
					logger.debug(" retry chunk update ..............." + md5);
					ChunkDetail chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5,
							dedupVal, userName, true, false);
					if (chunkDetailObj == null) {
						logger.debug("................chunk detail is empty for userName " + userName
								+ " so search with userName case insesitive...........");
						chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5, dedupVal,
								userName, true, true);
					}
					// If no detail is found, or the found one is being deleted, a second lookup
					// method is tried, case-sensitive then case-insensitive; a null result fails
					// this attempt and counts as a try.
					if(chunkDetailObj==null || chunkDetailObj.isDeleteProcessStarted()) {
						logger.debug("................chunk detail is empty or deleteProcessStarted is true");
						chunkDetailObj = externalStorageBackupFileDao.getChunkForUpdateRefCount(1, md5, dedupVal, userName, true, false);
						if(chunkDetailObj==null) {
							chunkDetailObj = externalStorageBackupFileDao.getChunkForUpdateRefCount(1, md5, dedupVal, userName, true, true);
						}
					}
					chunkDetailObj.setRefCount(chunkDetailObj.getClientDedupRefCount() + chunkDetailObj.getRefCount());
					if (!fileInfo.isClientDedupEnabled()) {
						chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() + 1);
					}
					chunkDetailObj.setClientDedupRefCount(0);
					externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
					break;
				} catch (Exception ex) {
					logger.trace("" + ex);
					logger.error(" ex ..." + ex.getMessage());
					if (++count == maxTries)
						throw e;
				}
			}
		}
	}

	private void deleteFilesAndDbEntries(String cloudName, String userName, FileInfo fileInfo, Device device) {
		try {
			// Removes the file's backup entries and files through utilService; any exception is
			// logged and the upload still returns 556.
			utilService.deleteBackupFiles(1, cloudName, userName, fileInfo.getId(), fileInfo.getDedupBackupId(),device);

		} catch (Exception e) {
			logger.debug("Exception :" + e);
			logger.error("Exception :" + e.getMessage());
		}
	}

	private String mergeAllChunksAndCreateSingleFile(FileInfo fileInfo, String chunkFilePath, String cloudName) {
		logger.debug("inside merge into a single file............");
		String destinationPath;
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
				+ fileInfo.getDeviceUUID();
		destinationPath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "merge"
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileInfo.getFileName();
		FileUtils.merge(fileInfo.getChunkFiles(), chunkFilePath, destinationPath);
		return destinationPath;
	}

	private FileStatusElement checkNThrottleAndUploadChunkFileToCloud(String cloudName, User user, FileInfo fileInfo,
			String gatewayName, BackupFile backupFile, String fileName, File file, long fileSize, Cloud cloud,
			RateLimiter rateLimiter, String dedupType, String chunkName, Map<String, ChunkFile> uploadedFiles,
			Device device,boolean isChunkDeleteProcessStarted, GraphServiceClient<Request> graphClient,OkHttpClient okHttpClient) {
		// Wraps uploadFileToCloud so any exception becomes a fresh status element rather than an
		// error, which the loop then sees as a failed upload.
		FileStatusElement fileStatusElement = new FileStatusElement();
		try {
			fileStatusElement = uploadFileToCloud(cloudName, user, file, fileInfo.getDeviceUUID(), backupFile,
					gatewayName, false, fileName, cloud, fileInfo.getBatchId(), rateLimiter, dedupType,
					fileInfo.isFullBackup(),
					fileInfo.isRebackupFile(), fileInfo.getGatewayName(), chunkName, uploadedFiles, fileInfo,device,
					isChunkDeleteProcessStarted,graphClient,okHttpClient);
			logger.debug("......................" + fileStatusElement.isChunkAlreadyExist());

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Checking Throttle and Uploading Chunk File to Cloud :" + e.getMessage());
			logger.debug(" UNABLE TO UPLOAD FILES ..... " + file.getName());
		}
		return fileStatusElement;
	}

	/**
	 * Encrypts one chunk, uploads it and, on success while the job is running, updates chunk
	 * references, the uploaded-chunk map, the saved size and backupFile's chunk list. The
	 * encrypted copy is deleted at the end of every call, so the plain chunk on disk is the only
	 * copy left locally.
	 */
	private FileStatusElement uploadFileToCloud(String cloudName, User user, File file, String deviceUUID,
			BackupFile fileInfo, String gatewayName, boolean nonChunkable, String fileName, Cloud cloud, String batchId,
			RateLimiter rateLimiter, String dedupType, boolean isFullBackup, boolean isRebackupFile,
			String gateWayName, String chunkName, Map<String, ChunkFile> uploadedFiles, FileInfo loclalFileInfo,
			Device device,boolean isChunkDeleteProcessStarted,GraphServiceClient<Request> graphClient,OkHttpClient okHttpClient) throws BaseException {

		// Build the upload folder path for the device and batch
		String pathname = PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + UPLOAD + deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		if (!StringUtils.isEmpty(batchId)) {
			pathname = pathname + batchId + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		}
		createFolders(pathname);
		String encryptedFileName = fileName;

		File encryptedFile;
		if (!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueEncryptionEnabled())
				&& "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) {
			
				encryptedFile = new File(pathname + "encrypted/" + encryptedFileName);
				// Key read for the "backup" purpose and combined with the user name by the
				// encryption service.
				String saltKey = utilService.getEncryptionKey(1, BACKUP);
				encryptedFile = fileEncryptionService.encrypt(saltKey, user.getUserName(), file,
						encryptedFile);
				logger.debug("after Encryption........^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
			
		} else {
			encryptedFile = file;
			logger.debug("fileName...." + encryptedFile.getName());
		}

		// KB of the encrypted file, or 0 if encryption produced no file; this is the size added to
		// cloud storage.
		long fileSize = 0;
		if (encryptedFile.exists()) {
			fileSize = encryptedFile.length() / 1024;
			logger.debug(".........Encrypted file size........." + fileSize);
		}
		// Container name is derived from the user name, so every chunk of a user goes to the same
		// container.
		String containerName = checkPreConditionForCreateContainer(user.getUserName(), cloud);
		// Upload the chunk file to cloud
		logger.debug(" Calling cloudsupportservice .........." + containerName);
		String lastStoragePathForSameFile = "";
		// Newest chunk's storage path for this file, or empty for its first chunk; note this also
		// reorders backupFile's chunk list.
		lastStoragePathForSameFile = getLastStoragePath(fileInfo, lastStoragePathForSameFile);

		String fileMd5 = "";
		long fileLength = 0;
		// md5 and length are of the plain chunk, not the encrypted copy, and are stored on the
		// ChunkFile.
		if (file.exists()) {
			fileMd5 = MD5Generator.generateMD5OfFile(file);
			fileLength = file.length();
		}
		FileStatusElement fileStatusElement = cloudSupportService.uploadToCloud(cloud, containerName, encryptedFile,
				user, false, lastStoragePathForSameFile, rateLimiter, fileInfo, gatewayName,isChunkDeleteProcessStarted,graphClient,okHttpClient);
		logger.debug(" end of uploading using  cloudsupportservice .........." + fileStatusElement.isUploadStatus());
		if (fileStatusElement.isUploadStatus()) {
			try {
				logger.debug(fileInfo.getId() + ">>>>>>>>>>>>>>>> BEFORE ...." + encryptedFileName);
				// Name in cloud is the trimmed Base64 md5 of the chunk name without the backup id,
				// with "/" turned into "_", unless the cloud returned its own encoded name.
				String encodedNameInCloud = convertStringTOBase64(removeIdFromChunkName(fileInfo.getId(), encryptedFile))
						.replaceAll("/", "_");
				if (StringUtils.isNotEmpty(fileStatusElement.getEncodedFileName())) {
					encodedNameInCloud = fileStatusElement.getEncodedFileName();
				}
				String encodedFileName = convertStringTOBase64(encryptedFile.getName()).replaceAll("/", "_");
				logger.debug(
						fileStatusElement.getCloudStoragePath() + "...>>>>>>>>>>>>>>> Before .... " + encryptedFileName);
				// Removes the part from the last "_" up to the last ".", e.g. "abcd_7.66a1"
				// becomes "abcd.66a1"; String.replace removes every occurrence of that part.
				if (encryptedFileName.contains("_") && encryptedFileName.contains(".")) {
					String unwantedChar = encryptedFileName.substring(encryptedFileName.lastIndexOf("_"),
							encryptedFileName.lastIndexOf("."));
					if (!StringUtils.isEmpty(unwantedChar)) {
						encryptedFileName = encryptedFileName.replace(unwantedChar, "");
					}
				}
				logger.debug(">>>>>>>>>>>>>>> After .... " + encryptedFileName);
				ChunkFile chunkFile = new ChunkFile();
				chunkFile.setFileName(encryptedFileName);
				chunkFile.setEncodedName(encodedNameInCloud);
				chunkFile.setfSPath(encodedFileName);
				chunkFile.setFileId(fileStatusElement.getFileId());
				chunkFile.setGatewayName(gateWayName);
				if (!StringUtils.isEmpty(fileStatusElement.getOdbLoginId())) {
					chunkFile.setOdbLoginId(fileStatusElement.getOdbLoginId());
				}
				if (fileStatusElement.isUploadStatus()) {
					chunkFile.setMd5(fileMd5);
					chunkFile.setSize(fileLength);
				}
				chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
				chunkFile.setCloudStoragePath(fileStatusElement.getCloudStoragePath());
				com.zallavia.pcbd.domain.ChunkFile chunkFileRef = new com.zallavia.pcbd.domain.ChunkFile();
				BeanUtils.copyProperties(chunkFile, chunkFileRef);
				// For clouds with the "Google Drive Enabled" detail, the reference record is named
				// by the cloud's file id instead of the chunk name.
				boolean isGDEnabled = isGDEnabled(cloud.getCloudCustomisableDetails());
				if(isGDEnabled) {
					chunkFileRef.setFileName(fileStatusElement.getFileId());
				}
				if(device!=null && StringUtils.isNotEmpty(device.getDeviceType()) && device.getDeviceType().equals("ONEDRIVE")) {
					chunkFileRef.setProductType("ONEDRIVE");
				} 
				
                boolean isJobRunning = true;
                if (MemoryStore.get(IS_JOB_RUNNING) != null) {
                    isJobRunning = (boolean) MemoryStore.get(IS_JOB_RUNNING);
                }
                logger.debug("........Is job running........." + isJobRunning);
                // If the job is stopping, the chunk is already in the cloud but no references,
                // progress or size are saved, so a later run will send it again.
                if (isJobRunning) {
					updateRefChunks(chunkFileRef, loclalFileInfo, externalStorageBackupFileDao, containerName, dedupType,
							user.getUserName(), isFullBackup, isRebackupFile, deviceUUID, cloud, fileSize, gateWayName);
					uploadedFiles.put(chunkName.replaceAll("\\.", "_"), chunkFile);

					logger.debug("........updateRefChunks.....is completed ....");
					long sizeInCloud = loclalFileInfo.getStorageUtilizedInCloud();
					// A chunk the cloud already had adds 0 KB to the file's cloud size.
					if (fileStatusElement.isChunkAlreadyExist()) {
						fileSize = 0;
					}
					// Saving the map here is what lets large-file slicing compute the next offset
					// and lets retries skip this chunk.
					updateUploadedChunksAndSize(cloud, uploadedFiles, loclalFileInfo, deviceUUID, fileSize);
					logger.debug("........updateUploadedChunksAndSize is completed.........");
					fileInfo.getChunkFiles().add(chunkFile);
					sizeInCloud = sizeInCloud + fileSize;
					loclalFileInfo.setStorageUtilizedInCloud(sizeInCloud);
				}
			} catch (Exception e) {
				logger.error(" JSON EXEPTION " + e);
				fileStatusElement.setUploadStatus(false);
			}
		} else if (!CollectionUtils.isEmpty(fileInfo.getChunkFiles())) {
			for (ChunkFile chunk : fileInfo.getChunkFiles()) {
				com.zallavia.pcbd.domain.ChunkFile chunkFileRef = new com.zallavia.pcbd.domain.ChunkFile();
				BeanUtils.copyProperties(chunk, chunkFileRef);
				
			}
		}

		// Runs after success and failure alike.
		if (encryptedFile.exists()) {
			logger.debug(encryptedFile.getName() + " Delete encryptedFile using delete method  ........  "
					+ encryptedFile.getPath());
			encryptedFile.delete();
		}
		return fileStatusElement;
	}

	/**
	 * Strips ".<id>" and then everything from the first "_", e.g. "abcd_3.<id>" becomes "abcd_3"
	 * and then "abcd"; on error the name as it stood is returned.
	 */
	private String removeIdFromChunkName(String bkpFileId, File encryptedFile) {
		String encryptedFileName = encryptedFile.getName();
		try {
			logger.debug(encryptedFileName + ">>>>>>>>>>>>>>> BEFORE...." + encryptedFileName);
			if (encryptedFileName.contains("." + bkpFileId)) {
				encryptedFileName = encryptedFileName.replaceAll("." + bkpFileId, "");
			}
			logger.debug(encryptedFileName);
			if (encryptedFileName.contains("_")) {
				encryptedFileName = encryptedFileName.substring(0, encryptedFileName.indexOf("_"));
			}
		} catch (Exception e) {
			logger.error("error in Encoding the chunk name " + encryptedFileName + e.getMessage());
			logger.trace("" + e);
		}
		return encryptedFileName;
	}

	/**
	 * True if any non-null detail is named "ODB Enabled", ignoring case.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "ODB Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}
	
	
	/**
	 * True if any non-null detail is named "Google Drive Enabled", ignoring case.
	 */
	private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "Google Drive Enabled".equalsIgnoreCase(license.getName())) {
				isGDEnabled = true;
				break;
			}
		}
		return isGDEnabled;
	}

	/**
	 * Null when there is no policy; callers treat null like DISABLED.
	 */
	private String getDedupValue(BackupPolicy backupPolicy) {
		String dedupVal = null;
		if (backupPolicy != null) {
			dedupVal = backupPolicy.getDedup();
		}
		return dedupVal;
	}

	/**
	 * Builds the container name from the user name; an empty or null name is returned unchanged.
	 * Names shorter than 3 characters get a fixed suffix first.
	 */
	private String checkPreConditionForCreateContainer(String userName, Cloud cloud) {

		String userNameTemp = userName;

		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(userNameTemp)) {
			if (userNameTemp.length() < 3) {
				userNameTemp = userNameTemp + "-zallavia";
			}

			boolean isLocalStorageEnabled = isLocalStorageEnabled(cloud);

			// Local storage keeps only letters, digits and commas, e.g. "john.doe@x" becomes
			// "john-doe-x"; other clouds map spaces, ".", "@" and "_" to fixed tokens, e.g.
			// "john.doe@x" becomes "john-46doe-64x".
			if (isLocalStorageEnabled) {
				userNameTemp = userNameTemp.replaceAll("[^A-Za-z0-9,]", "-");
				userNameTemp = userNameTemp.replaceAll(" ", "-");
			} else {
				userNameTemp = userNameTemp.replaceAll(" ", "-");
				userNameTemp = userNameTemp.replace(".", "-46");
				userNameTemp = userNameTemp.replace("@", "-64");
				userNameTemp = userNameTemp.replace("_", "-95");
			}
			sb.append(userNameTemp);
			return sb.toString();
		}

		return userNameTemp;
	}

	private boolean isLocalStorageEnabled(Cloud cloud) {
		boolean isLocalStorageEnabled = false;
		// True if any non-null credential has the cloud name "localStorage", ignoring case.
		for (CloudCredentials cc : cloud.getCloudCredentials()) {
			if (cc != null && "localStorage".equalsIgnoreCase(cc.getCloudName())) {
				isLocalStorageEnabled = true;
				break;
			}
		}
		return isLocalStorageEnabled;
	}

	/**
	 * MD5 is 16 bytes, whose Base64 form is 24 characters ending in "=="; dropping the last two
	 * leaves 22 characters. Null input returns null.
	 */
	private String convertStringTOBase64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			logger.debug("encoded value for given file is " + base64EncodeString);

		}
		return base64EncodeString;
	}

	/**
	 * Uses mkdir, so the parent folder must already exist or the subfolder is not created.
	 */
	public void createFolders(String pathname) {
		File encryptedDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "encrypted");
		if (!encryptedDir.exists()) {
			encryptedDir.mkdir();
		}
		File chunkDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk");
		if (!chunkDir.exists()) {
			chunkDir.mkdir();
		}
	}

	/**
	 * Sorts the list in place, newest upload first, and returns the first entry's cloud path; an
	 * empty or null list returns the given default.
	 */
	private String getLastStoragePath(BackupFile fileInfo, String lastStoragePathForSameFile) {
		List<ChunkFile> files = fileInfo.getChunkFiles();

		if (!CollectionUtils.isEmpty(files)) {
			Collections.sort(files, new Comparator<ChunkFile>() {
				public int compare(ChunkFile c1, ChunkFile c2) {
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();

					if (t2 > t1) {
						return 1;
					} else if (t1 > t2) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			ChunkFile chunkFile = files.get(0);
			lastStoragePathForSameFile = chunkFile.getCloudStoragePath();
		}
		return lastStoragePathForSameFile;

	}

	@Override
	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync) {
		return fileDao.getFileFromPG(userName, cloudName, id, sync);
	}

	/**
	 * One dot: "abcd.gz" gives "abcd", but "part000000001.abcd" gives "abcd". No dot: the whole
	 * name. More dots: the middle, e.g. "part1.abcd.<id>" gives "abcd". A trailing "_n" is then
	 * cut, e.g. "abcd_2" gives "abcd".
	 */
	private static String getMd5FromFileName(String fileName, int occurance) {
		String md5 = "";
		if (occurance == 1 && !fileName.startsWith("part")) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring(fileName.lastIndexOf('.') + 1);
		} else if (occurance == 0) {
			md5 = fileName;
		} else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
		}
		// check if md5 is encoded if encoded retrieve the md5 value
		if (org.apache.commons.lang.StringUtils.isNotEmpty(md5) && md5.contains("_")) {
			md5 = md5.substring(0, md5.lastIndexOf('_'));
		}
		
		return md5;
	}

	private void updateCloudStorageConsumed(FileInfo fileInfo, long fileSize) {
		logger.debug("updateCloudStorageConsumed > fileSize > " + fileSize);
		// Only files tied to a server backup job are counted; the size in bytes is added to that
		// job's cloud total and the job is saved.
		if (!StringUtils.isEmpty(fileInfo.getServerBackupJobId())) {
			ObjectId jobObjId = new ObjectId(fileInfo.getServerBackupJobId());
			DeviceBackupJob dbj = utilDao.getDeviceBackupJob(1, fileInfo.getDeviceUUID(), jobObjId);
			dbj.setBackupSizeOnCloudInBytes(dbj.getBackupSizeOnCloudInBytes() + fileSize);
			utilDao.registerJob(dbj, 1);
			logger.debug("updateCloudStorageConsumed > fileSize > dbj.getBackupSizeOnCloudInKB() > UPDATED > "
					+ dbj.getBackupSizeOnCloudInBytes());
		}
	}

	private void deleteFileFromMnt(File file) {
		try {
			if (file.exists()) {
				org.apache.commons.io.FileUtils.forceDelete(file);
			}
		} catch (IOException e) {
			logger.error("error in deleting file" + e.getMessage());
			logger.trace("" + e);
		}
	}

	/**
	 * Update the file in the MongoDB
	 * 
	 * @param cloudName - Cloud Name
	 * @param gatewayName - Gateway Name
	 * @param fileInfo - File Details
	 */
	@Override
	public void updateFileInfo(String cloudName, String gatewayName, FileInfo fileInfo) {
		fileDao.updateFileInfo(cloudName, gatewayName, fileInfo);
	}

	/**
	 * Move Failed files to Backup Q
	 * 
	 * @param cloudName - Cloud Name
	 * @param fileInfo - File Details
	 */
	@Override
	public void moveFailedFilesToBkpQueue(String cloudName, FileInfo fileInfo, boolean isBlackListUser) {
		fileDao.moveFailedFilesToBkpQueue(fileInfo, cloudName, isBlackListUser);
	}

	/**
	 * Delete File Info from ReBackup
	 * 
	 * @param backupId - Id of the File
	 * @return boolean - if delete successful
	 */

	@Override
	public boolean deleteFileInfoFromReBackup(String cloudName, ObjectId backupId) {
		return backupFileDao.deleteBackupFileForIDFromReBackup(1, backupId);
	}

	@Override
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		return fileDao.restoreQueue(fileInfo, cloud);
	}

	@Override
	public List<FileInfo> getFilesForUpload(String cloudName) {
		return fileDao.getFilesForUpload(cloudName);
	}

	@Override
	public void updateUploadedChunks(String cloudName, Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo) {
		logger.debug("Saving updateUploadedChunks in " + fileInfo.getId() + "....size is..." + uploadedFiles.size());
		fileDao.updateUploadedChunks(cloudName, uploadedFiles, fileInfo);
	}

	@Override
	public List<FileInfo> getFaileFilesForReUpload(String cloudName) {
		return fileDao.getFaileFilesForReUpload(cloudName);
	}

	@Override
	public void restoreFailedFiles(FileInfo fileInfo, Cloud cloud) {
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocal(fileInfo, cloud.getCloudName(), false, false, false);
	}

	@Override
	public void restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud) {
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocalForSync(fileInfo, cloud.getCloudName(), false);	
		
	}
	
	/**
	 * sizeInCloud is in KB, as computed in uploadFileToCloud, and is 0 for chunks the cloud
	 * already had.
	 */
	public void updateUploadedChunksAndSize(Cloud cloud, Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo,
			String deviceUUID, Long sizeInCloud) {

		logger.debug("Inside ....updateUploadedChunksAndSize ");

		fileDao.updateUploadedChunksAndSize(cloud, sizeInCloud, fileInfo, uploadedFiles);

	}

	@Override
	public void removeSyncFile(int cloudId, String syncrevisionId, String consolidatedImageId) {
		fileDao.removeSyncFile(cloudId, syncrevisionId, consolidatedImageId);

	}

	@Override
	public void removeBackupFile(int cloudId, String backupId,String destCollection) {
		fileDao.removeBackupFile(cloudId, backupId,destCollection);
	}

	@Override
	public boolean saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId,
			boolean isMail) {
		return fileDao.saveFileInfoForODB(cloudName, userName, fileInfo, driveFileInfoId, isMail);
	}

	@Override
	public void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail) {
		fileDao.removeFileInfoForAlreadyExists(driveFileInfoId, isMail);
	}

	@Override
	public void removeBackupFromTempDb(Cloud cloud, ObjectId backupId) {
		utilService.removeBackupFromTempDb(cloud, backupId,true);
		logger.debug("after removeBackupFromTempDb....." + backupId);
	}

	@Override
	public BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device) {
		return backupFileDao.getBkpFileByIdAndDevice(cloudId, backupId, device);
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		backupFileDao.saveImageToBackUp(cloudId, backUpImage, device);

	}

	@Override
	public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud) {
		return fileDao.restoreOneFileForBlackListUser(userName, cloud);
	}

	@Override
	public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder result) {
		// Users sharing a login id or email are checked once; the login id is used when set,
		// otherwise the email.
		List<User> usersList = utilDao.getAllUsers(cloud.getCloudId());
		List<String> completedUsersList = new ArrayList<>();
		for (User user : usersList) {
			if (user != null) {
				String emailId=user.getEmailId();
				if(StringUtils.isNotEmpty(user.getOdbLoginId())) {
					emailId=user.getOdbLoginId();	
				}
				if(!completedUsersList.contains(emailId)) {
					Map<String,Long> foldersMap = new HashMap<String, Long>();
					cloudSupportService.checkOdbFolders(cloud, user.getUserName(), emailId,foldersMap, result);	
					completedUsersList.add(emailId);
				} else {
					logger.debug("already checked "+emailId);
				}
			}
		}
		return result;
	}

	@Override
	public BackupPolicy getBackupPolicyForUser(int cloudId, String userName) {
		// The user is read from store 1, but the policy comes from the given cloud id.
		User user = utilService.getUserInfoByName(1, userName);
		BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloudId, user.getPolicyName());
		return backupPolicy;
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUser(int cloudId, String userName) {
		User user = utilService.getUserInfoByName(1, userName);
		OfficeBackupPolicy backupPolicy = utilDao.getODBBackupPolicy(cloudId, user.getOdbPolicyName());
		return backupPolicy;
	}

	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath,
			Device device) {
		// get the versions and remove duplicate backups
		List<BackUpImage> backUpImagesList = utilDao.getVersions(cloudId, cloudName, fileName, devicePath, device);
		logger.debug("size before getFilteredBackupImageListForVersions "+backUpImagesList.size());
		backUpImagesList = getFilteredBackupImageListForVersions(backUpImagesList);
		logger.debug("size after getFilteredBackupImageListForVersions "+backUpImagesList.size());
		return backUpImagesList;
	}
	
	// remove the duplicate backups on versions page using the time stamp, newest first
	private List<BackUpImage> getFilteredBackupImageListForVersions(List<BackUpImage> backUpImages) {
		logger.debug("Inside grouping backup images For versions");
		List<BackUpImage> iterateList = new ArrayList<>();

		backUpImages.stream().collect(Collectors.toList()).stream().collect
		(Collectors.groupingBy(BackUpImage::getLastServerModifiedTime))
		.entrySet().stream().forEach(p->iterateList.add(p.getValue().stream().findFirst().get()));

		List<BackUpImage> filteredBackUpImages = iterateList
				.stream()
				.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)
				.reversed())
				.collect(Collectors.toList());
		return filteredBackUpImages;
	}

	@Override
	public boolean saveContentChunkFileInfo(String cloudName, String tableName, ContentChunkFile fileInfo,
			boolean isUpdate) {
		return fileDao.saveContentChunkFileInfoInMongo(fileInfo, tableName, cloudName, isUpdate);
	}

	@Override
	public ContentChunkFile getContentChunkFileInfo(String tableName, String fileName, String cloudName) {
		return fileDao.getContentChunkFileInfoInMongo(tableName, fileName, cloudName);
	}

	@Override
	public List<ContentChunkFile> getFilesForContentChnkStatus(String tableNameHash, String queryParam, int skipValue) {
		return fileDao.getFilesForContentChunkStatus(tableNameHash, queryParam, skipValue);
	}

	@Override
	public void updateStatusOfContentChnkFile(String userName, ContentChunkFile contentChunkFile, String tableNameHash,
			List<ContentChunkFile> noContentChunkFileList, String batchId) {
		// Looks in the per-table local collection first; a hit there is only marked found.
		ChunkDetail chunkDetail = fileDao.getChunkDetailFromLocalMongo(tableNameHash, contentChunkFile.getMd5());

		if (chunkDetail != null) {
			contentChunkFile.setChunkFound(true);
		} else {
			//check chunk detail if it doesnt exists in local mongo
			chunkDetail = checkChunkDetail(userName,contentChunkFile,batchId);
			if (chunkDetail != null) {
				chunkDetail.setClientDedupRefCount(0);
			}

		}
		// Content present but no detail anywhere creates a pre-entry pointing at the content's
		// local path.
		if (chunkDetail == null && contentChunkFile.isContentPresent()) {
			logger.debug("................chunk detail is nulllllll " + chunkDetail + "content chunjk d etail...........");
			chunkDetail = new ChunkDetail();
			chunkDetail.setMd5(contentChunkFile.getMd5());
			chunkDetail.setFsPath(contentChunkFile.getfSPath());
			chunkDetail.setPreEntry(true);
			chunkDetail.setUserName(userName);
			chunkDetail.setChunkCreatedTime(System.currentTimeMillis());
			contentChunkFile.setChunkFound(true);
		}
		if (chunkDetail != null) {
			// Each processed content chunk adds one client reference, saved to the local
			// collection, not the shared store.
			chunkDetail.setClientDedupRefCount(chunkDetail.getClientDedupRefCount() + 1);
			logger.debug("client dedup ref count..." + chunkDetail.getClientDedupRefCount());
			fileDao.saveChunkDetailFromLocalMongo(tableNameHash, chunkDetail);
		}
		contentChunkFile.setProcessed(true);
		// Content that is absent and matched nowhere is returned to the caller through the list.
		if (!contentChunkFile.isContentPresent()
				&& !contentChunkFile.isChunkFound()) {
			noContentChunkFileList.add(contentChunkFile);
		}
		saveContentChunkFileInfo("", tableNameHash, contentChunkFile, false);

	}

	@Override
	public boolean moveChunkDetailFromTempColl(String tableName) {
		try {
			// Copies every temp detail to the shared store and then drops the temp collection; on
			// any exception it returns false and does not reach the drop.
			List<ChunkDetail> chunkDetailList = fileDao.getAllChunkDetailsFromLocalMongo(tableName);
			for (ChunkDetail chunkDetail : chunkDetailList) {
				externalStorageBackupFileDao.saveChunkDetailForClientDedup(1, chunkDetail);
			}
			removeContentChunkTableFromMongo(tableName, "chunkDetail");
		} catch (Exception e) {
			logger.error("error in saving to chunkdetail from temp", e);
			return false;
		}
		return true;
	}


	/**
	 * Searches shared chunk details, case-sensitive then case-insensitive. A pre-entry whose file
	 * is gone is deleted and null returned; otherwise the chunk is marked found.
	 */
	private ChunkDetail checkChunkDetail(String userName,ContentChunkFile contentChunkFile, String batchId) {
		User user = utilService.getUserInfoByName(1, userName);
		BackupPolicy backupPolicy = utilService.getBackupPolicy(1, user.getPolicyName());
		String dedupVal = getDedupValue(backupPolicy);
		logger.debug(backupPolicy+"......"+dedupVal+" update pvnnnnnnnnnn............" + contentChunkFile.getMd5());
		ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForClientDedup(1, contentChunkFile.getMd5(), dedupVal,
				userName, true, false,batchId);
		if (chunkDetail == null) {
			logger.debug("................chunk detail is empty for userName " + userName
					+ " so search with userName case insesitive...........");
			chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForClientDedup(1, contentChunkFile.getMd5(), dedupVal,
					userName, true, true,batchId);
		}
		logger.debug("................chunk detail " + chunkDetail + "content chunjk d etail...........");
		if (chunkDetail != null) {
			logger.debug(
					"................chunk detail notttttt nulllllllllll" + chunkDetail + "content chunjk d etail...........");
			boolean isFileExists = true;
			contentChunkFile.setChunkFound(true);
			if (chunkDetail.isPreEntry() && !new File(chunkDetail.getFsPath()).exists()) {
				isFileExists = false;
				externalStorageBackupFileDao.deleteChunkDetail(1, chunkDetail);
				contentChunkFile.setChunkFound(false);
				chunkDetail = null;
			}
			if (isFileExists) {
				logger.debug(" chunk found update pvnnnnnnnnnn............" + contentChunkFile.getMd5());
				contentChunkFile.setChunkFound(true);
				logger.debug(" update pvnnnnnnnnnn............" + contentChunkFile.isChunkFound());
			}
		}
		return chunkDetail;
	}

	@Override
	public void removeContentChunkTableFromMongo(String tableNameHash, String type) {
		logger.debug("Before dropping the collection...." + tableNameHash);
		fileDao.dropContentChunkFileCollectionInMongo(tableNameHash, "", type);
	}

	@Override
	public boolean removeContentChunkFileByName(String fileName, String tableName, String cloudName) {
		fileDao.removeContentChunkFileByName(fileName, tableName,cloudName);
		return true;
	}

	@Override
	public boolean removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName, String cloudName) {
		fileDao.removeContentChunkFileInfoInMongo(contentChunkFile, tableName,cloudName);
		return false;
	}

	@Override
	public void deleteTablenChunkEntriesIfExistsWithSameHash(String tablenameHash) {
		fileDao.delCollIfSameNameExists(tablenameHash);

	}

	@Override
	public boolean isCollExists(String tableName) {
		return fileDao.isCollExists(tableName);
	}

	@Override
	public void moveFailedFilesToBkpQueueAndDeleteInLocal(String cloudName, FileInfo fileInfo, boolean isBlackListUser) {
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocal(fileInfo, cloudName, isBlackListUser,true,false);
	}

	@Override
	public void moveFailedFilesToDiffQueueAndDeleteInLocal(String cloudName, FileInfo fileInfo,
			boolean isBlackListUser) {
		fileDao.moveFailedFilesToDiffQueueAndDeleteInLocal(fileInfo, cloudName, isBlackListUser);
	}

	/**
	 * Lowercase 32-character hex MD5 of the bytes, or null if hashing throws.
	 */
	public static String generateMD5ForByteArray(byte[] bytes) {
		String md5 = null;
		try {
			md5 = new String(Hex.encodeHex(DigestUtils.md5(new ByteArrayInputStream(bytes))));
		} catch (Exception exception) {
			logger.trace("execption while genrating MD5 for stream" + exception);
			logger.error(exception.getMessage());
		}
		return md5;
	}

	@Override
	public void addFailedFiles(DriveFileInfo item, String policyName) {
		fileDao.addFailedFiles(item, policyName);
	}

	@Override
	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		return fileDao.getFailedFiles(deviceUUID);
	}
	
	private PciAuthorizationTokenElement getMSGTokenElement(MSGTokens msgTokens, User user) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (msgTokens == null) {
			return tokenElement;
		}
		tokenElement.setAccessToken(msgTokens.getAccessToken());
		tokenElement.setClientId(msgTokens.getClientId());
		tokenElement.setClientSecret(msgTokens.getClientSecret());
		tokenElement.setRedirectUri(msgTokens.getRedirectUri());
		tokenElement.setRefreshToken(msgTokens.getRefreshToken());
		tokenElement.setAccountId(msgTokens.getAccountId());
		tokenElement.setSharePointUrl(msgTokens.getSharePointUrl());
		tokenElement.setCloudName(msgTokens.getCloudName());
		if (user != null) {
			if (StringUtils.isEmpty(user.getOdbLoginId())) {
				tokenElement.setAccountId(user.getEmailId());
			} else {
				tokenElement.setAccountId(user.getOdbLoginId());
			}
			tokenElement.setUserName(user.getUserName());
		}
		return tokenElement;
	}

	@Override
	public FileInfo getFileFromPG(String cloudName, String backupId) {
		return fileDao.getFileFromPG(cloudName,backupId);
	}

	@Override
	public void saveFileInfoBusy(String cloudName, String userName, FileInfo fileInfo) {
		fileDao.saveFileInfoBusy(fileInfo, cloudName);
	}
	
}
