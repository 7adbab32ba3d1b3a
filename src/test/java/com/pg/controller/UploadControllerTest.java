/*
 * Drives the gateway's handshake, upload, re-backup, restart-id, delete, settings-reload and
 * OneDrive-check endpoints through mockMvc, then checks the results in MongoDB, in the staging
 * folders and in the portal's mail list. Each upload test writes one or more parts into a
 * ByteArrayOutputStream with part(stream, headers, body) and posts end(stream) as the request
 * body; these two helpers come from GatewayMvcTest. The headers of each part come from
 * fileHeaders, or from chunkHeaders, which builds on fileHeaders. Shared state that a test changes
 * is put back in restore() or in a finally block, so later tests see the seeded values: the thread
 * counter in MemoryStore, the portal storage figures, the overload limit, the token's SharePoint
 * URL and the user collection.
 */
package com.pg.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.pg.GatewayMvcTest;
import com.pg.GatewayTestSupport;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

import pgstubs.GraphStub;
import pgstubs.StubsLauncher;

public class UploadControllerTest extends GatewayMvcTest {

	/**
	 * A 24-hex-digit batch id, so it parses as an ObjectId: tests look up the BackupLog with new
	 * ObjectId(BATCH) and build the staging path <upload path>DEV-1/BATCH/chunk/ from it.
	 */
	private static final String BATCH = "65a000000000000000000001";

	/**
	 * Header set for one normal (non-chunk, non-folder) file sent by device DEV-1 in BATCH.
	 * file-size and fileMD5 are computed from content, so they always match the body; for "hello
	 * gateway" file-size is 13. The LinkedHashMap keeps the headers in insertion order.
	 */
	private static Map<String, String> fileHeaders(String name, byte[] content) {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("deviceUUID", "DEV-1");
		headers.put("backupBatchId", BATCH);
		headers.put("userName", "alice");
		headers.put("cloudName", "pgcloud");
		headers.put("gatewayName", "PG1");
		headers.put("osType", "Windows");
		headers.put("file-name", name);
		headers.put("file-path", "C:\\docs\\" + name);
		headers.put("file-size", String.valueOf(content.length));
		headers.put("fileMD5", DigestUtils.md5Hex(content));
		headers.put("isNormalFile", "true");
		headers.put("isAChunkFile", "false");
		headers.put("is-folder", "false");
		headers.put("is-base-folder", "false");
		headers.put("modified", "1700000000000");
		headers.put("accessTime", "1700000000000");
		headers.put("restartId", "0");
		return headers;
	}

	/**
	 * Runs after every test: drops threadsCountModified from MemoryStore and sets alice's portal
	 * storage back to Long.MAX_VALUE and 0, undoing the 10 and 10 that the quota test sets.
	 */
	@After
	public void restore() {
		MemoryStore.delete("threadsCountModified");
		GatewayTestSupport.PORTAL.setUserStorage("pgcloud", "alice", Long.MAX_VALUE, 0);
	}

	/**
	 * Returns the queued FileInfo with this fileName, or null when nothing was queued; the quota
	 * test relies on that null.
	 */
	private FileInfo queued(String fileName) {
		return mongoTemplate.findOne(Query.query(Criteria.where("fileName").is(fileName)), FileInfo.class);
	}

	/**
	 * Starts from fileHeaders so that file-size and fileMD5 describe this chunk alone, then swaps
	 * the two type flags and adds the chunk's name and MD5. fileMD5 and chunkFileMD5 therefore
	 * hold the same value here.
	 */
	private static Map<String, String> chunkHeaders(String fileName, String chunkName, byte[] chunk) {
		Map<String, String> headers = fileHeaders(fileName, chunk);
		headers.put("isAChunkFile", "true");
		headers.put("isNormalFile", "false");
		headers.put("chunkFileName", chunkName);
		headers.put("chunkFileMD5", DigestUtils.md5Hex(chunk));
		return headers;
	}

	@Test
	public void handshakeAdmitsAKnownDeviceAndRefusesAnUnknownOne() throws Exception {
		// DEV-1 is a device in the seeded data and is admitted; a device id the gateway does not
		// know is answered 400.
		mockMvc.perform(get("/confirm/handshake").header("deviceUUID", "DEV-1").header("gatewayType", "Incremental"))
				.andExpect(status().isOk());
		mockMvc.perform(get("/confirm/handshake").header("deviceUUID", "NO-SUCH").header("gatewayType", "Incremental"))
				.andExpect(status().isBadRequest());
	}

	@Test
	public void smallFileIsStagedRecordedAndQueued() throws Exception {
		byte[] content = "hello gateway".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, fileHeaders("hello.txt", content), content);
		mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().isOk());

		// The backed-up file is recorded in the backUpImage collection under its plain name.
		BackUpImage image = mongoTemplate.findOne(Query.query(Criteria.where("fileName").is("hello.txt")),
				BackUpImage.class, "backUpImage");
		assertNotNull(image);
		FileInfo queued = mongoTemplate.findOne(Query.query(Criteria.where("fileName").is("hello.txt")),
				FileInfo.class);
		assertNotNull(queued);
		// Even a normal file is queued with exactly one chunk name, and that name is the file name
		// under <default upload path of pgcloud>DEV-1/BATCH/chunk/.
		List<String> chunks = queued.getChunkFiles();
		assertEquals(1, chunks.size());
		File staged = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath("pgcloud") + "DEV-1/" + BATCH
				+ "/chunk/" + chunks.get(0));
		assertTrue(staged.getPath(), staged.exists());
	}

	@Test
	public void twoChunkFileIsQueuedWithBothChunksStaged() throws Exception {
		byte[] first = "first chunk ".getBytes(StandardCharsets.UTF_8);
		byte[] second = "second chunk".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Two chunk parts are followed by a list part whose body holds the chunk names joined by
		// commas. That list part sets file-size to the whole file, 12 + 12 = 24 bytes, rather than
		// the length of its own body.
		part(stream, chunkHeaders("two.bin", "two-c1", first), first);
		part(stream, chunkHeaders("two.bin", "two-c2", second), second);
		Map<String, String> list = fileHeaders("two.bin", "two-c1,two-c2".getBytes(StandardCharsets.UTF_8));
		list.put("isNormalFile", "false");
		list.put("file-size", String.valueOf(first.length + second.length));
		part(stream, list, "two-c1,two-c2".getBytes(StandardCharsets.UTF_8));
		mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().isOk());

		FileInfo queued = queued("two.bin");
		assertEquals(2, queued.getChunkFiles().size());
		for (String chunk : queued.getChunkFiles()) {
			assertTrue(chunk, new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath("pgcloud") + "DEV-1/"
					+ BATCH + "/chunk/" + chunk).exists());
		}
		// The upload also creates a BackupLog whose id is the batch id.
		assertNotNull(mongoTemplate.findById(new ObjectId(BATCH), BackupLog.class));
	}

	@Test
	public void clientDedupStreamAnswersTheChunksStillNeeded() throws Exception {
		byte[] chunk = "content chunk".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// This chunk part announces content chunking with no data: its body is empty, and offset 0
		// to endOffset 13 ("content chunk" is 13 bytes) describe the range the chunk covers.
		Map<String, String> noData = chunkHeaders("dedup.bin", "dd-c1", chunk);
		noData.put("content-chunking", "true");
		noData.put("content-chunk-data-present", "false");
		noData.put("tableNameHash", "hashdd");
		noData.put("offset", "0");
		noData.put("endOffset", String.valueOf(chunk.length));
		part(stream, noData, new byte[0]);
		// The closing list part is marked isChunkList and names the same tableNameHash, so the
		// gateway can tell which listed chunks it still lacks.
		Map<String, String> list = fileHeaders("dedup.bin", "dd-c1".getBytes(StandardCharsets.UTF_8));
		list.put("isNormalFile", "false");
		list.put("isChunkList", "true");
		list.put("content-chunking", "true");
		list.put("tableNameHash", "hashdd");
		list.put("content-chunk-data-present", "false");
		part(stream, list, "dd-c1".getBytes(StandardCharsets.UTF_8));
		String answer = mockMvc.perform(post("/upload/files/all/contentchunk").content(end(stream)))
				.andReturn().getResponse().getContentAsString();
		// stopping the checker thread leaves the request thread as it was
		assertFalse(Thread.interrupted());
		// The answer lists each missing chunk as name,offset,endOffset followed by "|"; here that
		// is "dd-c1,0,13|".
		assertTrue(answer, answer.endsWith("dd-c1,0," + chunk.length + "|"));
		assertNotNull(queued("dedup.bin"));
		// No chunk data was sent, so nothing is stored in the hashdd collection.
		assertEquals(0, mongoTemplate.count(new Query(), ContentChunkFile.class, "hashdd"));
	}

	/** A folder path ending with a separator: the file is backed up and its parent folders are recorded. */
	@Test
	public void folderPathEndingWithASeparatorGetsItsParentFolders() throws Exception {
		byte[] content = "in reports".getBytes(StandardCharsets.UTF_8);
		Map<String, String> headers = fileHeaders("slash.txt", content);
		// The path ends with a backslash, so its last element is empty. The test expects a folder
		// record "reports" whose devicePath, written with forward slashes, is "C:/docs".
		headers.put("file-path", "C:\\docs\\reports\\");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, headers, content);
		mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().isOk());

		BackUpImage folder = mongoTemplate.findOne(Query.query(Criteria.where("fileName").is("reports")),
				BackUpImage.class, "backUpImage");
		assertEquals("C:/docs", folder.getDevicePath());
		assertTrue(folder.isFolder());
	}

	/** A batch id with a parent element would stage the chunk beside the device folders (another device's). */
	@Test
	public void batchIdWithAParentElementIsNotStagedOutsideItsDeviceFolder() throws Exception {
		byte[] chunk = "stray chunk".getBytes(StandardCharsets.UTF_8);
		Map<String, String> headers = chunkHeaders("stray.bin", "stray-c1", chunk);
		// The batch id climbs one level up, which would place the chunk under <temp chunk
		// path>stray-device/. The test checks only that file and not the status, because the
		// request may be refused in any way.
		headers.put("backupBatchId", "../stray-device");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, headers, chunk);
		mockMvc.perform(post("/upload/files/all").content(end(stream)));

		assertFalse(new File(PCHelperConstant.getMntTempChunkPath() + "stray-device/stray-c1").exists());
	}

	@Test
	public void failureAfterThePartsIsNotAnsweredAsSuccess() throws Exception {
		byte[] content = "no restart id".getBytes(StandardCharsets.UTF_8);
		Map<String, String> headers = fileHeaders("norestart.txt", content);
		// Without restartId the failure comes after the parts have been read; the reply must still
		// be 500, not 200.
		headers.remove("restartId");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, headers, content);
		mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().is(500));
	}

	@Test
	public void backupSizesAreReadInAnyLocale() throws Exception {
		byte[] content = "comma locale".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, fileHeaders("locale.txt", content), content);
		// The default locale is switched to one that writes a comma as the decimal separator while
		// the upload runs, and is restored in finally so later tests keep the JVM's own default.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().isOk());
		} finally {
			Locale.setDefault(locale);
		}
		assertNotNull(queued("locale.txt"));
	}

	@Test
	public void handshakeInterruptsTheIdleBackupOfAHyphenatedDevice() throws Exception {
		// A device id that contains hyphens. Its map key carries the suffix "-INCRE" and the value
		// 0L, and its STARTED BACKUP batch is the one that the handshake of DEV-1 must turn
		// INTERRUPTED.
		String idle = "5f2c-idle-device";
		BackupBatch batch = new BackupBatch();
		batch.setDeviceUUID(idle);
		batch.setStatus("STARTED");
		batch.setJobType("BACKUP");
		mongoTemplate.save(batch);
		@SuppressWarnings("unchecked")
		Map<String, Long> devices = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
		// The map is created and registered in MemoryStore when no earlier handshake has made it,
		// so the test does not depend on the order in which tests run.
		if (devices == null) {
			devices = new java.util.concurrent.ConcurrentHashMap<String, Long>();
			MemoryStore.add("deviceUUIDMapInMemstore", devices);
		}
		devices.put(idle + "-INCRE", 0L);
		mockMvc.perform(get("/confirm/handshake").header("deviceUUID", "DEV-1").header("gatewayType", "Incremental"));
		assertEquals("INTERRUPTED", mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(idle)),
				BackupBatch.class).getStatus());
	}

	@Test
	public void restartIdIsRecordedOnTheBatchLog() throws Exception {
		// The header value "4" must come back as the integer 4 in the restartId field of the
		// backupLog document whose id is BATCH.
		mockMvc.perform(post("/update/restartid").header("restartId", "4").header("backupBatchId", BATCH)
				.header("cloudName", "pgcloud").header("deviceUUID", "DEV-1")).andExpect(status().isOk());
		assertEquals(Integer.valueOf(4), mongoTemplate.findById(new ObjectId(BATCH), Document.class, "backupLog")
				.getInteger("restartId"));
	}

	@Test
	public void reBackupRequeuesTheExistingBackupId() throws Exception {
		byte[] content = "re-sent content".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, fileHeaders("again.txt", content), content);
		mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().isOk());
		String backupId = queued("again.txt").getId();
		// The FileInfo is removed by its _id before the re-backup, so the record found afterwards
		// can only come from /upload/files/rebkp, which must reuse the backupId sent in the
		// header.
		mongoTemplate.remove(Query.query(Criteria.where("_id").is(new ObjectId(backupId))), FileInfo.class);

		stream = new ByteArrayOutputStream();
		Map<String, String> headers = fileHeaders("again.txt", content);
		headers.put("backupId", backupId);
		part(stream, headers, content);
		mockMvc.perform(post("/upload/files/rebkp").content(end(stream))).andExpect(status().isOk());
		assertEquals(backupId, queued("again.txt").getId());
	}

	@Test
	public void deleteRemovesTheBackupFileRecord() throws Exception {
		// A fresh ObjectId hex is used as the id so that findById with new ObjectId(id) can find
		// the record. The second call, with an empty backupId, must be refused with 400; the ping
		// afterwards shows the controller still answers.
		BackupFile backupFile = new BackupFile();
		backupFile.setId(new ObjectId().toHexString());
		backupFile.setFileName("old.txt");
		mongoTemplate.save(backupFile);
		mockMvc.perform(get("/delete/file").param("cloudName", "pgcloud").param("userName", "alice")
				.param("gatewayName", "PG1").param("backupId", backupFile.getId())).andExpect(status().isOk());
		assertEquals(null, mongoTemplate.findById(new ObjectId(backupFile.getId()), BackupFile.class));
		mockMvc.perform(get("/delete/file").param("cloudName", "pgcloud").param("backupId", ""))
				.andExpect(status().isBadRequest());
		mockMvc.perform(get("/ping/")).andExpect(status().isOk());
	}

	@Test
	public void settingsReloadTakesTheNewLimitAndHoldsUploadsBack() throws Exception {
		Query component = Query.query(Criteria.where("componentName").is("PG1"));
		// pgOverloadLimit is stored as the string "9". Reloading the cloud's properties must carry
		// it into PCHelperConstant, and after that an upload is answered 502. The finally block
		// writes "5" back both to the database and to memory, because the reload only reads the
		// database.
		mongoTemplate.updateFirst(component, new Update().set("componentsProperties.pgOverloadLimit", "9"),
				Components.class);
		try {
			mockMvc.perform(post("/cloud/pgcloud/updateProperties")).andExpect(status().isOk());
			assertEquals(9, PCHelperConstant.getPGOverloadLimit());
			byte[] content = "held back".getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			part(stream, fileHeaders("held.txt", content), content);
			mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().is(502));
		} finally {
			mongoTemplate.updateFirst(component, new Update().set("componentsProperties.pgOverloadLimit", "5"),
					Components.class);
			PCHelperConstant.setPGOverloadLimit("5");
		}
	}

	@Test
	public void storageLimitReachedAnswers449AndMailsThePortal() throws Exception {
		// Storage set to 10 and 10 for alice. The mail count is taken first, so only the mail
		// added by this upload, at index mails, is checked for "backup-limit-reached"; the file
		// must not be queued.
		GatewayTestSupport.PORTAL.setUserStorage("pgcloud", "alice", 10, 10);
		int mails = GatewayTestSupport.PORTAL.mails().size();
		byte[] content = "over quota".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, fileHeaders("quota.txt", content), content);
		mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().is(449));
		assertEquals(mails + 1, GatewayTestSupport.PORTAL.mails().size());
		assertTrue(GatewayTestSupport.PORTAL.mails().get(mails).body.contains("backup-limit-reached"));
		assertEquals(null, queued("quota.txt"));
	}

	@Test
	public void stoppedBatchAnswers429() throws Exception {
		// The batch is saved without an id; its generated _id is read back from the raw
		// backupBatch document by its errorCode and then sent as backupBatchId, and the upload
		// must be refused with 429.
		BackupBatch stopped = new BackupBatch();
		stopped.setErrorCode("1207");
		mongoTemplate.save(stopped);
		String stoppedId = mongoTemplate.findOne(Query.query(Criteria.where("errorCode").is("1207")), Document.class,
				"backupBatch").getObjectId("_id").toHexString();
		byte[] content = "stopped".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Map<String, String> headers = fileHeaders("stopped.txt", content);
		headers.put("backupBatchId", stoppedId);
		part(stream, headers, content);
		mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().is(429));
	}

	/**
	 * The ODB folder check with the seed's service-account token against the Graph stand-in holding the users of
	 * stubs/graph.json: the PB folder with more items than the seed's countOfODBFiles (3) is reported.
	 */
	@Test
	public void odbFolderCheckReportsTheFolderOverTheItemLimit() throws Exception {
		// The report path is absolute. Assume skips the test, rather than failing it, when its
		// folder cannot be created on this machine.
		File report = new File("/zallavia/reports/odbCheck.log");
		report.getParentFile().mkdirs();
		Assume.assumeTrue("the gateway's report folder can be created", report.getParentFile().isDirectory());
		// start(0) lets the GraphStub take a free port; loadGraph fills it with the users the
		// expected report line names.
		GraphStub graph = new GraphStub();
		graph.start(0);
		StubsLauncher.loadGraph(graph);
		// The current token is kept so that its sharePointUrl can be written back in finally once
		// the check has run against the GraphStub.
		PciAuthorizationTokens token = mongoTemplate.findOne(new Query(), PciAuthorizationTokens.class);
		mongoTemplate.updateFirst(new Query(), Update.update("sharePointUrl", graph.getSharePointUrl()),
				PciAuthorizationTokens.class);
		// other tests' users have no mailbox, so no OneDrive to check
		Query noMailbox = Query.query(Criteria.where("emailId").exists(false));
		// Users without an emailId are saved in memory, deleted for the check and inserted again
		// in finally, so the report holds only the one line asserted below.
		List<Document> others = mongoTemplate.find(noMailbox, Document.class, "user");
		mongoTemplate.remove(noMailbox, "user");
		try {
			mockMvc.perform(post("/cloud/pgcloud/checkODBFolders")).andExpect(status().isOk());
		} finally {
			others.forEach(user -> mongoTemplate.insert(user, "user"));
			mongoTemplate.updateFirst(new Query(), Update.update("sharePointUrl", token.getSharePointUrl()),
					PciAuthorizationTokens.class);
			graph.stop();
		}
		assertEquals("alice@example.test Path /personal/alice_example_test/PB/1h7u8gfy6ja75/1 count 4\n",
				new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
	}
}
