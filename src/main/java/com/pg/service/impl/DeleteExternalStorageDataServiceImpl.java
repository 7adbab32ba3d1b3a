/*
 * Removes chunk data that no longer has references from external cloud storage and keeps the
 * related database records in step. deleteExternalStorageData first copies every zero-reference
 * chunk from each chunk collection into a separate unreferenced-chunk store. It then pages through
 * that store, rechecks each chunk against its source collection, deletes it from the cloud through
 * CloudSupportService and removes the matching records. When a delete fails on an ODB-enabled
 * cloud, the folder can be saved as blocklisted and added to the in-memory list, so later chunks
 * under that folder in the same pass are skipped. The DAOs and CloudSupportService are set through
 * setters and must be present before any public method runs. A separate path drops records of
 * deleted backup files and queues their chunk files for deletion.
 */
package com.pg.service.impl;

import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.UnreferencedChunkDetail;
import com.pg.domain.BackupFile;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.DeleteExternalStorageDataService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DeleteExternalStorageDataServiceImpl implements DeleteExternalStorageDataService {
	public static final String ERROR_IN_DELETE_UNREFERENCED_CHUNKS = "Error in delete unreferenced chunks";
	/**
	 * Base name of the chunk collections; each bucketed collection appends "_" and its index.
	 */
	public static final String CHUNK_DETAIL = "CHUNK_DETAIL";
	private static Logger logger = LoggerFactory.getLogger(DeleteExternalStorageDataServiceImpl.class);
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	private DeleteExternalStorageDao deleteExternalStorageDao;
	private BackupPolicyDao backupPolicyDao;
	/**
	 * Injected by autowiring but also settable through setCloudSupportService, so either wiring
	 * works.
	 */
	@Autowired
	private CloudSupportService cloudSupportService;

	public void setCloudSupportService(CloudSupportService cloudSupportSeervice) {
		this.cloudSupportService = cloudSupportSeervice;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public BackupPolicyDao getBackupPolicyDao() {
		return backupPolicyDao;
	}

	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
		this.backupPolicyDao = backupPolicyDao;
	}

	/**
	 * Builds the collection names to scan: the unsuffixed CHUNK_DETAIL only when the helper asks
	 * for it, followed by one name per bucket. With 3 buckets and the query flag on this gives
	 * CHUNK_DETAIL, CHUNK_DETAIL_0, CHUNK_DETAIL_1, CHUNK_DETAIL_2. With zero buckets and the flag
	 * off the list is empty, so callers scan nothing.
	 */
	private List<String> getAllChunkBuketNames() {
		List<String> chunkCollectionNames = new ArrayList<>();
		int toatalChunkBuckets = PCHelperConstant.getChunkTotalBuckets();

		if (PCHelperConstant.isChunkCollectionQueryRequired()) {
			chunkCollectionNames.add(CHUNK_DETAIL);
		}

		for (int chunkBucket = 0; chunkBucket < toatalChunkBuckets; chunkBucket++) {
			String chunkBucketName = CHUNK_DETAIL + "_" + chunkBucket;
			chunkCollectionNames.add(chunkBucketName);
		}
		return chunkCollectionNames;
	}

	/**
	 * Picks the bucket collection from the hash of the MD5 bytes in the platform charset. The
	 * remainder is taken before Math.abs, so a negative hash still lands in 0 to buckets-1: with
	 * 10 buckets a hash of -23 gives -3, then 3, so CHUNK_DETAIL_3. The bucket count must be
	 * positive, because a remainder by zero throws ArithmeticException.
	 */
	private String getChunkNewCollectionName(String md5) {
		int hashCode = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(hashCode % PCHelperConstant.getChunkTotalBuckets());
		return CHUNK_DETAIL + "_" + chunkDetailDest;

	}

	/**
	 * Returns zero-reference chunks for this component. The limit applies per collection, so the
	 * result can hold up to limit times the number of collections. If no chunk carries this
	 * component name, a second scan runs without the name and tags each chunk it finds with the
	 * component name, in the bucket collection chosen from its MD5. Only chunks whose update
	 * succeeds are returned, so the result can be empty even when candidates were found.
	 */
	@Override
	public List<ChunkDetail> getUnreferencedChunks(int cloudId, List<ObjectId> objectIds, int limit) {
		List<ChunkDetail> chunks = new ArrayList<>();
		List<String> chunkCollectionNames = getAllChunkBuketNames();
		List<ChunkDetail> chunksToDelete = new ArrayList<>();
		for (String collectionName : chunkCollectionNames) {
			List<ChunkDetail> chunksToDeletePerCollection = externalStorageBackupFileDao.getChunksToDelete(cloudId,
					PCHelperConstant.getComponentName(), limit, collectionName, objectIds);
			if (!CollectionUtils.isEmpty(chunksToDeletePerCollection)) {
				chunksToDelete.addAll(chunksToDeletePerCollection);
			}
		}

		if (CollectionUtils.isEmpty(chunksToDelete)) {
			logger.debug("Chunks with ref count 0 and ComponentName " + PCHelperConstant.getComponentName()
					+ " is empty so search with out gateway name");
			for (String collectionName : chunkCollectionNames) {
				List<ChunkDetail> chunksToDeletePerCollection = externalStorageBackupFileDao.getChunksToDelete(cloudId,
						null, limit, collectionName, objectIds);
				if (!CollectionUtils.isEmpty(chunksToDeletePerCollection)) {
					chunksToDelete.addAll(chunksToDeletePerCollection);
				}
			}
			if (!CollectionUtils.isEmpty(chunksToDelete)) {
				logger.debug("chunks with ref count is 0 and without gateway name so update gateway name as "
						+ PCHelperConstant.getComponentName() + " for total " + chunksToDelete.size());
				// A chunk whose update reports false is left out, so callers only get chunks now
				// tagged with this component's name.
				for (ChunkDetail chunkDetail : chunksToDelete) {
					String collectionName = getChunkNewCollectionName(chunkDetail.getMd5());
					boolean result = externalStorageBackupFileDao.updateChunkWithGatewayName(cloudId, chunkDetail,
							PCHelperConstant.getComponentName(), collectionName);
					if (result) {
						chunks.add(chunkDetail);
					}
				}
				if (!CollectionUtils.isEmpty(chunks)) {
					return chunks;
				}
			} else {
				logger.debug(" unrefranced chunks is empty....");
			}
		} else {
			logger.debug("chunks  to delete ...is found..." + chunksToDelete.size());
			return chunksToDelete;
		}
		return chunks;

	}

	/**
	 * Deletes one chunk from the cloud when its reference count is zero or below and its folder is
	 * not blocklisted. On success the chunk record is removed. On failure with ODB enabled, the
	 * folder's item count decides between blocklisting the folder and dropping only the record.
	 * With ODB off nothing changes and the returned element reports the failure. A blocklisted
	 * chunk is left alone and a new, unset FileStatusElement is returned.
	 */
	@Override
	public FileStatusElement deleteChunkFromCloud(Cloud cloud, ChunkDetail chunkDetail, List<BlocklistedFolders> blockListFolders) {
		FileStatusElement fileStatusElement = new FileStatusElement();
		if (chunkDetail != null && chunkDetail.getRefCount() <= 0) {
			logger.debug("...delete refcount <=0 ...." + chunkDetail.getUserName() + "....." + chunkDetail.getContainerName());
			boolean isChunkPathisBlocklisted = checkChunkPathIsBlocklisted(blockListFolders, chunkDetail);

			if (!isChunkPathisBlocklisted) {
				boolean isSync = false;
				// Only the product type "SYNC" sets the sync flag for deleteFromCloud; null or any
				// other value leaves it false.
				if (chunkDetail.getProductType() != null && "SYNC".equals(chunkDetail.getProductType())) {
					isSync = true;
				}

				fileStatusElement = cloudSupportService.deleteFromCloud(cloud, chunkDetail.getContainerName(), chunkDetail.getCloudChunkName(),
						chunkDetail.getUserName(), isSync, chunkDetail);
				if (fileStatusElement.isDeleteStatus()) {
					externalStorageBackupFileDao.deleteChunkDetail(cloud.getCloudId(), chunkDetail);

					if (!StringUtils.isEmpty(chunkDetail.getDeviceUUID()) && chunkDetail.getSize() != 0) {
						// Negated so the device's backup total is reduced by the chunk's stored
						// size, for example 300 becomes -300.
						long fileUplaodedSize = -(chunkDetail.getSize());
						logger.debug("Chunk removed from cloud so reduce size for " + chunkDetail.getDeviceUUID() + "....." + fileUplaodedSize);
						OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloud.getCloudId(), chunkDetail.getDeviceUUID(), null, fileUplaodedSize, null,
								null);
					}

				} else if (isODBEnabled(cloud)) {
					logger.debug("....Fail to delete from ODB ....");
					int itemCount = cloudSupportService.getCountOfFilesInFolder(cloud, chunkDetail.getCloudStoragePath(), chunkDetail.getDeviceUUID(),
							chunkDetail.getUserName());
					logger.debug("....itemCount ...." + itemCount);
					// Zero items, or 5000 and over, blocklists the folder. A count from 1 to 4999
					// only drops the chunk record, with no second delete attempt.
					if (itemCount == 0 || itemCount >= 5000) {
						logger.debug("...item count is zero or greater than 5000 so block list folders...");
						BlocklistedFolders blocklistedFolders = new BlocklistedFolders();
						String cloudStoragePath = chunkDetail.getCloudStoragePath();
						if (!StringUtils.isEmpty(chunkDetail.getDeviceUUID())) {
							// The device folder prefix is built the same way
							// checkChunkPathIsBlocklisted builds its key, so the saved entry
							// matches later lookups for this device's chunks.
							cloudStoragePath = getUniqueODUserFolder(chunkDetail.getDeviceUUID()) + "/" + chunkDetail.getCloudStoragePath();
						}
						blocklistedFolders.setCloudStoragePath(cloudStoragePath);
						blocklistedFolders.setUserName(chunkDetail.getUserName());
						externalStorageBackupFileDao.saveBlockListedFolders(cloud.getCloudId(), blocklistedFolders);
						// Also added to the caller's list so later chunks in the same pass under
						// this folder are skipped without reloading; the list passed in must be
						// mutable.
						blockListFolders.add(blocklistedFolders);
					} else {
						logger.debug(".............item count is not zero but check not found....so delete the chunk");
						externalStorageBackupFileDao.deleteChunkDetail(cloud.getCloudId(), chunkDetail);
					}
				}
			} else {
				logger.debug("......chunk is in blocklisted..." + chunkDetail.getId());
			}
		} else {
			logger.debug("...deleteUnrefrancedChunkById...");
			// A chunk that still has references only loses its unreferenced entry, looked up by
			// id.
			externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(), chunkDetail.getId());
		}
		return fileStatusElement;
	}

	/**
	 * Runs the whole cleanup for one cloud. The copy step must come first, because the loop reads
	 * only from the unreferenced store. The loop pages until a query returns nothing, passing back
	 * on each query the ids in chunksId, which collects entries left in place (blocklisted, or
	 * failed with ODB off). Any exception ends the run and is only logged, so callers see no
	 * error.
	 */
	@Override
	public void deleteExternalStorageData(Cloud cloud) {
		logger.debug("inside delete Cloud  DATA..............");
		try {
			copyDerefencedChunkToNewCollection(cloud);
			List<BlocklistedFolders> blockListFolders = externalStorageBackupFileDao.getAllBlacklistFolders(cloud.getCloudId());
			List<ObjectId> chunksId = new ArrayList<>();
			boolean hasRecordsToProcess = true;
			while (hasRecordsToProcess) {
				List<UnreferencedChunkDetail> unReferencedChunksFromNewColl = externalStorageBackupFileDao.getUnReferencedChunksFromNewColl(cloud.getCloudId(),
						chunksId);
				if (CollectionUtils.isEmpty(unReferencedChunksFromNewColl)) {
					hasRecordsToProcess = false;
				}

				for (UnreferencedChunkDetail unreferencedChunkDetail : unReferencedChunksFromNewColl) {
					// Re-read from the source collection because the reference count may have
					// changed since the copy; a missing or re-referenced chunk only loses its
					// unreferenced entry.
					ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailById(cloud.getCloudId(), unreferencedChunkDetail.getId(),
							unreferencedChunkDetail.getDestCollection());
					if (chunkDetail != null && chunkDetail.getRefCount() <= 0) {
						boolean isChunkPathBlocklisted = checkChunkPathIsBlocklisted(blockListFolders, unreferencedChunkDetail);
						if (!isChunkPathBlocklisted) {
							ChunkDetail chunk = new ChunkDetail();
							// The cloud call gets a ChunkDetail built from the stored unreferenced
							// entry by copying matching properties, not the re-read record.
							BeanUtils.copyProperties(unreferencedChunkDetail, chunk);

							boolean isSync = false;
							if (chunk.getProductType() != null && "SYNC".equals(chunk.getProductType())) {
								isSync = true;
							}

							FileStatusElement fileStatusElement = cloudSupportService.deleteFromCloud(cloud, chunk.getContainerName(), chunk.getCloudChunkName(),
									chunk.getUserName(), isSync, chunk);
							// On success both the source chunk record and the unreferenced entry
							// are removed, so the chunk cannot come back in a later page.
							if (fileStatusElement.isDeleteStatus()) {
								externalStorageBackupFileDao.deleteUnReferencedChunksByIdInChunkDetail(cloud.getCloudId(), unreferencedChunkDetail.getId(),
										unreferencedChunkDetail.getDestCollection());

								externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(), unreferencedChunkDetail.getId());

								if (!StringUtils.isEmpty(chunk.getDeviceUUID()) && fileStatusElement.getFileSize() != 0) {
									// The cloud-reported size is divided by 1024 with integer
									// division before negating: 5120 gives -5, while 1000 gives 0
									// and changes nothing.
									long fileUplaodedSize = -(fileStatusElement.getFileSize() / 1024);
									logger.debug("Chunk removed from cloud so reduce size for " + chunk.getDeviceUUID() + "....." + fileUplaodedSize);
									OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloud.getCloudId(), chunk.getDeviceUUID(), null, fileUplaodedSize,
											null, null);
								}

							} else if (isODBEnabled(cloud)) {
								logger.debug("....Fail to delete from ODB ....");
								int itemCount = cloudSupportService.getCountOfFilesInFolder(cloud, chunk.getCloudStoragePath(), chunk.getDeviceUUID(),
										chunk.getUserName());
								logger.debug("....itemCount ...." + itemCount);
								if (itemCount == 0 || itemCount >= 5000) {
									logger.debug("...item count is zero or greater than 5000 so block list folders...");
									BlocklistedFolders blocklistedFolders = new BlocklistedFolders();
									String cloudStoragePath = chunk.getCloudStoragePath();
									if (!StringUtils.isEmpty(chunk.getDeviceUUID())) {
										cloudStoragePath = getUniqueODUserFolder(chunk.getDeviceUUID()) + "/" + chunk.getCloudStoragePath();
									}
									blocklistedFolders.setCloudStoragePath(cloudStoragePath);
									blocklistedFolders.setUserName(chunk.getUserName());
									externalStorageBackupFileDao.saveBlockListedFolders(cloud.getCloudId(), blocklistedFolders);
									blockListFolders.add(blocklistedFolders);
								} else {
									logger.debug(".............item count is not zero but check not found....so delete the chunk");
									// Both records go here too, so the entry is not picked again
									// even though the cloud delete failed.
									externalStorageBackupFileDao.deleteUnReferencedChunksByIdInChunkDetail(cloud.getCloudId(), unreferencedChunkDetail.getId(),
											unreferencedChunkDetail.getDestCollection());
									externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(), unreferencedChunkDetail.getId());
								}
							} else {
								// Delete failed with ODB off: the entry stays, and its id joins
								// chunksId so it is passed with later queries.
								chunksId.add(unreferencedChunkDetail.getId());
							}
						} else {
							logger.debug("......chunk is in blocklisted..." + unreferencedChunkDetail.getId() + " form chunk coll "
									+ unreferencedChunkDetail.getDestCollection());
							chunksId.add(unreferencedChunkDetail.getId());
						}
					} else {
						// The chunk is gone or referenced again, so only the unreferenced entry is
						// dropped and the cloud copy is kept.
						externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(), unreferencedChunkDetail.getId());
					}
				}
			}

		} catch (Exception e) {
			logger.debug(ERROR_IN_DELETE_UNREFERENCED_CHUNKS + e);
			logger.error(ERROR_IN_DELETE_UNREFERENCED_CHUNKS + e.getMessage());
		}

	}

	/**
	 * Handles one unreferenced entry like the loop body of deleteExternalStorageData, but does not
	 * re-read the source chunk. On success, or when the item count is from 1 to 4999, it removes
	 * only the unreferenced entry. Exceptions are logged and swallowed.
	 */
	private void proccedToDeleteChunk(Cloud cloud, List<BlocklistedFolders> blockListFolders, List<ObjectId> chunksId,
			UnreferencedChunkDetail unreferencedChunkDetail) {
		try {
			boolean isChunkPathisBlocklisted = checkChunkPathIsBlocklisted(blockListFolders, unreferencedChunkDetail);

			if (!isChunkPathisBlocklisted) {
				ChunkDetail chunk = new ChunkDetail();
				BeanUtils.copyProperties(unreferencedChunkDetail, chunk);
				boolean isSync = false;
				if (chunk.getProductType() != null && "SYNC".equals(chunk.getProductType())) {
					isSync = true;
				}
				FileStatusElement fileStatusElement = cloudSupportService.deleteFromCloud(cloud, chunk.getContainerName(), chunk.getCloudChunkName(),
						chunk.getContainerName(), isSync, chunk);

				if (fileStatusElement.isDeleteStatus()) {
					externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(), unreferencedChunkDetail.getId());
					if (!StringUtils.isEmpty(chunk.getDeviceUUID()) && fileStatusElement.getFileSize() != 0) {
						long fileUplaodedSize = -(fileStatusElement.getFileSize() / 1024);
						logger.debug("Chunk removed from cloud so reduce size for " + chunk.getDeviceUUID() + "....." + fileUplaodedSize);
						OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloud.getCloudId(), chunk.getDeviceUUID(), null, fileUplaodedSize, null, null);
					}

				} else if (isODBEnabled(cloud)) {
					logger.debug("....Fail to delete from ODB so cehck item count....");
					int itemCount = cloudSupportService.getCountOfFilesInFolder(cloud, chunk.getCloudStoragePath(), chunk.getDeviceUUID(), chunk.getUserName());
					logger.debug("....itemCount ...." + itemCount);
					if (itemCount == 0 || itemCount >= 5000) {
						logger.debug("...item count is zero so add folder to block list folders");
						BlocklistedFolders blocklistedFolders = new BlocklistedFolders();
						String cloudStoragePath = chunk.getCloudStoragePath();
						if (!StringUtils.isEmpty(chunk.getDeviceUUID())) {
							cloudStoragePath = getUniqueODUserFolder(chunk.getDeviceUUID()) + "/" + chunk.getCloudStoragePath();
						}
						blocklistedFolders.setCloudStoragePath(cloudStoragePath);
						blocklistedFolders.setUserName(chunk.getUserName());
						externalStorageBackupFileDao.saveBlockListedFolders(cloud.getCloudId(), blocklistedFolders);
						blockListFolders.add(blocklistedFolders);
					} else {
						logger.debug(".............item count is not zero but chenk not found....so delete the chunk");
						externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(), unreferencedChunkDetail.getId());

					}

				}
			} else {
				logger.debug("......chunk is in blocklisted..." + unreferencedChunkDetail.getId() + " form chunk coll "
						+ unreferencedChunkDetail.getDestCollection());
				chunksId.add(unreferencedChunkDetail.getId());
			}
		} catch (Exception e) {
			logger.debug("ERROR_IN_DELETE_UNREFERENCED_CHUNKS :" + e);
			logger.error(ERROR_IN_DELETE_UNREFERENCED_CHUNKS + e.getMessage());
		}
	}

	// Derives a base-36 folder name from the MD5 of the device UUID.
	private static String getUniqueODUserFolder(String deviceUUID) {
		// A null or empty UUID yields an empty name.
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			// The long comes from the first eight bytes of the MD5 string's bytes in the platform
			// charset, read big-endian.
			Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();

			// A negative long gives a name with a leading minus sign.
			convertedString = Long.toString(l, 36);
		}
		return convertedString;
	}

	/**
	 * Check whether the given chunk's path is present in blockListFolders or not.
	 * 
	 * @param blockListFolders
	 * @param unreferencedChunkDetail
	 * @return boolean isChunnkPathisBlocklisted
	 */
	private boolean checkChunkPathIsBlocklisted(List<BlocklistedFolders> blockListFolders,
			UnreferencedChunkDetail unreferencedChunkDetail) {
		// The key is the device folder, "/" and the storage path when a device UUID exists,
		// otherwise the storage path alone.
		String cloudStoragePath = unreferencedChunkDetail.getCloudStoragePath();
		if (!StringUtils.isEmpty(unreferencedChunkDetail.getDeviceUUID())) {
			cloudStoragePath = getUniqueODUserFolder(unreferencedChunkDetail.getDeviceUUID()) + "/"
					+ unreferencedChunkDetail.getCloudStoragePath();
		}
		String cloudPath = cloudStoragePath;
		boolean isChunkPathisBlocklisted = false;
		// User names are compared ignoring case and paths exactly; an empty user name or path
		// never matches.
		if ((!StringUtils.isEmpty(unreferencedChunkDetail.getUserName()) && !StringUtils.isEmpty(cloudPath))) {
			BlocklistedFolders blockListedFolder = blockListFolders.stream()
					.filter(folder -> (folder.getUserName().equalsIgnoreCase(unreferencedChunkDetail.getUserName())
							&& folder.getCloudStoragePath().equals(cloudPath)))
					.findFirst().orElse(null);
			if (blockListedFolder != null) {
				isChunkPathisBlocklisted = true;
			}
		}
		return isChunkPathisBlocklisted;
	}

	/**
	 * Same key building and matching as the UnreferencedChunkDetail overload, applied to a
	 * ChunkDetail.
	 */
	private boolean checkChunkPathIsBlocklisted(List<BlocklistedFolders> blockListFolders, ChunkDetail chunkdetail) {
		String cloudStoragePath = chunkdetail.getCloudStoragePath();
		if (!StringUtils.isEmpty(chunkdetail.getDeviceUUID())) {
			cloudStoragePath = getUniqueODUserFolder(chunkdetail.getDeviceUUID()) + "/"
					+ chunkdetail.getCloudStoragePath();
		}
		String cloudPath = cloudStoragePath;
		boolean isChunkPathisBlocklisted = false;
		if ((!StringUtils.isEmpty(chunkdetail.getUserName()) && !StringUtils.isEmpty(cloudPath))) {
			BlocklistedFolders blockListedFolder = blockListFolders.stream()
					.filter(folder -> (folder.getUserName().equalsIgnoreCase(chunkdetail.getUserName())
							&& folder.getCloudStoragePath().equals(cloudPath)))
					.findFirst().orElse(null);
			if (blockListedFolder != null) {
				isChunkPathisBlocklisted = true;
			}
		}
		return isChunkPathisBlocklisted;
	}

	/**
	 * For each chunk collection, pages through its unreferenced chunks and saves a copy of each
	 * into the unreferenced store. Each copy is tagged with the source collection name, so the
	 * delete loop can re-read and remove the source record, and with the flag from getdedupValue.
	 * Non-null ids from each page accumulate and are passed on the next query, and a collection
	 * ends when a query returns nothing. An exception stops the remaining collections but is only
	 * logged, so deleteExternalStorageData goes on with what was saved.
	 */
	private void copyDerefencedChunkToNewCollection(Cloud cloud) {
		logger.debug("moving derefrenced chunks from chunkDetail to new collection started stared......");
		List<String> queryTablesList = getChunkDeltailCollections();
		boolean isGlobalDedupEnabled = getdedupValue(cloud);
		try {
			for (String chunkCollection : queryTablesList) {
				logger.debug("moving derefrenced chunks for collection....." + chunkCollection);
				boolean hasRecordsToProcess = true;
				List<ObjectId> objectIds = new ArrayList<>();

				while (hasRecordsToProcess) {
					List<ChunkDetail> chunkDetailsList = externalStorageBackupFileDao.getUnReferencedChunks(cloud.getCloudId(), chunkCollection,
							objectIds);

					if (CollectionUtils.isEmpty(chunkDetailsList)) {
						hasRecordsToProcess = false;
					}
					for (ChunkDetail chunkDetail : chunkDetailsList) {
						UnreferencedChunkDetail derfChnk = new UnreferencedChunkDetail();
						BeanUtils.copyProperties(chunkDetail, derfChnk);
						derfChnk.setGlobalDedup(isGlobalDedupEnabled);
						derfChnk.setDestCollection(chunkCollection);
						externalStorageBackupFileDao.saveDereferancedChunkDetail(cloud.getCloudId(), derfChnk);
					}
					objectIds.addAll(chunkDetailsList.stream().filter(chunk -> Objects.nonNull(chunk.getId()))
							.map(chunk -> chunk.getId()).collect(Collectors.toList()));
				}
			}
		} catch (Exception e) {
			logger.debug("Error in moveDerefencedChunkToNewCollection Execption :" + e);
			logger.error(ERROR_IN_DELETE_UNREFERENCED_CHUNKS + e.getMessage());

		}

		logger.debug("moving derefrenced chunks from chunkDetail to derefrancedChunkDeails Ended......");
	}

	/**
	 * Applies the same test as isODBEnabled, returning true once any detail is named "ODB
	 * Enabled". Null entries are first removed from the list returned by
	 * getCloudCustomisableDetails.
	 */
	private boolean getdedupValue(Cloud cloud) {
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isGlobalDedupEnabled = false;
		licenseDetails.removeAll(Collections.singleton(null));
		for (CloudCustomisableDetails cloudCustomisableDetails : licenseDetails) {
			if ("ODB Enabled".equals(cloudCustomisableDetails.getName())) {
				isGlobalDedupEnabled = true;
				break;
			}
		}
		return isGlobalDedupEnabled;

	}

	/**
	 * Null entries are removed from the returned list first. Then only the name is compared,
	 * exactly and case-sensitively, and the first match ends the scan.
	 */
	private boolean isODBEnabled(Cloud cloud) {
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isODBEnabled = false;
		licenseDetails.removeAll(Collections.singleton(null));
		for (CloudCustomisableDetails cloudCustomisableDetails : licenseDetails) {
			if ("ODB Enabled".equals(cloudCustomisableDetails.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;

	}

	/**
	 * Builds the same name list as getAllChunkBuketNames: the optional unsuffixed collection, then
	 * one name per bucket.
	 */
	private List<String> getChunkDeltailCollections() {
		int toatalChunkBuckets = PCHelperConstant.getChunkTotalBuckets();

		List<String> queryTablesList = new ArrayList<>();
		if (PCHelperConstant.isChunkCollectionQueryRequired()) {
			queryTablesList.add(CHUNK_DETAIL);
		}

		for (int chunkBucket = 0; chunkBucket < toatalChunkBuckets; chunkBucket++) {
			String chunkBucketName = CHUNK_DETAIL + "_" + chunkBucket;
			queryTablesList.add(chunkBucketName);
		}
		return queryTablesList;
	}

	/**
	 * For each deleted backup file that passes checkPrelimConditionsBeforeDelete, removes its
	 * record. Files with no dedup backup id also have their first chunk file name queued for
	 * deletion, and the count logged at the end covers only those.
	 */
	@Override
	public void deleteODTableEntriesAndMarkchunksToDelete(int cloudId, String cloudName, String userName,
			List<BackupFile> deletedBackupFiles) {
		int count = 0;
		logger.debug("backup file Count before>>>>>>>>>>>>>>>>> check" + deletedBackupFiles.size());
		for (BackupFile backupFile : deletedBackupFiles) {
			boolean canBeDeleted = checkPrelimConditionsBeforeDelete(cloudId, cloudName, userName, backupFile);

			if (canBeDeleted) {
				// Spring's isEmpty treats null and "" as empty, so a file that points to a dedup
				// backup loses only its record and queues nothing.
				if (org.springframework.util.StringUtils.isEmpty(backupFile.getDedupBackupId())) {
					count++;
					StringBuilder chunkFileName = new StringBuilder(backupFile.getChunkFiles().get(0).getFileName());
					// A name with no dot gets "." and the file id appended: "abc" with id 42
					// becomes "abc.42", while "abc.7" is kept as is.
					int occurance = StringUtils.countMatches(chunkFileName.toString(), ".");
					if (occurance == 0) {
						chunkFileName.append(".").append(backupFile.getId());
					}
					deleteExternalStorageDao.insertBackupFileForDeletion(cloudId, chunkFileName.toString(), userName,
							backupFile.getMd5());
				}
				externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName, userName, backupFile.getId());
			}
		}
		logger.debug("backup file Count After>>>>>>>>>>>>>> check" + count);
	}

	/**
	 * Allows deletion only when the file has exactly one chunk file and no backup file names this
	 * file's id as its dedup backup id. Zero or several chunk files always refuse, which also
	 * guarantees the caller's get(0) finds an element.
	 */
	private boolean checkPrelimConditionsBeforeDelete(int cloudId, String cloudName, String userName,
			BackupFile backupFile) {
		boolean canBeDeleted = true;
		if (backupFile.getChunkFiles().size() == 1) {
			com.zallavia.pcbd.domain.BackupFile parentFile = externalStorageBackupFileDao
					.getBackupFileForDedupBackupId(cloudId, cloudName, userName, backupFile.getId());
			if (parentFile != null) {
				logger.debug("inside parent file is not null>>>>>>>>" + parentFile.getFileName());
				canBeDeleted = false;

			}
		} else {
			canBeDeleted = false;

		}
		return canBeDeleted;
	}

	public void setDeleteExternalStorageDao(DeleteExternalStorageDao deleteExternalStorageDao) {
		this.deleteExternalStorageDao = deleteExternalStorageDao;
	}

	/**
	 * Delegates to the DAO, setting the chunk's delete-started flag to deleteProcessStarted.
	 */
	@Override
	public void updateChunkAsDeleteStarted(int cloudId, ChunkDetail chunkDetail, boolean deleteProcessStarted) {
		this.externalStorageBackupFileDao.updateChunkAsDeleteStarted(cloudId, chunkDetail, deleteProcessStarted);

	}

}
