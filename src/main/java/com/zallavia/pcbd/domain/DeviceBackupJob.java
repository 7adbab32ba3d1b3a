/*
 * Links a device UUID to a backup size in bytes, with a MongoDB ObjectId identity; the size is a
 * long, so it can hold values beyond the int range.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupJob {

	private long backupSizeOnCloudInBytes;
	private ObjectId id;
	private String deviceUUID;

	public long getBackupSizeOnCloudInBytes() {
		return backupSizeOnCloudInBytes;
	}

	public void setBackupSizeOnCloudInBytes(long backupSizeOnCloudInBytes) {
		this.backupSizeOnCloudInBytes = backupSizeOnCloudInBytes;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
