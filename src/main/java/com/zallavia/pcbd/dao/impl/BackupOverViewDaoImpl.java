/*
 * Applies size deltas to one device's DeviceBackupOverView document in a single update. Each
 * non-null argument becomes its own $inc, so the counters change together atomically, and cloudId
 * is not used.
 */
package com.zallavia.pcbd.dao.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.domain.DeviceBackupOverView;

public class BackupOverViewDaoImpl implements BackupOverViewDao {

	private static Logger logger = LoggerFactory.getLogger(BackupOverViewDaoImpl.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Adds the given deltas (null = unchanged) to the device's backup overview.
	 */
	@Override
	public void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, Long sizeToUpdatePG,
			Long sizeToUpdateInCloud, Long latestVersionSize, Long pgCompressedSize) {
		Update update = new Update();
		incIfPresent(update, "storageUtilizedInPG", sizeToUpdatePG);
		incIfPresent(update, "storageUtilizedInCloud", sizeToUpdateInCloud);
		incIfPresent(update, "latestVersionSize", latestVersionSize);
		incIfPresent(update, "pgCompressedSize", pgCompressedSize);
		// Returns early when every delta is null, e.g. (null, null, null, null), so no empty
		// update is sent to MongoDB.
		if (update.getUpdateObject().isEmpty()) {
			return;
		}
		// updateFirst changes at most one document and does not upsert. A device with no overview
		// document is left as it is and matched is 0. Negative deltas subtract, e.g. -512 lowers
		// storageUtilizedInPG by 512.
		long matched = mongoTemplate.updateFirst(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), update,
				DeviceBackupOverView.class).getMatchedCount();
		logger.debug("backup overview of " + deviceUUID + " updated: " + matched);
	}

	private void incIfPresent(Update update, String field, Long delta) {
		if (delta != null) {
			update.inc(field, delta);
		}
	}
}
