package com.pg.dao.impl;

import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.User;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/** Microsoft Graph tokens (one MSGTokens record) and settings. The cloudId parameter selects nothing. */
public class Office365DaoImpl implements Office365Dao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * An empty query returns the first MSGTokens record found; this DAO treats that one record as
	 * the tokens. The result is null when none is stored.
	 */
	private MSGTokens getMSGTokens() {
		return mongoTemplate.findOne(new Query(), MSGTokens.class);
	}

	/** the element with the access token as stored now */
	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		MSGTokens msgTokens = getMSGTokens();
		// With no stored tokens, the caller's element comes back unchanged and keeps whatever
		// access token it already had.
		if (msgTokens != null) {
			pciAuthorizationTokenElement.setAccessToken(msgTokens.getAccessToken());
		}
		return pciAuthorizationTokenElement;
	}

	/**
	 * A token element freshly read from the stored tokens (callers re-read after a 401), for the user's ODB account
	 * when the user is known; empty when no tokens are stored.
	 */
	@Override
	public PciAuthorizationTokenElement getMSGTokenElement(int cloudId, String userName) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		MSGTokens msgTokens = getMSGTokens();
		if (msgTokens == null) {
			return tokenElement;
		}
		tokenElement.setAccessToken(msgTokens.getAccessToken());
		tokenElement.setClientId(msgTokens.getClientId());
		tokenElement.setClientSecret(msgTokens.getClientSecret());
		tokenElement.setRedirectUri(msgTokens.getRedirectUri());
		tokenElement.setRefreshToken(msgTokens.getRefreshToken());
		tokenElement.setAccountId(msgTokens.getAccountId());
		tokenElement.setSharePointUrl(msgTokens.getSharePointUrl());
		tokenElement.setCloudName(msgTokens.getCloudName());
		tokenElement.setUserName(userName);
		// The user lookup comes after the token copy. When no user matches, the accountId copied
		// from the stored tokens stays.
		User user = mongoTemplate.findOne(Query.query(Criteria.where("userName").is(userName)), User.class);
		if (user != null) {
			// The user's ODB login id replaces the stored accountId. The email id is used instead
			// when the login id is null or "".
			tokenElement.setAccountId(StringUtils.isEmpty(user.getOdbLoginId()) ? user.getEmailId() : user.getOdbLoginId());
		}
		return tokenElement;
	}

	@Override
	public String getOdbFolderName(int cloudId) {
		// Reads the first settings record. Returns null when no settings record exists or it has
		// no folder name.
		MSAppSetting msAppSetting = mongoTemplate.findOne(new Query(), MSAppSetting.class);
		return msAppSetting == null ? null : msAppSetting.getOdbFolderName();
	}
}
