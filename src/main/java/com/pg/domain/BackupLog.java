/*
 * Collects a device's failed BackupFile records under an ObjectId and a restart number.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;

public class BackupLog {

	private String deviceUUID;
	/**
	 * Starts as an empty list, so getFailedFiles is non-null unless setFailedFiles(null) is
	 * called. The getter returns this same list, so callers that add to it change the log.
	 */
	private List<BackupFile> failedFiles = new ArrayList<BackupFile>();
	private ObjectId id;
	private Integer restartId;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public List<BackupFile> getFailedFiles() {
		return failedFiles;
	}

	public void setFailedFiles(List<BackupFile> failedFiles) {
		this.failedFiles = failedFiles;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public Integer getRestartId() {
		return restartId;
	}

	public void setRestartId(Integer restartId) {
		this.restartId = restartId;
	}
}
