/*
 * Reads the CloudProperties document through a MongoTemplate that must be injected first.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.CloudProperties;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

public class CloudDaoImpl implements CloudDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public CloudProperties getCloudProperties(int cloudId) {
		// The empty Query matches any document, so findOne returns the first stored one, or null
		// on an empty collection, for every cloudId passed.
		return mongoTemplate.findOne(new Query(), CloudProperties.class);
	}
}
