/*
 * Checks the maintenance runs of ScheduledJobs against a cloud document that each test rewrites.
 * setCredentials gives the cloud local-storage, S3 or no credentials, and chunk saves a
 * ChunkDetail in CHUNK_DETAIL_0 with refCount 0 or 1. storeLocally or storeInS3 then puts the
 * chunk's file where that storage keeps it, and deleteExternalStorageData must remove only the
 * refCount-0 chunk from both the storage and MongoDB. batchFolder builds temp folders whose batch
 * status decides whether deleteTempData removes them along with their chunkDetail_ collections.
 * saveCloud and restoreCloud keep the original cloud document around each test, while one S3Stub
 * and its bucket serve the whole class.
 */
package com.pg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.impl.ScheduledJobs;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.UnreferencedChunkDetail;

import pgstubs.S3Stub;
import pgstubs.StubsLauncher;

/**
 * The maintenance jobs of ScheduledJobs: unreferenced chunks leave the cloud storage and MongoDB, finished
 * batches leave the temp chunk folder.
 */
public class MaintenanceJobsTest extends GatewayMvcTest {

	/**
	 * The user name doubles as the container name, which the local-storage path and the S3 key
	 * both use.
	 */
	private static final String USER = "jobs-carol";
	private static final String BUCKET = CloudUploadJobTest.BUCKET;
	/**
	 * The collection the chunk details are saved to and read from; every findById names it
	 * explicitly.
	 */
	private static final String CHUNKS = "CHUNK_DETAIL_0";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static S3Stub s3;

	@Autowired
	private ScheduledJobs scheduledJobs;

	private Document savedCloud;
	private File localStorage;

	@BeforeClass
	public static void startS3() throws Exception {
		s3 = S3Stub.start(0);
		s3.blobStore().createContainerInLocation(null, BUCKET);
	}

	@AfterClass
	public static void stopS3() throws Exception {
		s3.close();
	}

	@Before
	public void saveCloud() {
		// The raw first cloud document, put back by restoreCloud because setCredentials replaces
		// it.
		savedCloud = mongoTemplate.getCollection(mongoTemplate.getCollectionName(Cloud.class)).find().first();
		// A folder under the mount point that localStorageCredentials uses as the local-storage
		// endpoint.
		localStorage = new File(StubsLauncher.mountPoint() + "jobs-localstorage");
	}

	@After
	public void restoreCloud() {
		String cloudCollection = mongoTemplate.getCollectionName(Cloud.class);
		mongoTemplate.getCollection(cloudCollection).deleteMany(new Document());
		// Null when no cloud existed before the test; then none is reinserted.
		if (savedCloud != null) {
			mongoTemplate.getCollection(cloudCollection).insertOne(savedCloud);
		}
	}

	@Test(timeout = 120000)
	public void unreferencedChunkLeavesLocalStorageAndMongoWhileReferencedOneStays() throws Exception {
		setCredentials(localStorageCredentials());
		ChunkDetail unreferenced = chunk(USER, 0);
		ChunkDetail referenced = chunk(USER, 1);
		File unreferencedFile = storeLocally(unreferenced);
		File referencedFile = storeLocally(referenced);

		// One run handles both chunks: the refCount-0 chunk is removed and the refCount-1 chunk
		// kept.
		scheduledJobs.deleteExternalStorageData();

		assertFalse(unreferencedFile.exists());
		assertGone(unreferenced);
		assertTrue(referencedFile.isFile());
		assertNotNull(mongoTemplate.findById(referenced.getId(), ChunkDetail.class, CHUNKS));
	}

	@Test(timeout = 120000)
	public void unreferencedChunkLeavesS3AndMongoWhileReferencedOneStays() throws Exception {
		setCredentials(CloudUploadJobTest.s3Credentials(s3.endpoint()));
		ChunkDetail unreferenced = chunk(USER, 0);
		ChunkDetail referenced = chunk(USER, 1);
		String unreferencedKey = storeInS3(unreferenced);
		String referencedKey = storeInS3(referenced);

		scheduledJobs.deleteExternalStorageData();

		assertFalse(s3.blobStore().blobExists(BUCKET, unreferencedKey));
		assertGone(unreferenced);
		assertTrue(s3.blobStore().blobExists(BUCKET, referencedKey));
		assertNotNull(mongoTemplate.findById(referenced.getId(), ChunkDetail.class, CHUNKS));
	}

	/** The S3 key holds the user name (the upload's directory), not the container name derived from it. */
	@Test(timeout = 120000)
	public void unreferencedChunkOfAUserWithDotsAndAtLeavesS3() throws Exception {
		setCredentials(CloudUploadJobTest.s3Credentials(s3.endpoint()));
		String userName = "jobs.dave@example.com";
		ChunkDetail unreferenced = chunk(userName, 0);
		// A container name that differs from the user name.
		unreferenced.setContainerName("jobs-46dave-64example-46com");
		// Saved again, so the stored record carries the changed container name.
		mongoTemplate.save(unreferenced, CHUNKS);
		String key = storeInS3(unreferenced);

		scheduledJobs.deleteExternalStorageData();

		assertFalse(s3.blobStore().blobExists(BUCKET, key));
		assertGone(unreferenced);
	}

	/** A chunk the storage does not delete stays for the next run, and the run ends. */
	@Test(timeout = 60000)
	public void unreferencedChunkTheStorageKeepsStaysAndTheRunEnds() throws Exception {
		// No credentials at all, so no storage can delete the chunk.
		setCredentials();
		ChunkDetail unreferenced = chunk(USER, 0);

		scheduledJobs.deleteExternalStorageData();

		// The chunk record survives; it and its UnreferencedChunkDetail entry are then removed by
		// hand, so later tests do not see them.
		assertNotNull(mongoTemplate.findById(unreferenced.getId(), ChunkDetail.class, CHUNKS));
		mongoTemplate.remove(unreferenced, CHUNKS);
		mongoTemplate.remove(Query.query(Criteria.where("_id").is(unreferenced.getId())), UnreferencedChunkDetail.class);
	}

	@Test
	public void finishedBatchesLeaveTheTempFolderWithTheirCollectionsRunningOneStays() throws Exception {
		// A device folder with a fresh id, so no two tests share one.
		File device = new File(PCHelperConstant.getMntTempChunkPath(), "jobs-tmp-dev-" + new ObjectId());
		File completed = batchFolder(device, "COMPLETED");
		File aborted = batchFolder(device, "ABORTED");
		File running = batchFolder(device, "STARTED");

		scheduledJobs.deleteTempData();

		assertFalse(completed.exists());
		// Removing a finished batch also drops the chunkDetail_ collection named after its folder.
		assertFalse(mongoTemplate.collectionExists(batchCollection(completed)));
		assertFalse(aborted.exists());
		assertFalse(mongoTemplate.collectionExists(batchCollection(aborted)));
		assertTrue(new File(running, "chunk1").isFile());
		assertTrue(mongoTemplate.collectionExists(batchCollection(running)));
	}

	@Test
	public void looseTempFileOlderThanADayIsDeletedNewOneKept() throws Exception {
		File device = new File(PCHelperConstant.getMntTempChunkPath(), "jobs-tmp-dev-" + new ObjectId());
		device.mkdirs();
		File old = write(new File(device, "old.part"));
		// Two days old, past the one-day limit; setLastModified can return false, so its result is
		// asserted.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * DAY));
		File recent = write(new File(device, "recent.part"));
		// Half a day old, so it stays.
		assertTrue(recent.setLastModified(System.currentTimeMillis() - DAY / 2));

		scheduledJobs.deleteTempData();

		assertFalse(old.exists());
		assertTrue(recent.isFile());
	}

	// ----- helpers

	private ChunkDetail chunk(String userName, int refCount) {
		// 1500 random bytes used only for a distinct md5; the data itself is never stored.
		byte[] data = CloudUploadJobTest.randomBytes(1500);
		ChunkDetail chunk = new ChunkDetail();
		chunk.setId(new ObjectId());
		chunk.setMd5(DigestUtils.md5Hex(data));
		chunk.setUserName(userName);
		chunk.setContainerName(userName);
		// md5 plus a fresh id, so two chunks with equal data still get different cloud names.
		chunk.setCloudChunkName(chunk.getMd5() + "." + new ObjectId());
		chunk.setCloudStoragePath("1");
		chunk.setDeviceUUID("jobs-dev-maint");
		chunk.setRefCount(refCount);
		chunk.setSize(2);
		chunk.setGatewayName("PG1");
		chunk.setChunkCreatedTime(System.currentTimeMillis());
		mongoTemplate.save(chunk, CHUNKS);
		return chunk;
	}

	private File storeLocally(ChunkDetail chunk) throws Exception {
		// Path layout is backup/<container>/<storage path>/<chunk name> under the local-storage
		// folder, here backup/<user>/1/<name>.
		File file = new File(localStorage, "backup/" + chunk.getContainerName() + "/" + chunk.getCloudStoragePath()
				+ "/" + chunk.getCloudChunkName());
		file.getParentFile().mkdirs();
		return write(file);
	}

	private String storeInS3(ChunkDetail chunk) {
		// The key is the user name and the chunk name joined by "/", holding a fixed "chunk"
		// payload.
		String key = chunk.getUserName() + "/" + chunk.getCloudChunkName();
		s3.blobStore().putBlob(BUCKET,
				s3.blobStore().blobBuilder(key).payload("chunk".getBytes(StandardCharsets.UTF_8)).build());
		assertTrue(s3.blobStore().blobExists(BUCKET, key));
		return key;
	}

	private void assertGone(ChunkDetail chunk) {
		assertNull(mongoTemplate.findById(chunk.getId(), ChunkDetail.class, CHUNKS));
		// Neither the chunk record nor its UnreferencedChunkDetail entry may remain.
		assertNull(mongoTemplate.findById(chunk.getId(), UnreferencedChunkDetail.class));
	}

	/** A batch folder with one chunk, its batch in the given status and a collection named after it. */
	private File batchFolder(File device, String status) throws Exception {
		ObjectId batchId = new ObjectId();
		// The batch is inserted raw into backupBatch with the given status; the folder and the
		// collection both take its id as their name.
		mongoTemplate.getCollection("backupBatch")
				.insertOne(new Document("_id", batchId).append("status", status).append("jobType", "BACKUP"));
		File folder = new File(device, batchId.toString());
		folder.mkdirs();
		write(new File(folder, "chunk1"));
		mongoTemplate.getCollection(batchCollection(folder)).insertOne(new Document("md5", "x"));
		return folder;
	}

	private static String batchCollection(File batchFolder) {
		return "chunkDetail_" + batchFolder.getName();
	}

	private static File write(File file) throws Exception {
		Files.write(file.toPath(), "temp".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private void setCredentials(CloudCredentials... credentials) {
		Cloud cloud = mongoTemplate.findOne(new Query(), Cloud.class);
		// When no cloud is left, one is built with id 1 and name pgcloud.
		if (cloud == null) {
			cloud = new Cloud();
			cloud.setCloudId(1);
			cloud.setCloudName("pgcloud");
		}
		// Customisable details are emptied, and the credentials go into a new mutable list in the
		// order given.
		cloud.setCloudCustomisableDetails(new ArrayList<>());
		cloud.setCloudCredentials(new ArrayList<>(Arrays.asList(credentials)));
		// Delete, then save, so this is the only cloud document.
		mongoTemplate.getCollection(mongoTemplate.getCollectionName(Cloud.class)).deleteMany(new Document());
		mongoTemplate.save(cloud);
	}

	private CloudCredentials localStorageCredentials() {
		CloudCredentials credentials = new CloudCredentials();
		credentials.setCloudName("localStorage");
		// The local-storage endpoint is a folder path, not a URL.
		credentials.setEndPointUrl(localStorage.getAbsolutePath());
		return credentials;
	}
}
