/*
 * Stores and reads file revisions as BackUpImage documents through one injected MongoTemplate,
 * picking the collection per device with collectionFor. Lookups filter on deviceUUID, fileName and
 * devicePath and sort newest first, so findOne yields the latest revision and find yields all
 * revisions in that order. Every method accepts cloudId, and some accept cloudName, but none of
 * them uses either value. setMongoTemplate must run before any call.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.mongodb.ReadPreference;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

/**
 * Backup images (file revisions) live in the device's destCollection (the collection UploadController hands to
 * removeBackupFile); the default "backUpImage" collection is used when a device has none. Queries also filter
 * on deviceUUID.
 */
public class BackUpImageDaoImpl implements BackUpImageDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Static and package-visible, and it takes the template as an argument, so other classes in
	 * this package can call it. StringUtils.isEmpty treats both null and "" as empty, so either
	 * one falls back to the collection Spring maps BackUpImage to. device itself must not be null.
	 */
	static String collectionFor(MongoTemplate mongoTemplate, Device device) {
		if (StringUtils.isEmpty(device.getDestCollection())) {
			return mongoTemplate.getCollectionName(BackUpImage.class);
		}
		return device.getDestCollection();
	}

	@Override
	public void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage, Device device) {
		// Deletes by _id alone within the device's collection. No deviceUUID or file name is
		// checked.
		mongoTemplate.remove(Query.query(Criteria.where("_id").is(backUpImage.getId())),
				collectionFor(mongoTemplate, device));
	}

	/**
	 * Latest revision of the file in the given folder; optionally read from a secondary.
	 */
	@Override
	public BackUpImage getBackUpImageForFile(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, boolean readFromSecondary) {
		Query query = latestFirst(fileCriteria(device, fileName, devicePath));
		// findOne applies the query's sort and returns the first match, or null when nothing
		// matches.
		if (!readFromSecondary) {
			return mongoTemplate.findOne(query, BackUpImage.class, collectionFor(mongoTemplate, device));
		}
		// This path bypasses MongoTemplate's query methods to set secondaryPreferred on the driver
		// collection. The filter and sort documents are therefore passed by hand, and a replica
		// may return slightly older data than the primary.
		Document document = mongoTemplate.getCollection(collectionFor(mongoTemplate, device))
				.withReadPreference(ReadPreference.secondaryPreferred()).find(query.getQueryObject())
				.sort(query.getSortObject()).first();
		// first() yields null when nothing matches, and that null is returned without calling the
		// converter. A found Document is mapped back with the template's own converter.
		return document == null ? null : mongoTemplate.getConverter().read(BackUpImage.class, document);
	}

	@Override
	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName,
			Device device) {
		// Passing null as devicePath makes the equality match documents whose devicePath is null
		// or missing, following MongoDB's null-match rule.
		return mongoTemplate.findOne(latestFirst(fileCriteria(device, fileName, null)), BackUpImage.class,
				collectionFor(mongoTemplate, device));
	}

	/**
	 * All revisions of the file, newest first.
	 */
	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath,
			Device device) {
		return mongoTemplate.find(latestFirst(fileCriteria(device, fileName, devicePath)), BackUpImage.class,
				collectionFor(mongoTemplate, device));
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		// Both save methods behave the same way: the document is inserted when its id is null and
		// replaced by id otherwise.
		mongoTemplate.save(backUpImage, collectionFor(mongoTemplate, device));
	}

	@Override
	public void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage, Device device) {
		mongoTemplate.save(backUpImage, collectionFor(mongoTemplate, device));
	}

	/**
	 * All three fields are exact, case-sensitive matches. devicePath must already be in the
	 * server's '/'-separated form, or no revision will match.
	 */
	private Criteria fileCriteria(Device device, String fileName, String devicePath) {
		return Criteria.where("deviceUUID").is(device.getDeviceUUID()).and("fileName").is(fileName)
				.and("devicePath").is(devicePath);
	}

	private Query latestFirst(Criteria criteria) {
		// Descending lastServerModifiedTime puts the newest revision first. Revisions with equal
		// times come back in no fixed order.
		return Query.query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
	}
}
