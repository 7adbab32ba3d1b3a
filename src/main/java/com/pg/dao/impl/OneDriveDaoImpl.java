package com.pg.dao.impl;

import com.pg.dao.OneDriveDao;
import com.pg.element.PciAuthorizationTokenElement;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/** OneDrive (PciAuthorizationTokens) access tokens. */
public class OneDriveDaoImpl implements OneDriveDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * The stored access token: the service account's (the cloud's token record, as
	 * UtilDaoImpl.getPciAuthorizationTokens) for a service-account element, otherwise the one of the element's user
	 * (the record whose userId is the user's id).
	 */
	@Override
	public String getOneDriveAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		String userId = null;
		// A service-account element, or one with no user name, leaves userId null. The lookup
		// below then takes the first token record of any user.
		if (!pciAuthorizationTokenElement.isServiceAcct()
				&& StringUtils.isNotEmpty(pciAuthorizationTokenElement.getUserName())) {
			User user = mongoTemplate.findOne(
					Query.query(Criteria.where("userName").is(pciAuthorizationTokenElement.getUserName())), User.class);
			// An unknown user gets null here. It does not fall back to the service account's
			// token.
			if (user == null || user.getId() == null) {
				return null;
			}
			userId = user.getId().toString();
		}
		// The userId field holds the user's id as a string, so the lookup compares it with
		// toString() of the id.
		PciAuthorizationTokens tokens = mongoTemplate.findOne(
				userId == null ? new Query() : Query.query(Criteria.where("userId").is(userId)),
				PciAuthorizationTokens.class);
		return tokens == null ? null : tokens.getAccessToken();
	}
}
