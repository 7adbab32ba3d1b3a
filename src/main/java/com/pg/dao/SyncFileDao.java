/*
 * Reads a cloud's mini clouds and the last sync file of a user.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.MiniCloud;

import java.util.List;

public interface SyncFileDao {

	public List<MiniCloud> getAllMiniClouds(int cloudId);

	public BackupFile getLastSyncFile(int cloudId, String cloudName, String userName);
}
