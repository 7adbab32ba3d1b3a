/*
 * Contract for external-storage bookkeeping. It covers backup file records, ChunkDetail records
 * found by ObjectId or MD5, unreferenced chunks kept as UnreferencedChunkDetail, and blocklisted
 * folders. Every method takes the cloud id first. Chunk methods that also take a collectionName
 * leave the choice of collection to the caller.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import org.bson.types.ObjectId;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.UnreferencedChunkDetail;

public interface ExternalStorageBackupFileDao {

	public void deleteBackupFile(int cloudId, String cloudName, String userName, String backupFileId);

	public void deleteChunkDetail(int cloudId, ChunkDetail chunkDetail);

	public void deleteUnReferencedChunksByIdInChunkDetail(int cloudId, ObjectId chunkId, String collectionName);

	public void deleteUnrefrancedChunkById(int cloudId, ObjectId chunkId);

	public List<BlocklistedFolders> getAllBlacklistFolders(int cloudId);

	public BackupFile getBackupFileForDedupBackupId(int cloudId, String cloudName, String userName, String backupId);

	public ChunkDetail getChunkDetailById(int cloudId, ObjectId chunkId, String collectionName);

	/**
	 * The MD5 lookups share one filter set: md5, dedup, userName, externalStorage and ignoreCase.
	 * This method returns a single ChunkDetail. The ToUpload variant returns every match as a
	 * list, and the ClientDedup variant narrows the match further by batchId.
	 */
	public ChunkDetail getChunkDetailForMd5(int cloudId, String md5, String dedup, String userName,
			boolean externalStorage, boolean ignoreCase);

	public ChunkDetail getChunkDetailForMd5ForClientDedup(int cloudId, String md5, String dedup, String userName,
			boolean externalStorage, boolean ignoreCase, String batchId);

	public List<ChunkDetail> getChunkDetailForMd5ToUpload(int cloudId, String md5, String dedup, String userName,
			boolean externalStorage, boolean ignoreCase);

	public ChunkDetail getChunkForUpdateRefCount(int cloudId, String md5, String dedup, String userName,
			boolean externalStorage, boolean ignoreCase);

	/**
	 * limit caps how many chunks one call returns. excludedIds lets a caller skip ids it already
	 * holds from an earlier pass. gatewayName is typed Object rather than String.
	 */
	public List<ChunkDetail> getChunksToDelete(int cloudId, Object gatewayName, int limit, String collectionName,
			List<ObjectId> excludedIds);

	public List<ChunkDetail> getUnReferencedChunks(int cloudId, String collectionName, List<ObjectId> excludedIds);

	/**
	 * Reads the separate UnreferencedChunkDetail store instead of a named ChunkDetail collection,
	 * so it needs no collectionName.
	 */
	public List<UnreferencedChunkDetail> getUnReferencedChunksFromNewColl(int cloudId, List<ObjectId> excludedIds);

	public void saveBlockListedFolders(int cloudId, BlocklistedFolders blocklistedFolders);

	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail);

	public void saveChunkDetailForClientDedup(int cloudId, ChunkDetail chunkDetail);

	public void saveDereferancedChunkDetail(int cloudId, UnreferencedChunkDetail unreferencedChunkDetail);

	public void updateChunkAsDeleteStarted(int cloudId, ChunkDetail chunkDetail, boolean deleteProcessStarted);

	/**
	 * The only update here that hands a boolean result back to its caller.
	 */
	public boolean updateChunkWithGatewayName(int cloudId, ChunkDetail chunkDetail, String gatewayName,
			String collectionName);
}
