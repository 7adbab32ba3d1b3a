package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class UnreferencedChunkDetail {

	private String cloudStoragePath;
	private String destCollection;
	private String deviceUUID;
	private boolean globalDedup;
	private ObjectId id;
	private String userName;

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public boolean isGlobalDedup() {
		return globalDedup;
	}

	public void setGlobalDedup(boolean globalDedup) {
		this.globalDedup = globalDedup;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
