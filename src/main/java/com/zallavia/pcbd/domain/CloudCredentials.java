/*
 * Holds one set of connection details for a cloud store: a cloud name, provider, endpoint URL,
 * container name, and an identity plus credential pair, all as plain Strings with getters and
 * setters.
 */
package com.zallavia.pcbd.domain;

public class CloudCredentials {

	private String cloudName;
	private String containerName;
	/**
	 * Kept as a plain String and returned unchanged by its getter; the class applies no masking or
	 * encoding.
	 */
	private String credential;
	private String endPointUrl;
	private String identity;
	private String provider;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getEndPointUrl() {
		return endPointUrl;
	}

	public void setEndPointUrl(String endPointUrl) {
		this.endPointUrl = endPointUrl;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}
}
