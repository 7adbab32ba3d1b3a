/*
 * Contract for recording a chunk file, with its user and MD5, for deletion.
 */
package com.zallavia.pcbd.dao;

public interface DeleteExternalStorageDao {

	public void insertBackupFileForDeletion(int cloudId, String chunkFileName, String userName, String md5);
}
