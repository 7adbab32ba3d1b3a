/*
 * Implements the method-less BackupPolicyDao; its only member is the MongoTemplate set through
 * setMongoTemplate.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.data.mongodb.core.MongoTemplate;

import com.zallavia.pcbd.dao.BackupPolicyDao;

public class BackupPolicyDaoImpl implements BackupPolicyDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}
}
