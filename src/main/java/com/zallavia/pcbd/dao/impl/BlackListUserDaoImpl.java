/*
 * Keeps BlackListUser documents in the collection Spring maps that class to, matched on userName
 * and, for reads and updates, also on localHost. cloudId is accepted everywhere but not used.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.domain.BlackListUser;

public class BlackListUserDaoImpl implements BlackListUserDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public void deleteBlackListUserByUserName(int cloudId, String userName) {
		// Matches on userName only, so the user's entries are removed for every localHost, not
		// just the current one.
		mongoTemplate.remove(Query.query(Criteria.where("userName").is(userName)), BlackListUser.class);
	}

	@Override
	public BlackListUser getBlackListUserbyName(int cloudId, String userName, String localHost) {
		// Returns null when no entry matches. If several entries share the user and host, this
		// unsorted query does not fix which one comes back.
		return mongoTemplate.findOne(byUserAndHost(userName, localHost), BlackListUser.class);
	}

	@Override
	public void saveBlackListUser(int cloudId, BlackListUser blackListUser) {
		// Inserts when the id is null and otherwise replaces the document with that id.
		mongoTemplate.save(blackListUser);
	}

	@Override
	public void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode) {
		// updateMulti sets responseCode on every entry matching both user and host. It creates
		// nothing when no entry matches.
		mongoTemplate.updateMulti(byUserAndHost(userName, localHost), Update.update("responseCode", responseCode),
				BlackListUser.class);
	}

	private Query byUserAndHost(String userName, String localHost) {
		return Query.query(Criteria.where("userName").is(userName).and("localHost").is(localHost));
	}
}
