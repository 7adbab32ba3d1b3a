/*
 * Holds one account's token set and client settings: access and refresh tokens, account id, client
 * id and secret, redirect URI, cloud name and a SharePoint URL, all as Strings in a mutable bean.
 */
package com.zallavia.pcbd.domain;

public class MSGTokens {

	/**
	 * The access and refresh tokens are separate fields that their setters change independently;
	 * nothing here keeps them in step or records an expiry.
	 */
	private String accessToken;
	private String accountId;
	private String clientId;
	/**
	 * Returned as-is by its getter, with no masking.
	 */
	private String clientSecret;
	private String cloudName;
	private String redirectUri;
	private String refreshToken;
	private String sharePointUrl;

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
}
