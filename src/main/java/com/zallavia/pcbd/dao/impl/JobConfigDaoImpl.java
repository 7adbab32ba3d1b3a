/*
 * Reads job configuration through an injected MongoTemplate, either the first stored document or
 * the one for a named server.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.JobConfigDao;
import com.zallavia.pcbd.domain.JobConfig;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class JobConfigDaoImpl implements JobConfigDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public JobConfig getJobConfig(int cloudId) {
		// An empty Query matches all documents, so the first JobConfig the store yields comes
		// back, or null if none exist.
		return mongoTemplate.findOne(new Query(), JobConfig.class);
	}

	@Override
	public JobConfig getJobConfigByServerName(int cloudId, String serverName) {
		// With several documents for the same serverName, only the first is returned.
		return mongoTemplate.findOne(Query.query(Criteria.where("serverName").is(serverName)), JobConfig.class);
	}
}
