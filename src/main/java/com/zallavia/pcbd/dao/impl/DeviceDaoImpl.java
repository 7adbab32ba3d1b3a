/*
 * Lists a user's devices through an injected MongoTemplate.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.Device;

public class DeviceDaoImpl implements DeviceDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<Device> getAllDeviceByUserName(int cloudId, String userName) {
		// The userName match is exact and case-sensitive, and a user with no devices yields an
		// empty list.
		return mongoTemplate.find(Query.query(Criteria.where("userName").is(userName)), Device.class);
	}
}
