package com.zallavia.pcbd.domain;

public class EncryptionKey {

	private String saltKey;

	public String getSaltKey() {
		return saltKey;
	}

	public void setSaltKey(String saltKey) {
		this.saltKey = saltKey;
	}
}
