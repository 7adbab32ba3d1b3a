/*
 * Holds what is needed to find and remove one stored chunk: its cloud storage path, chunk and
 * encoded names, container, product type, and the user, device and destination collection it
 * belongs to. It is a plain bean of getters and setters with no checks; Strings and the id are
 * null until set.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class UnreferencedChunkDetail {

	private String cloudStoragePath;
	/**
	 * A collection name held as text; nothing here checks that such a collection exists.
	 */
	private String destCollection;
	private String deviceUUID;
	/**
	 * A primitive boolean, so it reads as false when not set.
	 */
	private boolean globalDedup;
	/**
	 * A bson ObjectId key, null until setId is called.
	 */
	private ObjectId id;
	private String userName;
	// carried over from the ChunkDetail (BeanUtils.copyProperties) for CloudSupportServiceImpl.deleteFromCloud
	private String cloudChunkName;
	/**
	 * BeanUtils.copyProperties matches properties by name and type, so a field here is filled from
	 * a source bean only while its getter and setter names and its type match the source's;
	 * renaming any of these would stop it being copied.
	 */
	private String containerName;
	private String encodedName;
	private String productType;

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

	public String getCloudChunkName() {
		return cloudChunkName;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}
}
