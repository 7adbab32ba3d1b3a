/*
 * Reads backup policies and users, and writes a user's storage path, through an injected
 * MongoTemplate. Every user lookup and the update go through byUserName, so all of them match
 * userName exactly.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.User;

public class UserDaoImpl implements UserDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName) {
		return mongoTemplate.findOne(Query.query(Criteria.where("policyName").is(policyName)), BackupPolicy.class);
	}

	@Override
	public User getUserByName(int cloudId, String userName) {
		return mongoTemplate.findOne(byUserName(userName), User.class);
	}

	@Override
	public User getUserInfoByName(int cloudId, String cloudName, String userName) {
		// The query is the same as getUserByName's.
		return mongoTemplate.findOne(byUserName(userName), User.class);
	}

	/**
	 * Stores the last local-storage folder used for the user's sync or backup chunks.
	 */
	@Override
	public void updateUserStoragePath(int cloudId, String userName, String storagePath, boolean isSync) {
		// isSync picks the field: true writes cloudSyncStoragePath, false writes
		// cloudBkpStoragePath, and the other field is left unchanged.
		String field = isSync ? "cloudSyncStoragePath" : "cloudBkpStoragePath";
		// updateFirst changes at most one user and does nothing when no user has this name.
		mongoTemplate.updateFirst(byUserName(userName), Update.update(field, storagePath), User.class);
	}

	/**
	 * The match is exact and case-sensitive, so "Alice" does not find "alice".
	 */
	private Query byUserName(String userName) {
		return Query.query(Criteria.where("userName").is(userName));
	}
}
