/*
 * Holds one user's authorisation data for a cloud account: access, refresh and authentication
 * tokens, account, client and user ids, a client secret, a redirect URI, an email, a SharePoint
 * URL, a cloud name and a CloudStorageType. It is a mutable bean; MSGTokens has a subset of the
 * same String fields, and nothing here converts between the two.
 */
package com.zallavia.pcbd.domain;

public class PciAuthorizationTokens {

	private String accessToken;
	private String accountId;
	/**
	 * A third token field next to accessToken and refreshToken; all three are set independently.
	 */
	private String authenticationToken;
	private String clientId;
	/**
	 * Returned unchanged by its getter, like the tokens; the class applies no masking.
	 */
	private String clientSecret;
	private String cloudName;
	/**
	 * The only field that is not a String: a CloudStorageType object held by reference, so reading
	 * its name needs a null check while it is unset.
	 */
	private CloudStorageType cloudStorageType;
	private String emailId;
	private String redirectUri;
	private String refreshToken;
	private String sharePointUrl;
	private String userId;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public CloudStorageType getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(CloudStorageType cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
