package com.zallavia.pcbd.domain;

public class DeviceBackupJob {

	private long backupSizeOnCloudInBytes;

	public long getBackupSizeOnCloudInBytes() {
		return backupSizeOnCloudInBytes;
	}

	public void setBackupSizeOnCloudInBytes(long backupSizeOnCloudInBytes) {
		this.backupSizeOnCloudInBytes = backupSizeOnCloudInBytes;
	}
}
