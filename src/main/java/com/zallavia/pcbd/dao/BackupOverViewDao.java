/*
 * Contract for adding size deltas to one device's backup overview, found by device UUID.
 */
package com.zallavia.pcbd.dao;

public interface BackupOverViewDao {

	public void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, Long sizeToUpdatePG,
			Long sizeToUpdateInCloud, Long latestVersionSize, Long pgCompressedSize);
}
