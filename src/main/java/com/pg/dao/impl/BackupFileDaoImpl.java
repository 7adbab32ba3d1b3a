package com.pg.dao.impl;

import com.pg.dao.BackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Backup images live in the collection the device names (Device.destCollection); the re-backup list holds the
 * backup ids the agent is asked to send again. The cloudId parameter selects nothing.
 */
public class BackupFileDaoImpl implements BackupFileDao {

	/** backup ids waiting for the agent to send their data again */
	private static final String REBACKUP = "reBackupFile";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * A missing device or destCollection falls back to the BackUpImage collection. Read and save
	 * share this rule, so a saved image is found again by id.
	 */
	private String imageCollection(Device device) {
		return device == null || StringUtils.isEmpty(device.getDestCollection())
				? mongoTemplate.getCollectionName(BackUpImage.class) : device.getDestCollection();
	}

	@Override
	public boolean deleteBackupFileForIDFromReBackup(int cloudId, ObjectId backupId) {
		// An id that is not on the list gives false.
		return mongoTemplate.remove(Query.query(Criteria.where("_id").is(backupId)), REBACKUP).getDeletedCount() > 0;
	}

	@Override
	public BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device) {
		// Null when the collection has no image with that id.
		return mongoTemplate.findById(backupId, BackUpImage.class, imageCollection(device));
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		mongoTemplate.save(backUpImage, imageCollection(device));
	}
}
