/*
 * Reads retry configuration and lookups through an injected MongoTemplate: all OdbIdLookup
 * entries, a retry policy by name, and the user tied to a migrated folder name.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.pcbd.dao.RetryPolicyDao;
import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.zallavia.pcbd.domain.User;

public class RetryPolicyDaoImpl implements RetryPolicyDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<OdbIdLookup> getOdbIdsForLookup(int cloudId) {
		// findAll loads the whole collection into one list in memory.
		return mongoTemplate.findAll(OdbIdLookup.class);
	}

	@Override
	public RetryPolicyTable getRetryPolicy(int cloudId, String policyName) {
		// The policyName match is exact, and null is returned when no policy has that name.
		return mongoTemplate.findOne(Query.query(Criteria.where("policyName").is(policyName)), RetryPolicyTable.class);
	}

	/**
	 * The user whose OneDrive folder (migratedFolderName) has the given name, or null.
	 */
	@Override
	public String getuserNameForOdbFoldernName(int cloudId, String folderName) {
		// Only the first user with this migratedFolderName is used, and only its userName is
		// passed back.
		User user = mongoTemplate.findOne(Query.query(Criteria.where("migratedFolderName").is(folderName)), User.class);
		return user == null ? null : user.getUserName();
	}
}
