/*
 * Reads the stored MSGTokens document through an injected MongoTemplate.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.domain.MSGTokens;

public class PciAuthorizationTokensDaoImpl implements PciAuthorizationTokensDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public MSGTokens getMSGTokens(int cloudId) {
		// The empty Query matches any document, and null comes back when none is stored.
		return mongoTemplate.findOne(new Query(), MSGTokens.class);
	}
}
