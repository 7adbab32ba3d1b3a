/*
 * Declares deletion of externally stored data for a Cloud, from a whole store down to single
 * chunks. Chunk deletion takes the block-listed folders as a list, and a boolean sets or clears a
 * chunk's delete-started mark.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.element.FileStatusElement;

import java.util.List;

import org.bson.types.ObjectId;

public interface DeleteExternalStorageDataService {
	public void deleteExternalStorageData(Cloud cloud);
	public void deleteODTableEntriesAndMarkchunksToDelete(int companyId, String cloudName, String userName,List<BackupFile> backupFiles);
	public FileStatusElement deleteChunkFromCloud(Cloud cloud, ChunkDetail chunkDetail,
			List<BlocklistedFolders> allBlockListedFolders);
	public void updateChunkAsDeleteStarted(int companyId, ChunkDetail chunkDetail, boolean deleteProcessStarted);
	/**
	 * The candidates come from the given list of ObjectIds, and the int limit lets the caller
	 * bound the size of the result.
	 */
	public List<ChunkDetail> getUnreferencedChunks(int companyId, List<ObjectId> chunkIds,
			int limit);
}
