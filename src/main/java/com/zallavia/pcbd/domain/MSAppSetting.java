/*
 * Holds application registration settings: a client id, a client resource URL, a client secret
 * key, a tenant id and a folder name, as plain Strings with getters and setters.
 */
package com.zallavia.pcbd.domain;

public class MSAppSetting {

	private String clientId;
	private String clientResourceURL;
	/**
	 * Kept as a plain String and returned unchanged by its getter; the class does no masking or
	 * encoding.
	 */
	private String clientSecretKey;
	private String tenantId;
	private String odbFolderName;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientResourceURL() {
		return clientResourceURL;
	}

	public void setClientResourceURL(String clientResourceURL) {
		this.clientResourceURL = clientResourceURL;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getOdbFolderName() {
		return odbFolderName;
	}

	public void setOdbFolderName(String odbFolderName) {
		this.odbFolderName = odbFolderName;
	}
}
