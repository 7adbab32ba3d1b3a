/*
 * Reads and saves backup images in a device's collection, and removes backup ids from the
 * re-backup list.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import org.bson.types.ObjectId;

public interface BackupFileDao {

	public boolean deleteBackupFileForIDFromReBackup(int cloudId, ObjectId backupId);

	public BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device);

	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device);
}
