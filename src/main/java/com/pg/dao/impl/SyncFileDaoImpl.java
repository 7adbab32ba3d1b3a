package com.pg.dao.impl;

import com.pg.dao.SyncFileDao;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.MiniCloud;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/** The cloudId / cloudName parameters select nothing: one gateway database serves one cloud. */
public class SyncFileDaoImpl implements SyncFileDao {

	/** uploaded sync files (the backup counterpart is the BackupFile default collection) */
	private static final String SYNC_FILE = "syncFile";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<MiniCloud> getAllMiniClouds(int cloudId) {
		// Returns every MiniCloud record, whatever cloudId is passed.
		return mongoTemplate.findAll(MiniCloud.class);
	}

	/** the user's most recent sync file record */
	@Override
	public BackupFile getLastSyncFile(int cloudId, String cloudName, String userName) {
		// Generated ObjectIds begin with their creation time, so a descending _id puts the latest
		// insert first.
		Query query = Query.query(Criteria.where("userName").is(userName)).with(Sort.by(Sort.Direction.DESC, "_id"));
		// Reads from the syncFile collection, not BackupFile's default collection, so sync and
		// backup records never mix.
		return mongoTemplate.findOne(query, BackupFile.class, SYNC_FILE);
	}
}
