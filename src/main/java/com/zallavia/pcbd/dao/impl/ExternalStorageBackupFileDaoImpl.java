package com.zallavia.pcbd.dao.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.UnreferencedChunkDetail;

/**
 * Chunk details live in the bucket collections "CHUNK_DETAIL_<n>" (n from the md5, as in
 * DeleteExternalStorageDataServiceImpl) and, when chunkColQueryRequired is set, in the older "CHUNK_DETAIL".
 * A ChunkDetail is saved with its @Version, so concurrent ref-count updates raise
 * OptimisticLockingFailureException.
 */
public class ExternalStorageBackupFileDaoImpl implements ExternalStorageBackupFileDao {

	private static Logger logger = LoggerFactory.getLogger(ExternalStorageBackupFileDaoImpl.class);

	/**
	 * Package-visible name of the unbucketed chunk collection. bucketCollection also falls back to
	 * it.
	 */
	static final String CHUNK_DETAIL = "CHUNK_DETAIL";
	/**
	 * Compared case-insensitively. Any other dedup value, null included, scopes chunk lookups to
	 * one user.
	 */
	private static final String GLOBAL_DEDUP = "GLOBAL";
	/**
	 * Upper bound per page for the unreferenced scans. Callers move to the next page by passing
	 * ids already seen as excludedIds.
	 */
	private static final int PAGE_SIZE = 1000;

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Example: with 16 buckets and a byte hash of -37, -37 % 16 is -5 and abs gives 5, so the
	 * result is "CHUNK_DETAIL_5". abs runs after the modulo, so the result stays below buckets
	 * even for Integer.MIN_VALUE. getBytes uses the platform charset, so non-ASCII input may land
	 * in another bucket on another JVM.
	 */
	static String bucketCollection(String md5) {
		int buckets = PCHelperConstant.getChunkTotalBuckets();
		// With no buckets configured, or no md5, everything lives in the legacy collection.
		if (buckets <= 0 || md5 == null) {
			return CHUNK_DETAIL;
		}
		return CHUNK_DETAIL + "_" + Math.abs(Arrays.hashCode(md5.getBytes()) % buckets);
	}

	/**
	 * The bucket comes first and the legacy collection second. The LinkedHashSet keeps that order
	 * and drops the duplicate when the bucket falls back to CHUNK_DETAIL.
	 */
	private Set<String> chunkCollections(String md5) {
		Set<String> collections = new LinkedHashSet<>();
		collections.add(bucketCollection(md5));
		if (PCHelperConstant.isChunkCollectionQueryRequired()) {
			collections.add(CHUNK_DETAIL);
		}
		return collections;
	}

	/** The collection that holds this chunk: the legacy one if it is there, else its bucket. */
	private String collectionOf(ChunkDetail chunkDetail) {
		// An extra exists query runs only when the flag is set. A chunk without an id always goes
		// to its bucket.
		if (PCHelperConstant.isChunkCollectionQueryRequired() && chunkDetail.getId() != null
				&& mongoTemplate.exists(byId(chunkDetail.getId()), CHUNK_DETAIL)) {
			return CHUNK_DETAIL;
		}
		return bucketCollection(chunkDetail.getMd5());
	}

	private Query byId(ObjectId id) {
		return Query.query(Criteria.where("_id").is(id));
	}

	/** md5, plus the user when dedup is not GLOBAL (exact or case-insensitive user name). */
	private Criteria md5Criteria(String md5, String dedup, String userName, boolean ignoreCase) {
		Criteria criteria = Criteria.where("md5").is(md5);
		if (!GLOBAL_DEDUP.equalsIgnoreCase(dedup)) {
			if (ignoreCase && userName != null) {
				// Pattern.quote makes characters such as '.' or '+' in the name literal. The
				// anchors force a whole-name match, so "bob" matches "BOB" but not "bobby".
				criteria.and("userName").regex("^" + Pattern.quote(userName) + "$", "i");
			} else {
				// A null userName matches documents whose userName is null or missing.
				criteria.and("userName").is(userName);
			}
		}
		return criteria;
	}

	/** No backup references it, it is not waiting for a client-dedup upload, and it is not a pre-entry. */
	private Criteria unreferenced() {
		// not().gt(0) also matches documents where the count is missing or null, which lte(0)
		// would not.
		return Criteria.where("refCount").not().gt(0).and("clientDedupRefCount").not().gt(0).and("preEntry")
				.ne(true);
	}

	private Criteria referenced() {
		// A pre-entry with both counts at 0 is not referenced here.
		return new Criteria().orOperator(Criteria.where("refCount").gt(0), Criteria.where("clientDedupRefCount").gt(0));
	}

	/**
	 * Returns the bucket hit before a legacy one. The same criteria object is reused for every
	 * collection.
	 */
	private ChunkDetail findFirst(String md5, Criteria criteria) {
		for (String collection : chunkCollections(md5)) {
			ChunkDetail chunkDetail = mongoTemplate.findOne(Query.query(criteria), ChunkDetail.class, collection);
			if (chunkDetail != null) {
				return chunkDetail;
			}
		}
		return null;
	}

	private void bumpVersion(ChunkDetail chunkDetail) {
		// Mirrors a server-side inc("version", 1) on the in-memory object, so a later versioned
		// save matches the stored version. null counts as 0, as the inc does on a missing field.
		chunkDetail.setVersion(chunkDetail.getVersion() == null ? 1L : chunkDetail.getVersion() + 1);
	}

	/**
	 * Adds the _id exclusion to the given criteria in place, so callers must pass a fresh one. A
	 * limit of 0 or less means no limit.
	 */
	private Query page(Criteria criteria, List<ObjectId> excludedIds, int limit) {
		if (!CollectionUtils.isEmpty(excludedIds)) {
			criteria.and("_id").nin(excludedIds);
		}
		Query query = Query.query(criteria);
		return limit > 0 ? query.limit(limit) : query;
	}

	@Override
	public void deleteBackupFile(int cloudId, String cloudName, String userName, String backupFileId) {
		mongoTemplate.remove(Query.query(Criteria.where("id").is(backupFileId)), BackupFile.class);
	}

	@Override
	public void deleteChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		// A chunk that was never stored has no id, so there is nothing to remove.
		if (chunkDetail.getId() == null) {
			return;
		}
		// Removes the chunk from every collection it could be in, since it may sit in the bucket
		// or in the legacy collection.
		for (String collection : chunkCollections(chunkDetail.getMd5())) {
			mongoTemplate.remove(byId(chunkDetail.getId()), collection);
		}
	}

	@Override
	public void deleteUnReferencedChunksByIdInChunkDetail(int cloudId, ObjectId chunkId, String collectionName) {
		mongoTemplate.remove(byId(chunkId), collectionName);
	}

	@Override
	public void deleteUnrefrancedChunkById(int cloudId, ObjectId chunkId) {
		mongoTemplate.remove(byId(chunkId), UnreferencedChunkDetail.class);
	}

	@Override
	public List<BlocklistedFolders> getAllBlacklistFolders(int cloudId) {
		return mongoTemplate.findAll(BlocklistedFolders.class);
	}

	/** A backup file that dedups onto the given one (its dedupBackupId), or null. */
	@Override
	public BackupFile getBackupFileForDedupBackupId(int cloudId, String cloudName, String userName, String backupId) {
		return mongoTemplate.findOne(Query.query(Criteria.where("dedupBackupId").is(backupId)), BackupFile.class);
	}

	@Override
	public ChunkDetail getChunkDetailById(int cloudId, ObjectId chunkId, String collectionName) {
		// Returns null when the id is not in that collection.
		return mongoTemplate.findById(chunkId, ChunkDetail.class, collectionName);
	}

	/** A still referenced chunk with this md5 (used to re-read a chunk before retrying a ref-count update). */
	@Override
	public ChunkDetail getChunkDetailForMd5(int cloudId, String md5, String dedup, String userName,
			boolean externalStorage, boolean ignoreCase) {
		return findFirst(md5, md5Criteria(md5, dedup, userName, ignoreCase).andOperator(referenced()));
	}

	/** A chunk a client-dedup upload may point at: referenced or pre-entry, and not being deleted. */
	@Override
	public ChunkDetail getChunkDetailForMd5ForClientDedup(int cloudId, String md5, String dedup, String userName,
			boolean externalStorage, boolean ignoreCase, String batchId) {
		// Unlike getChunkDetailForMd5, a pre-entry with both counts at 0 qualifies here.
		Criteria usable = new Criteria().orOperator(Criteria.where("refCount").gt(0),
				Criteria.where("clientDedupRefCount").gt(0), Criteria.where("preEntry").is(true));
		return findFirst(md5, md5Criteria(md5, dedup, userName, ignoreCase).and("deleteProcessStarted").ne(true)
				.andOperator(usable));
	}

	/** Every chunk with this md5 (the caller picks a referenced one and detects chunks being deleted). */
	@Override
	public List<ChunkDetail> getChunkDetailForMd5ToUpload(int cloudId, String md5, String dedup, String userName,
			boolean externalStorage, boolean ignoreCase) {
		// Bucket results come before legacy ones. An empty list means no chunk with this md5 in
		// the dedup scope.
		List<ChunkDetail> chunkDetails = new ArrayList<>();
		for (String collection : chunkCollections(md5)) {
			chunkDetails.addAll(mongoTemplate.find(Query.query(md5Criteria(md5, dedup, userName, ignoreCase)),
					ChunkDetail.class, collection));
		}
		return chunkDetails;
	}

	/** A chunk with this md5 whose deletion has not started. */
	@Override
	public ChunkDetail getChunkForUpdateRefCount(int cloudId, String md5, String dedup, String userName,
			boolean externalStorage, boolean ignoreCase) {
		// There is no ref-count condition: a chunk with zero counts still matches while its
		// deletion has not started.
		return findFirst(md5, md5Criteria(md5, dedup, userName, ignoreCase).and("deleteProcessStarted").ne(true));
	}

	/** Unreferenced chunks of one collection owned by the gateway (null: by no gateway yet). */
	@Override
	public List<ChunkDetail> getChunksToDelete(int cloudId, Object gatewayName, int limit, String collectionName,
			List<ObjectId> excludedIds) {
		// is(null) also matches documents that have no gatewayName field.
		Criteria criteria = unreferenced().and("gatewayName").is(gatewayName);
		return mongoTemplate.find(page(criteria, excludedIds, limit), ChunkDetail.class, collectionName);
	}

	@Override
	public List<ChunkDetail> getUnReferencedChunks(int cloudId, String collectionName, List<ObjectId> excludedIds) {
		// Returns at most PAGE_SIZE chunks. Repeating the call with the returned ids added to
		// excludedIds walks the collection.
		return mongoTemplate.find(page(unreferenced(), excludedIds, PAGE_SIZE), ChunkDetail.class, collectionName);
	}

	@Override
	public List<UnreferencedChunkDetail> getUnReferencedChunksFromNewColl(int cloudId, List<ObjectId> excludedIds) {
		// Every document is a candidate. The exclusion list is the only filter.
		return mongoTemplate.find(page(new Criteria(), excludedIds, PAGE_SIZE), UnreferencedChunkDetail.class);
	}

	@Override
	public void saveBlockListedFolders(int cloudId, BlocklistedFolders blocklistedFolders) {
		mongoTemplate.save(blocklistedFolders);
	}

	@Override
	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		// Upserts into the collection that already holds the chunk, so a legacy chunk is not
		// copied into its bucket. A stale version raises OptimisticLockingFailureException.
		mongoTemplate.save(chunkDetail, collectionOf(chunkDetail));
	}

	/**
	 * Moves a chunk detail from a per-file client-dedup table: an existing chunk gets the table's
	 * clientDedupRefCount added, a new (pre-entry) chunk is inserted.
	 */
	@Override
	public void saveChunkDetailForClientDedup(int cloudId, ChunkDetail chunkDetail) {
		String collection = collectionOf(chunkDetail);
		if (chunkDetail.getId() != null) {
			// The server adds to the stored count, so concurrent callers do not overwrite each
			// other. This update is not checked against the version.
			Update update = new Update().inc("clientDedupRefCount", chunkDetail.getClientDedupRefCount())
					.inc("version", 1);
			// When the id is not found in that collection, the code falls through to insert.
			if (mongoTemplate.updateFirst(byId(chunkDetail.getId()), update, collection).getMatchedCount() > 0) {
				return;
			}
		}
		logger.debug("new client dedup chunk " + chunkDetail.getMd5() + " saved in " + collection);
		// Reached for a chunk without an id, or one whose id is missing from its collection.
		mongoTemplate.insert(chunkDetail, collection);
	}

	@Override
	public void saveDereferancedChunkDetail(int cloudId, UnreferencedChunkDetail unreferencedChunkDetail) {
		mongoTemplate.save(unreferencedChunkDetail);
	}

	@Override
	public void updateChunkAsDeleteStarted(int cloudId, ChunkDetail chunkDetail, boolean deleteProcessStarted) {
		// The set and the version increment happen in one server update, without checking the
		// stored version.
		Update update = new Update().set("deleteProcessStarted", deleteProcessStarted).inc("version", 1);
		if (mongoTemplate.updateFirst(byId(chunkDetail.getId()), update, collectionOf(chunkDetail))
				.getMatchedCount() > 0) {
			// The in-memory object changes only when the document was found, which keeps it in
			// step for a later versioned save.
			chunkDetail.setDeleteProcessStarted(deleteProcessStarted);
			bumpVersion(chunkDetail);
		}
	}

	/** Claims a chunk that no gateway owns yet for this gateway; false if another one got it first. */
	@Override
	public boolean updateChunkWithGatewayName(int cloudId, ChunkDetail chunkDetail, String gatewayName,
			String collectionName) {
		// Requiring a null gatewayName makes the claim atomic: of two gateways racing, only one
		// update matches.
		Query unclaimed = Query.query(Criteria.where("_id").is(chunkDetail.getId()).and("gatewayName").is(null));
		Update update = new Update().set("gatewayName", gatewayName).inc("version", 1);
		boolean claimed = mongoTemplate.updateFirst(unclaimed, update, collectionName).getModifiedCount() > 0;
		if (claimed) {
			chunkDetail.setGatewayName(gatewayName);
			bumpVersion(chunkDetail);
		}
		return claimed;
	}
}
