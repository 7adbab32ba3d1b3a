/*
 * Reads component records by name, updates a component's thread count and reads the app-setting
 * record, all through a MongoTemplate that must be injected first.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class ComponentDaoImpl implements ComponentDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public Components getComponents(String componentName, int cloudId) {
		return mongoTemplate.findOne(Query.query(Criteria.where("componentName").is(componentName)), Components.class);
	}

	@Override
	public void updateComponentProperties(String componentName, int cloudId, long noOfThreadsUsed) {
		// Only the first document with this componentName changes, and the count is stored as a
		// string, so 12 is written as "12" under componentsProperties.noOfThreadsUsed.
		mongoTemplate.updateFirst(Query.query(Criteria.where("componentName").is(componentName)),
				Update.update("componentsProperties.noOfThreadsUsed", String.valueOf(noOfThreadsUsed)), Components.class);
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		// An empty Query matches every document, so this returns whichever MSAppSetting the store
		// yields first, or null if there is none.
		return mongoTemplate.findOne(new Query(), MSAppSetting.class);
	}
}
