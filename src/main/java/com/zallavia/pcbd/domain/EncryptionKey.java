/*
 * Holds a saltKey String, its creation timestamp and a type String as a mutable bean without
 * logic.
 */
package com.zallavia.pcbd.domain;

public class EncryptionKey {

	/**
	 * Stored and returned as a plain String.
	 */
	private String saltKey;
	private long createdTimestamp;
	private String type;

	public String getSaltKey() {
		return saltKey;
	}

	public void setSaltKey(String saltKey) {
		this.saltKey = saltKey;
	}

	public long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
