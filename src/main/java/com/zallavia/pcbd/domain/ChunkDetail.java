/*
 * Describes one stored chunk: where it lives (cloud path, container, file-system path, gateway),
 * its owner and device, its names, MD5 and size, two reference counters and lifecycle flags. It is
 * a mutable bean with a MongoDB ObjectId identity and a Spring Data version field. It has no logic
 * of its own, so keeping the counters and flags consistent is up to its callers.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Version;

public class ChunkDetail {

	private long chunkCreatedTime;
	/**
	 * Counted separately from refCount, and the class never relates the two; both default to 0,
	 * with no lower bound enforced.
	 */
	private int clientDedupRefCount;
	private String cloudChunkName;
	private String cloudStoragePath;
	private String containerName;
	/**
	 * Defaults to false; nothing here stops it being set back, or other fields changing, once it
	 * is true.
	 */
	private boolean deleteProcessStarted;
	private String deviceUUID;
	private String encodedName;
	private String fsPath;
	/**
	 * Null until assigned, either by a caller or, on insert, by Spring Data MongoDB when the id is
	 * still null.
	 */
	private ObjectId id;
	private String md5;
	private String odbLoginId;
	private boolean preEntry;
	private String productType;
	private int refCount;
	/**
	 * An int, so a size above Integer.MAX_VALUE (2,147,483,647) cannot be represented.
	 */
	private int size;
	private String userName;
	/**
	 * Spring Data treats this as the optimistic-locking version: each save checks the stored value
	 * and increments it, and a save that carries a stale value fails instead of overwriting a
	 * concurrent change. A null Long marks the entity as new, and setting a value by hand that
	 * differs from the stored one makes the next save fail.
	 */
	@Version
	private Long version;
	private String gatewayName;

	public long getChunkCreatedTime() {
		return chunkCreatedTime;
	}

	public void setChunkCreatedTime(long chunkCreatedTime) {
		this.chunkCreatedTime = chunkCreatedTime;
	}

	public int getClientDedupRefCount() {
		return clientDedupRefCount;
	}

	public void setClientDedupRefCount(int clientDedupRefCount) {
		this.clientDedupRefCount = clientDedupRefCount;
	}

	public String getCloudChunkName() {
		return cloudChunkName;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public boolean isDeleteProcessStarted() {
		return deleteProcessStarted;
	}

	public void setDeleteProcessStarted(boolean deleteProcessStarted) {
		this.deleteProcessStarted = deleteProcessStarted;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getFsPath() {
		return fsPath;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public boolean isPreEntry() {
		return preEntry;
	}

	public void setPreEntry(boolean preEntry) {
		this.preEntry = preEntry;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}
}
