/*
 * Finds the OneDrive item id stored for a backed-up folder. It first loads the Device by UUID,
 * because BackUpImageDaoImpl.collectionFor needs it to name the collection to search, and then
 * runs one sorted lookup there.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

public class MSUtilDaoImpl implements MSUtilDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * OneDrive item id recorded on the device's latest backup image of the folder "parentPath/name", or null.
	 */
	@Override
	public String getFolderItemId(String folderPath, String deviceUUID) {
		Device device = mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), Device.class);
		// The path is split at its last slash, so "/docs/reports" gives devicePath "/docs" and
		// fileName "reports". A null path or one without a slash returns null before any image
		// query runs.
		int lastSlash = folderPath == null ? -1 : folderPath.lastIndexOf('/');
		if (device == null || lastSlash == -1) {
			return null;
		}
		// Entries whose odItemId is null or empty are excluded, and sorting on
		// lastServerModifiedTime descending makes findOne return the newest match.
		Query query = Query.query(Criteria.where("deviceUUID").is(deviceUUID)
				.and("devicePath").is(folderPath.substring(0, lastSlash))
				.and("fileName").is(folderPath.substring(lastSlash + 1)).and("folder").is(true)
				.and("odItemId").nin(null, ""))
				.with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		BackUpImage folder = mongoTemplate.findOne(query, BackUpImage.class,
				BackUpImageDaoImpl.collectionFor(mongoTemplate, device));
		return folder == null ? null : folder.getOdItemId();
	}
}
