package com.pg.dao.impl;

import com.pg.dao.UtilDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Users, devices, policies, tokens and keys, each in its entity's default collection. The cloudId / cloudName
 * parameters select nothing: one gateway database serves one cloud.
 */
public class UtilDaoImpl implements UtilDao {

	private static final String USER_NAME = "userName";
	private static final String POLICY_NAME = "policyName";
	private static final String USER_ID = "userId";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	private static Query byUserName(String userName) {
		return Query.query(Criteria.where(USER_NAME).is(userName));
	}

	@Override
	public List<User> getAllUsers(int cloudId) {
		return mongoTemplate.findAll(User.class);
	}

	@Override
	public User getUserForName(int cloudId, String userName) {
		// findOne returns the first match. If user names repeat, which user comes back is not
		// defined here.
		return mongoTemplate.findOne(byUserName(userName), User.class);
	}

	/** by id when a user id is given (token records point at their user by id), otherwise by name */
	@Override
	public User getUserInfo(int cloudId, String userName, String userId) {
		if (StringUtils.isNotEmpty(userId)) {
			// When userId is given, userName is ignored. An id that matches no user returns null
			// and does not retry by name.
			return mongoTemplate.findById(userId, User.class);
		}
		return getUserForName(cloudId, userName);
	}

	@Override
	public void saveUser(int cloudId, User user) {
		// save inserts when the user has no id and otherwise replaces the whole stored document
		// with this object.
		mongoTemplate.save(user);
	}

	@Override
	public void updateAzureProperties(int cloudId, String userName, String driveId) {
		// Sets only odbDriveid on the first matching user. If no user matches, nothing changes and
		// no error is raised.
		mongoTemplate.updateFirst(byUserName(userName), Update.update("odbDriveid", driveId), User.class);
	}

	/** a file reached the user's backup target, so the target is assigned */
	@Override
	public void updateBkpTargetStatus(int cloudId, String userName) {
		// If no user has this name, nothing is updated and no error is raised.
		mongoTemplate.updateFirst(byUserName(userName), Update.update("backupTargetAssigned", true), User.class);
	}

	@Override
	public List<Device> getAllDevicesForUser(int cloudId, String userName) {
		return mongoTemplate.find(byUserName(userName), Device.class);
	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {
		return mongoTemplate.findOne(Query.query(Criteria.where(POLICY_NAME).is(policyName)), BackupPolicy.class);
	}

	@Override
	public OfficeBackupPolicy getODBBackupPolicy(int cloudId, String policyName) {
		return mongoTemplate.findOne(Query.query(Criteria.where(POLICY_NAME).is(policyName)),
				OfficeBackupPolicy.class);
	}

	@Override
	public BluKryptStorageMapping getBluKryptStorageMapping(int cloudId) {
		// Takes the first mapping record found. Returns null when none exists.
		return mongoTemplate.findOne(new Query(), BluKryptStorageMapping.class);
	}

	/**
	 * the service-account tokens: the cloud's token record (in service-account mode its only one; its userId names
	 * the user who set the account up)
	 */
	@Override
	public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId) {
		// An empty query returns the first token record. This is only the service account's if it
		// is the sole record.
		return mongoTemplate.findOne(new Query(), PciAuthorizationTokens.class);
	}

	/** the tokens of the user: the record whose userId is the user's id */
	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName) {
		User user = getUserForName(cloudId, userName);
		if (user == null || user.getId() == null) {
			return null;
		}
		// Token records store userId as the string form of the user's id, so the comparison uses
		// toString().
		return mongoTemplate.findOne(Query.query(Criteria.where(USER_ID).is(user.getId().toString())),
				PciAuthorizationTokens.class);
	}

	@Override
	public DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, ObjectId jobId) {
		// Both the id and deviceUUID must match, so a job id belonging to another device returns
		// null.
		return mongoTemplate.findOne(
				Query.query(Criteria.where("_id").is(jobId).and("deviceUUID").is(deviceUUID)), DeviceBackupJob.class);
	}

	@Override
	public void registerJob(DeviceBackupJob deviceBackupJob, int cloudId) {
		// Inserts when the job has no id and replaces the stored job otherwise.
		mongoTemplate.save(deviceBackupJob);
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.find(Query.query(Criteria.where("actionToDeviceUUID").is(deviceUUID)), EventHub.class);
	}

	/** the newest key created at or before timeStamp; keyType narrows to one kind of key when given */
	@Override
	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String keyType) {
		// lte admits a key created exactly at timeStamp. With keys at 100 and 200, timeStamp 150
		// picks the key at 100, and timeStamp 50 finds none and returns null.
		Criteria criteria = Criteria.where("createdTimestamp").lte(timeStamp);
		if (StringUtils.isNotEmpty(keyType)) {
			criteria.and("type").is(keyType);
		}
		// The descending sort makes findOne return the newest key that qualifies, not the oldest.
		Query query = Query.query(criteria).with(Sort.by(Sort.Direction.DESC, "createdTimestamp"));
		return mongoTemplate.findOne(query, EncryptionKey.class);
	}

	/** the user's most recent backed-up file record */
	@Override
	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName) {
		// With generated ObjectIds, a descending _id puts the latest inserted record first.
		Query query = byUserName(userName).with(Sort.by(Sort.Direction.DESC, "_id"));
		return mongoTemplate.findOne(query, BackupFile.class);
	}

	/** the backup images of one file in the device's collection, newest first */
	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath,
			Device device) {
		// Both fileName and devicePath must match, so files with the same name in other folders
		// are excluded.
		Query query = Query.query(Criteria.where("fileName").is(fileName).and("devicePath").is(devicePath))
				.with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		// Uses the device's own collection when it names one. Otherwise, including when device is
		// null, uses BackUpImage's default collection.
		String collection = device == null || StringUtils.isEmpty(device.getDestCollection())
				? mongoTemplate.getCollectionName(BackUpImage.class) : device.getDestCollection();
		return mongoTemplate.find(query, BackUpImage.class, collection);
	}
}
