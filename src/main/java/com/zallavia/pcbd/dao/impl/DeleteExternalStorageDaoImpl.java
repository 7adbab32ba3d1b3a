/*
 * Records chunk files queued for deletion as DeletedBackUpImage documents through an injected
 * MongoTemplate.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.data.mongodb.core.MongoTemplate;

import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.domain.DeletedBackUpImage;

public class DeleteExternalStorageDaoImpl implements DeleteExternalStorageDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Queues a deleted backup file's chunk in the trash collection (deletedBackUpImage).
	 */
	@Override
	public void insertBackupFileForDeletion(int cloudId, String chunkFileName, String userName, String md5) {
		// Only the chunk file name, owning user and md5 from the arguments go into the record, and
		// insert writes it as a new document rather than updating an existing one.
		DeletedBackUpImage deleted = new DeletedBackUpImage();
		deleted.setFileName(chunkFileName);
		deleted.setUserName(userName);
		deleted.setMd5(md5);
		mongoTemplate.insert(deleted);
	}
}
