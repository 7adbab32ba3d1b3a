/*
 * Integration tests of the scheduled cloud push and clean-up. Each test backs a file up through a
 * MockMvc POST to /upload/files/all, runs ScheduledJobs methods directly, then checks the fileInfo
 * queue, the CHUNK_DETAIL_0 chunk records, the device's backup images and the stored bytes. One
 * S3Stub server serves every test of the class; setUp rebuilds the backup policy, creates the user
 * if it is missing and saves a fresh device each time. setCredentials replaces the whole cloud
 * collection with one Cloud holding the given credentials, and restoreCloud puts back only the
 * first cloud document found before the test.
 */
package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.MediaType;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.LocalDriveUtil;
import com.pg.service.impl.ScheduledJobs;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import pgstubs.FtpStub;
import pgstubs.S3Stub;
import pgstubs.StubsLauncher;

/**
 * The cloud push (ScheduledJobs.uploadQueuedFilesToCloud): a file backed up through /upload/files/all goes, in one
 * run of the job, to the cloud's local storage, the S3 stand-in and, with sync FTP on, the FTP stand-in.
 */
public class CloudUploadJobTest extends GatewayMvcTest {

	/**
	 * setUp creates this user only when none of that name exists, so a user left by an earlier
	 * test is reused with whatever storage path it holds.
	 */
	static final String USER = "jobs-alice";
	static final String POLICY = "jobs-policy";
	/**
	 * The S3 credentials' container; objects are keyed as USER + "/" + cloud chunk name, e.g.
	 * jobs-alice/<chunk name>.
	 */
	static final String BUCKET = "pgbackup";
	/**
	 * Collection names passed to findById: a queued file must leave QUEUE after a successful push,
	 * and the failure test expects it never to appear in FAILED_QUEUE.
	 */
	static final String QUEUE = "fileInfo";
	static final String FAILED_QUEUE = "failedFileInfo";
	/**
	 * Set as every test device's destCollection; backup images are read from it by the id of their
	 * queue entry.
	 */
	static final String IMAGES = "backUpImage_jobs";

	/**
	 * Static so one S3Stub, started with argument 0 before the first test and closed after the
	 * last, serves every test; its endpoint feeds s3Credentials.
	 */
	private static S3Stub s3;

	@Autowired
	private ScheduledJobs scheduledJobs;

	/**
	 * The first cloud document found in setUp before setCredentials wipes the collection; when the
	 * collection was empty it is null and restoreCloud leaves the collection empty.
	 */
	private Document savedCloud;
	/**
	 * The Cloud last saved by setCredentials; upload and getNextFolderPath take its cloudName.
	 */
	private Cloud cloud;
	/**
	 * A fresh value per test, "jobs-dev-" plus a new ObjectId, so queue lookups by device and file
	 * name only see this test's uploads.
	 */
	private String deviceUUID;
	/**
	 * Its absolute path is the localStorage endpoint; stored chunks land under
	 * backup/USER/<storage path>/<chunk name> inside it.
	 */
	private File localStorage;

	@BeforeClass
	public static void startS3() throws Exception {
		s3 = S3Stub.start(0);
	}

	@AfterClass
	public static void stopS3() throws Exception {
		s3.close();
	}

	@Before
	public void setUp() {
		String cloudCollection = mongoTemplate.getCollectionName(Cloud.class);
		// Captured before setCredentials below deletes every cloud document.
		savedCloud = mongoTemplate.getCollection(cloudCollection).find().first();
		localStorage = new File(StubsLauncher.mountPoint() + "jobs-localstorage");
		// Each test starts with two stores, local storage and S3; a test that needs other stores
		// calls setCredentials again.
		setCredentials(localStorageCredentials(), s3Credentials(s3.endpoint()));

		BackupPolicy policy = new BackupPolicy();
		policy.setPolicyName(POLICY);
		policy.setMaxVersions(5);
		policy.setFileChunkableSize(4);
		policy.setPftSize(4);
		policy.setDedup("USER");
		// Removing any policy of this name before saving resets a lowered maxVersions, such as the
		// 2 set by the version test, back to 5.
		mongoTemplate.remove(Query.query(Criteria.where("policyName").is(POLICY)), BackupPolicy.class);
		mongoTemplate.save(policy);
		if (mongoTemplate.findOne(Query.query(Criteria.where("userName").is(USER)), User.class) == null) {
			User user = new User();
			user.setUserName(USER);
			user.setPolicyName(POLICY);
			user.setUserStorageLimit(1000);
			mongoTemplate.save(user);
		}
		deviceUUID = "jobs-dev-" + new ObjectId();
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setDeviceName("jobs-laptop");
		device.setUserName(USER);
		device.setOsType("Windows");
		// Backup images of this device go to IMAGES, where the assertions look them up.
		device.setDestCollection(IMAGES);
		mongoTemplate.save(device);
	}

	@After
	public void restoreCloud() {
		String cloudCollection = mongoTemplate.getCollectionName(Cloud.class);
		mongoTemplate.getCollection(cloudCollection).deleteMany(new Document());
		if (savedCloud != null) {
			mongoTemplate.getCollection(cloudCollection).insertOne(savedCloud);
		}
	}

	@Test
	public void uploadedFileReachesLocalStorageAndS3InOneRun() throws Exception {
		// Random content gives an md5 unique to this run, so chunkDetail finds this test's chunk
		// rather than one left in CHUNK_DETAIL_0 by earlier runs.
		byte[] data = randomBytes(600);
		FileInfo queued = upload("report.docx", data);

		// Called directly rather than on a schedule, so the push runs once and finishes before the
		// assertions.
		scheduledJobs.uploadQueuedFilesToCloud();

		assertNull("queue entry gone", mongoTemplate.findById(queued.getId(), FileInfo.class, QUEUE));
		ChunkDetail chunk = uploadedChunk(DigestUtils.md5Hex(data));
		// A refCount of 1 means only this file's image points at the chunk; the dedup test shows a
		// second file with the same content raising it to 2.
		assertEquals(1, chunk.getRefCount());
		assertNotNull(chunk.getCloudChunkName());
		File local = stored(chunk);
		assertTrue("in local storage: " + local, local.isFile());
		// The same chunk is also in the bucket under USER/<chunk name>, and its content length
		// there must equal the local file's length.
		assertTrue("in the bucket", s3.blobStore().blobExists(BUCKET, USER + "/" + chunk.getCloudChunkName()));
		assertEquals(local.length(), s3.blobStore().blobMetadata(BUCKET, USER + "/" + chunk.getCloudChunkName())
				.getContentMetadata().getContentLength().longValue());

		// The image shares its id with the queue entry; after the push it must be marked CLOUD,
		// not busy, and its single chunk entry must carry the chunk record's storage path.
		BackUpImage image = mongoTemplate.findById(new ObjectId(queued.getId()), BackUpImage.class, IMAGES);
		assertEquals("CLOUD", image.getStoragePlace());
		assertFalse(image.isBusy());
		assertEquals(1, image.getChunkFiles().size());
		assertEquals(chunk.getCloudStoragePath(), image.getChunkFiles().get(0).getCloudStoragePath());
	}

	@Test
	public void withSyncFtpOnTheFtpHomeHoldsTheChunkToo() throws Exception {
		// The four sync FTP settings are saved first so the finally block restores them even when
		// an assertion fails; they are changed through static calls, so without this the change
		// would outlive the test.
		String savedHost = PCHelperConstant.getSyncFtpHostProperty();
		String savedUser = PCHelperConstant.getSyncFtpUserProperty();
		String savedPwd = PCHelperConstant.getSyncFtpPwdProperty();
		boolean savedEnabled = PCHelperConstant.getPropertyFileValueSyncFtpEnabled();
		String syncUploadPath = PCHelperConstant.getPropertyFileValueSyncUploadPath();
		// Try-with-resources closes the FTP server before the finally block restores the settings.
		try (FtpStub ftp = FtpStub.start(new File("target/test-ftp-home"), syncUploadPath)) {
			PCHelperConstant.setSyncFtpHostProperty("127.0.0.1");
			PCHelperConstant.setSyncFtpUserProperty(FtpStub.USER);
			PCHelperConstant.setSyncFtpPwdProperty(FtpStub.PASSWORD);
			PCHelperConstant.setPropertyFileValueSyncFtpEnabled("true");
			byte[] data = randomBytes(3000);
			FileInfo queued = upload("notes.txt", data);

			scheduledJobs.uploadQueuedFilesToCloud();

			assertNull(mongoTemplate.findById(queued.getId(), FileInfo.class, QUEUE));
			ChunkDetail chunk = uploadedChunk(DigestUtils.md5Hex(data));
			// With sync FTP enabled, the chunk must also be at <sync upload path>/<chunk name> on
			// the FTP server, besides S3.
			File onFtp = ftp.file(syncUploadPath + "/" + chunk.getCloudChunkName());
			assertTrue("on the FTP server: " + onFtp, onFtp.isFile());
			assertTrue(s3.blobStore().blobExists(BUCKET, USER + "/" + chunk.getCloudChunkName()));

			// a refused FTP login fails the push (S3 the other store): the file stays queued
			setCredentials(s3Credentials(s3.endpoint()));
			PCHelperConstant.setSyncFtpPwdProperty("not-" + FtpStub.PASSWORD);
			FileInfo refused = upload("todo.txt", randomBytes(1000));
			scheduledJobs.uploadQueuedFilesToCloud();
			assertNotNull("still queued", mongoTemplate.findById(refused.getId(), FileInfo.class, QUEUE));
		} finally {
			PCHelperConstant.setSyncFtpHostProperty(savedHost);
			PCHelperConstant.setSyncFtpUserProperty(savedUser);
			PCHelperConstant.setSyncFtpPwdProperty(savedPwd);
			// String.valueOf turns the saved boolean back into the "true" or "false" text the
			// setter takes.
			PCHelperConstant.setPropertyFileValueSyncFtpEnabled(String.valueOf(savedEnabled));
		}
	}

	/**
	 * Past the policy's two versions the oldest version is dropped. Its chunk that an earlier file still uses
	 * (recorded before the version) keeps that file's reference; its own chunk (recorded by the push, after the
	 * version) is left unreferenced, also when the same content, backed up again before the clean-up, got a new
	 * record beside the old one; the clean-up job removes those from MongoDB and the chunk from the storage.
	 */
	@Test
	public void droppedVersionsReleaseTheirChunksForTheCleanUp() throws Exception {
		// Only two versions of a file are kept from here on.
		mongoTemplate.updateFirst(Query.query(Criteria.where("policyName").is(POLICY)),
				Update.update("maxVersions", 2), BackupPolicy.class);
		byte[] shared = randomBytes(700);
		byte[] own = randomBytes(800);
		// copy.txt is pushed first, so its record of the shared content exists before any version
		// of budget.txt uses that content.
		upload("copy.txt", shared);
		scheduledJobs.uploadQueuedFilesToCloud();
		// budget.txt gets seven versions of 700, 800, 900, 1000, 800, 1100 and 1200 bytes, each
		// pushed before the next upload; with two kept, only the 1100- and 1200-byte versions
		// remain, so both versions holding own are dropped.
		for (byte[] data : Arrays.asList(shared, own, randomBytes(900), randomBytes(1000), own, randomBytes(1100),
				randomBytes(1200))) {
			upload("budget.txt", data);
			scheduledJobs.uploadQueuedFilesToCloud();
		}
		// A refCount of 1: budget.txt's shared version was dropped and only copy.txt still points
		// at the chunk.
		ChunkDetail sharedChunk = uploadedChunk(DigestUtils.md5Hex(shared));
		assertEquals(1, sharedChunk.getRefCount());
		Query ownChunks = Query.query(Criteria.where("md5").is(DigestUtils.md5Hex(own)));
		// Sorted by chunkCreatedTime so index 0 is the older of the two own records; its stored
		// file is checked before and after the clean-up.
		List<ChunkDetail> released = mongoTemplate.find(ownChunks.with(Sort.by("chunkCreatedTime")),
				ChunkDetail.class, "CHUNK_DETAIL_0");
		assertEquals(2, released.size());
		assertEquals(0, released.get(0).getRefCount());
		assertEquals(0, released.get(1).getRefCount());
		File ownFile = stored(released.get(0));
		assertTrue(ownFile.isFile());

		// The clean-up job, run directly after all the pushes.
		scheduledJobs.deleteExternalStorageData();

		assertFalse(ownFile.exists());
		// exists runs the same md5 query, so it shows both own records are gone, not only the
		// first.
		assertFalse(mongoTemplate.exists(ownChunks, "CHUNK_DETAIL_0"));
		// The shared chunk's file stays, since copy.txt still references it.
		assertTrue(stored(sharedChunk).isFile());
	}

	/** A local-storage folder holding the maximum of files is left for the next, whatever count the caller had. */
	@Test
	public void fullLocalStorageFolderMovesOnToTheNextFolder() throws Exception {
		File backup = new File(localStorage, "backup");
		File full = new File(backup, USER + "/1");
		full.mkdirs();
		// The loop starts at the number of files already there, so folder 1 ends with exactly
		// MAX_FILE_COUNT entries whatever earlier runs left in it.
		for (int i = full.list().length; i < LocalDriveUtil.MAX_FILE_COUNT; i++) {
			new File(full, "chunk" + i).createNewFile();
		}
		Query user = Query.query(Criteria.where("userName").is(USER));
		// Points the user at folder 1, the full one.
		mongoTemplate.updateFirst(user, Update.update("cloudBkpStoragePath", "1"), User.class);
		try {
			// The caller passes a count of 1, yet the result is folder "2", and the user's
			// cloudBkpStoragePath in MongoDB must change to "2" as well.
			assertEquals("2", LocalDriveUtil.getInstance().getNextFolderPath(USER, false, cloud.getCloudName(),
					backup.getPath(), full.getPath(), 1));
			assertEquals("2", mongoTemplate.findOne(user, User.class).getCloudBkpStoragePath());
		} finally {
			// Only the filled folder is removed; the user's stored path stays "2" after this test.
			FileUtils.deleteDirectory(full);
		}
	}

	/** Nothing moves a failed file to the failed queue: it stays in the upload queue for the next run. */
	@Test
	public void unreachableS3LeavesTheFileQueued() throws Exception {
		// freePort returns a port with no listener, so every S3 request of this push cannot
		// connect.
		setCredentials(s3Credentials("http://127.0.0.1:" + freePort()));
		byte[] data = randomBytes(2000);
		FileInfo queued = upload("photo.jpg", data);

		scheduledJobs.uploadQueuedFilesToCloud();

		assertNotNull("still queued", mongoTemplate.findById(queued.getId(), FileInfo.class, QUEUE));
		assertNull(mongoTemplate.findById(queued.getId(), FileInfo.class, FAILED_QUEUE));
		// When S3 cannot be reached, the push records no chunk for this content.
		assertNull("no chunk uploaded", chunkDetail(DigestUtils.md5Hex(data)));
		BackUpImage image = mongoTemplate.findById(new ObjectId(queued.getId()), BackUpImage.class, IMAGES);
		// The image is released from busy yet not marked CLOUD.
		assertFalse(image.isBusy());
		assertFalse("CLOUD".equals(image.getStoragePlace()));
	}

	/** A single-chunk file over 8 MB is pushed in 8 MB pieces; the last, short piece holds only its own bytes. */
	@Test
	public void largeSingleChunkFileEndsWithAPieceOfItsOwnLength() throws Exception {
		// 8 MB plus 1000 bytes: the push must give an 8,388,608-byte piece and a 1000-byte piece,
		// each with its own record found by the md5 of exactly those bytes.
		byte[] data = randomBytes(8 * 1024 * 1024 + 1000);
		FileInfo queued = upload("video.mp4", data);

		scheduledJobs.uploadQueuedFilesToCloud();

		assertNull(mongoTemplate.findById(queued.getId(), FileInfo.class, QUEUE));
		uploadedChunk(DigestUtils.md5Hex(Arrays.copyOf(data, 8 * 1024 * 1024)));
		uploadedChunk(DigestUtils.md5Hex(Arrays.copyOfRange(data, 8 * 1024 * 1024, data.length)));
	}

	/** A file whose content is already in the cloud points at the stored chunk: same storage path. */
	@Test
	public void deduplicatedFileKeepsTheStoragePathOfTheStoredChunk() throws Exception {
		// The same bytes are uploaded under two names, each pushed in its own run, so the second
		// push finds the content already stored.
		byte[] data = randomBytes(1300);
		upload("first.txt", data);
		scheduledJobs.uploadQueuedFilesToCloud();
		FileInfo second = upload("second.txt", data);
		scheduledJobs.uploadQueuedFilesToCloud();

		ChunkDetail chunk = uploadedChunk(DigestUtils.md5Hex(data));
		// One chunk record with refCount 2 serves both files.
		assertEquals(2, chunk.getRefCount());
		BackUpImage image = mongoTemplate.findById(new ObjectId(second.getId()), BackUpImage.class, IMAGES);
		assertNotNull(chunk.getCloudStoragePath());
		assertEquals(chunk.getCloudStoragePath(), image.getChunkFiles().get(0).getCloudStoragePath());
	}

	/** A queued file whose backup image and user are both gone has nothing to push and leaves the queue. */
	@Test
	public void fileOfARemovedUserWithoutItsImageLeavesTheQueue() throws Exception {
		FileInfo queued = upload("gone.txt", randomBytes(500));
		// The image is removed by the queue entry's id, which it shares.
		mongoTemplate.remove(Query.query(Criteria.where("_id").is(new ObjectId(queued.getId()))), IMAGES);
		Query user = Query.query(Criteria.where("userName").is(USER));
		User saved = mongoTemplate.findOne(user, User.class);
		// The finally block re-saves the removed user so later tests find it even if the push
		// throws.
		mongoTemplate.remove(user, User.class);
		try {
			scheduledJobs.uploadQueuedFilesToCloud();
		} finally {
			mongoTemplate.save(saved);
		}

		// Even with no image and no user, the entry must leave the queue after the run.
		assertNull(mongoTemplate.findById(queued.getId(), FileInfo.class, QUEUE));
	}

	// ----- helpers

	/** Backs the file up through /upload/files/all as one normal-file part and returns its queue entry. */
	private FileInfo upload(String fileName, byte[] data) throws Exception {
		String batchId = new ObjectId().toString();
		// Each upload gets its own STARTED BACKUP batch record for this device, inserted straight
		// into backupBatch; its id goes in the backupBatchId header.
		mongoTemplate.getCollection("backupBatch").insertOne(new Document("_id", new ObjectId(batchId))
				.append("status", "STARTED").append("deviceUUID", deviceUUID).append("jobType", "BACKUP"));
		// A LinkedHashMap keeps the headers in the order they are put here.
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("deviceUUID", deviceUUID);
		headers.put("backupBatchId", batchId);
		headers.put("userName", USER);
		headers.put("cloudName", cloud.getCloudName());
		headers.put("gatewayName", "PG1");
		headers.put("osType", "Windows");
		headers.put("file-name", fileName);
		headers.put("file-path", "C:/Users/alice/Documents/" + fileName);
		headers.put("file-size", String.valueOf(data.length));
		headers.put("fileMD5", DigestUtils.md5Hex(data));
		headers.put("modified", String.valueOf(System.currentTimeMillis()));
		headers.put("accessTime", String.valueOf(System.currentTimeMillis()));
		headers.put("is-exists", "true");
		headers.put("is-folder", "false");
		headers.put("is-base-folder", "false");
		// Marks a normal whole file, not a chunk, folder, base folder or full backup, and
		// uncompressed.
		headers.put("isNormalFile", "true");
		headers.put("isAChunkFile", "false");
		headers.put("isFullBackup", "false");
		headers.put("isCompressed", "false");
		headers.put("restartId", "1");

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The request body is built from the single part written into stream.
		part(stream, headers, data);
		int status = mockMvc.perform(post("/upload/files/all").contentType(MediaType.APPLICATION_OCTET_STREAM)
				.content(end(stream))).andReturn().getResponse().getStatus();
		// Requiring HTTP 200 and a queue entry for this device and file name makes a failed upload
		// fail the test here rather than in a later assertion.
		assertEquals(200, status);
		FileInfo queued = mongoTemplate.findOne(
				Query.query(Criteria.where("deviceUUID").is(deviceUUID).and("fileName").is(fileName)), FileInfo.class,
				QUEUE);
		assertNotNull("queued after the upload", queued);
		return queued;
	}

	private ChunkDetail chunkDetail(String md5) {
		// Only CHUNK_DETAIL_0 is searched; returns null when no record has this md5, and a single
		// record when several share it.
		return mongoTemplate.findOne(Query.query(Criteria.where("md5").is(md5)), ChunkDetail.class, "CHUNK_DETAIL_0");
	}

	private ChunkDetail uploadedChunk(String md5) {
		ChunkDetail chunk = chunkDetail(md5);
		assertNotNull("chunk detail of " + md5, chunk);
		return chunk;
	}

	/**
	 * For storage path "1" and chunk name c this gives <localStorage>/backup/jobs-alice/1/c.
	 */
	private File stored(ChunkDetail chunk) {
		return new File(localStorage, "backup/" + USER + "/" + chunk.getCloudStoragePath() + "/"
				+ chunk.getCloudChunkName());
	}

	/**
	 * Reuses the first cloud document found, or a new Cloud with id 1 named pgcloud, gives it
	 * exactly the given credentials, then deletes every cloud document and saves it back as the
	 * only one.
	 */
	private void setCredentials(CloudCredentials... credentials) {
		String cloudCollection = mongoTemplate.getCollectionName(Cloud.class);
		Cloud base = mongoTemplate.findOne(new Query(), Cloud.class);
		if (base == null) {
			base = new Cloud();
			base.setCloudId(1);
			base.setCloudName("pgcloud");
		}
		// A null list of customisable details is replaced by an empty one before saving.
		if (base.getCloudCustomisableDetails() == null) {
			base.setCloudCustomisableDetails(new ArrayList<>());
		}
		// Arrays.asList gives a fixed-size list; wrapping it in an ArrayList gives a list that can
		// grow.
		base.setCloudCredentials(new ArrayList<>(Arrays.asList(credentials)));
		mongoTemplate.getCollection(cloudCollection).deleteMany(new Document());
		mongoTemplate.save(base);
		// Kept so upload and the folder test use the cloud name that was actually saved.
		cloud = base;
	}

	private CloudCredentials localStorageCredentials() {
		CloudCredentials credentials = new CloudCredentials();
		credentials.setCloudName("localStorage");
		// The endpoint here is the absolute folder path, not a URL.
		credentials.setEndPointUrl(localStorage.getAbsolutePath());
		return credentials;
	}

	/**
	 * Takes any endpoint; the failure test passes one on which nothing listens. The identity and
	 * credential come from S3Stub's constants.
	 */
	static CloudCredentials s3Credentials(String endpoint) {
		CloudCredentials credentials = new CloudCredentials();
		credentials.setCloudName("s3");
		credentials.setProvider("s3");
		credentials.setIdentity(S3Stub.IDENTITY);
		credentials.setCredential(S3Stub.CREDENTIAL);
		credentials.setEndPointUrl(endpoint);
		credentials.setContainerName(BUCKET);
		return credentials;
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket closes when the try ends, so
		// the port is free and nothing listens on it.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static byte[] randomBytes(int size) {
		byte[] data = new byte[size];
		// A new unseeded Random fills the array, so the content, and its md5, differ on every
		// call.
		new Random().nextBytes(data);
		return data;
	}
}
