/*
 * Exercises the gateway's restore and download endpoints through MockMvc against one file that is
 * backed up once for the whole class. The first setUp seeds a user and device, posts FOLDER/FILE
 * as a PARABLUEOF stream to /upload/files/all, runs uploadQueuedFilesToCloud and keeps the
 * resulting backup id in a static field, so every later test reads the same stored chunks. Each
 * setUp points the portal URL property at this class's PortalStub and reads the current cloud
 * name, and stopStandIns puts the saved URL back. Request builders such as restore and
 * portalDownload fill in the headers or parameters each route takes, with names Base64-encoded by
 * encode. onlyFilePart and zipEntry unpack the multipart and zip responses so the result can be
 * compared byte for byte with DATA.
 */
package com.pg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.impl.ScheduledJobs;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;

import pgstubs.FtpStub;
import pgstubs.PortalStub;
import pgstubs.StubsLauncher;

/**
 * Restores and downloads (DownloadController, CommonDownloadController) over MockMvc: a file is backed up
 * (POST /upload/files/all) and pushed to local storage by the cloud upload job, then read back.
 */
public class DownloadControllerTest extends GatewayMvcTest {

	/**
	 * User, device, folder and file name under which the one backed-up file is stored; the
	 * restore, portal and external routes all address it by these same values.
	 */
	private static final String USER = "dl-alice";
	private static final String DEVICE = "dl-device-1";
	private static final String FOLDER = "/data/docs";
	private static final String FILE = "a.txt";
	/** the boundary the gateway's parser takes (MultipartStream adds the leading "--") */
	private static final String PARSER_BOUNDARY = "--PARABLUEOF";
	/**
	 * Filled once from Random with seed 6 in startStandIns, so the content is the same on every
	 * run; it is the plain content every restore and download below is compared with.
	 */
	private static final byte[] DATA = new byte[70000];

	/**
	 * Started on a free port (start(0)); setUp writes its URL into the gateway's portal URL
	 * property before each test.
	 */
	private static PortalStub portal;
	/**
	 * The portal URL property as it stood before the first setUp, so stopStandIns can put it back;
	 * stays null until then.
	 */
	private static String savedPortalUrl;
	/**
	 * Static so the backup and cloud push in setUp happen once per class: null means they have not
	 * run yet.
	 */
	private static String backupId;

	/**
	 * Name of the first Cloud document, read again for each test; it goes into the /cloud/{name}/
	 * and /versions/1/... paths and the cloudName header.
	 */
	private String cloudName;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Also reached through GatewayMvcTest.startMongo; the class loads only once, so a second
		// call changes nothing.
		GatewayTestSupport.init();
		new Random(6).nextBytes(DATA);
		// The local storage that the first test lists lies under this mount point.
		new File(StubsLauncher.mountPoint()).mkdirs();
		portal = new PortalStub();
		portal.start(0);
	}

	@AfterClass
	public static void stopStandIns() throws Exception {
		// Null only if no setUp ran, in which case the property was never changed.
		if (savedPortalUrl != null) {
			PCHelperConstant.setPropertyFileValueParacloudUrl(savedPortalUrl);
		}
		portal.stop();
	}

	@Before
	public void setUp() throws Exception {
		// Only the first setUp saves the value, because later ones would see the portal URL this
		// class already set.
		if (savedPortalUrl == null) {
			savedPortalUrl = PCHelperConstant.getPropertyFileValueForParacloudUrl();
		}
		// Set on every test, not only the first, so each test runs against this class's portal
		// whatever the property held before it.
		PCHelperConstant.setPropertyFileValueParacloudUrl(portal.getUrl());
		// First test of the class only; seed runs first so the user and device exist when the file
		// is backed up.
		if (backupId == null) {
			seed();
			backupId = backUpAndPush();
		}
		// Taken from whichever Cloud document comes first, so a test that swaps the cloud
		// document, as the sync FTP test does, has to put it back afterwards.
		cloudName = mongoTemplate.findOne(new Query(), Cloud.class).getCloudName();
	}

	@Test
	public void restoreStreamGivesTheFileBackByteForByte() throws Exception {
		// The plain restore route; restore() supplies the device, cloud, batch, path and file name
		// headers.
		MockHttpServletResponse response = mockMvc.perform(restore("/download/files/")).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		Map<String, String> headers = new LinkedHashMap<String, String>();
		// onlyFilePart Base64-decodes every non-folder part and joins them, so equality proves the
		// whole 70000-byte file came back.
		assertArrayEquals(DATA, onlyFilePart(response.getContentAsByteArray(), headers));
		assertEquals(DigestUtils.md5Hex(DATA), headers.get("fileMD5"));
		assertEquals(backupId, headers.get("backupId"));
		// what the push stored is the encrypted chunk (IV + padded ciphertext)
		File[] stored = new File(StubsLauncher.mountPoint() + "localstorage/backup/" + USER + "/1").listFiles();
		// Only the first stored file is checked, and it must be longer than DATA; if the folder is
		// missing, listFiles returns null and this line fails with a NullPointerException.
		assertTrue(stored.length > 0 && stored[0].length() > DATA.length);

		// the FLS route encodes the names; the chunk-level restore sends the chunks one by one
		response = mockMvc.perform(restore("/versions/1/cloud/" + cloudName + "/download/files")
				.header("restore-by-chunks", "true")).andReturn().getResponse();
		// Cleared so the second response's headers are not mixed with those of the first.
		headers.clear();
		assertArrayEquals(DATA, onlyFilePart(response.getContentAsByteArray(), headers));
		// On this route the file-name header is Base64 text and is decoded as UTF-8 before it is
		// compared with FILE.
		assertEquals(FILE, new String(Base64.decodeBase64(headers.get("file-name")), StandardCharsets.UTF_8));
		// headers holds the values of the last file part, since putAll overwrites earlier chunks'
		// values; "true" shows the final chunk was the last one sent.
		assertEquals("true", headers.get("last-chunk"));
	}

	/** With sync FTP on, a chunk the cloud store cannot give is taken from the FTP server's copy. */
	@Test
	public void chunkMissingInTheCloudStoreIsRestoredFromTheSyncFtp() throws Exception {
		// Everything this test changes is saved first and put back in finally: the raw cloud
		// document and the four sync FTP properties.
		String cloudCollection = mongoTemplate.getCollectionName(Cloud.class);
		Document savedCloud = mongoTemplate.getCollection(cloudCollection).find().first();
		String savedHost = PCHelperConstant.getSyncFtpHostProperty();
		String savedUser = PCHelperConstant.getSyncFtpUserProperty();
		String savedPwd = PCHelperConstant.getSyncFtpPwdProperty();
		boolean savedEnabled = PCHelperConstant.getPropertyFileValueSyncFtpEnabled();
		String syncUploadPath = PCHelperConstant.getPropertyFileValueSyncUploadPath();
		// The one chunk file the push stored; it is copied to the FTP server's sync upload path
		// under the same name.
		File stored = new File(StubsLauncher.mountPoint() + "localstorage/backup/" + USER + "/1").listFiles()[0];
		// Try-with-resources stops the FTP server even when an assertion fails.
		try (FtpStub ftp = FtpStub.start(new File("target/test-ftp-restore"), syncUploadPath)) {
			Files.copy(stored.toPath(), ftp.file(syncUploadPath + "/" + stored.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			PCHelperConstant.setSyncFtpHostProperty("127.0.0.1");
			PCHelperConstant.setSyncFtpUserProperty(FtpStub.USER);
			PCHelperConstant.setSyncFtpPwdProperty(FtpStub.PASSWORD);
			PCHelperConstant.setPropertyFileValueSyncFtpEnabled("true");
			Cloud cloud = mongoTemplate.findOne(new Query(), Cloud.class);
			// Drops the first credential, which seed's comment calls local storage, and points the
			// remaining one at a port from CloudUploadJobTest.freePort, so the cloud store cannot
			// hand over the chunk.
			cloud.getCloudCredentials().remove(0);
			cloud.getCloudCredentials().get(0).setEndPointUrl("http://127.0.0.1:" + CloudUploadJobTest.freePort());
			// The old document is deleted and the changed one saved, so only the changed cloud
			// remains.
			mongoTemplate.getCollection(cloudCollection).deleteMany(new Document());
			mongoTemplate.save(cloud);

			MockHttpServletResponse response = mockMvc.perform(restore("/download/files/")).andReturn().getResponse();
			assertArrayEquals(DATA, onlyFilePart(response.getContentAsByteArray(), new LinkedHashMap<String, String>()));
		} finally {
			// The raw saved Document is reinserted, so its fields and _id come back as they were.
			mongoTemplate.getCollection(cloudCollection).deleteMany(new Document());
			mongoTemplate.getCollection(cloudCollection).insertOne(savedCloud);
			PCHelperConstant.setSyncFtpHostProperty(savedHost);
			PCHelperConstant.setSyncFtpUserProperty(savedUser);
			PCHelperConstant.setSyncFtpPwdProperty(savedPwd);
			// The property setter takes text, so the saved boolean is turned back into "true" or
			// "false".
			PCHelperConstant.setPropertyFileValueSyncFtpEnabled(String.valueOf(savedEnabled));
		}
	}

	@Test
	public void portalDownloadGivesTheFileAndAnAuditRecord() throws Exception {
		// Counted before the call, so the check below needs exactly one new audit record whatever
		// earlier tests added.
		long audits = mongoTemplate.count(new Query(), AuditHistory.class);
		MockHttpServletResponse response = mockMvc.perform(portalDownload("/cloud/" + cloudName + "/portal/download/files/")
				.param("isFolder", "false")).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		// This route answers with the raw file bytes, not a multipart stream.
		assertArrayEquals(DATA, response.getContentAsByteArray());
		assertEquals(audits + 1, mongoTemplate.count(new Query(), AuditHistory.class));
	}

	@Test
	public void photoBytesComeBackInTheJsonView() throws Exception {
		MockHttpServletResponse response = mockMvc.perform(portalDownload("/cloud/" + cloudName
				+ "/portal/download/files/photo/")).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		// The JSON view carries the bytes as Base64 text in its byteList field.
		String photo = new ObjectMapper().readTree(response.getContentAsString()).get("byteList").asText();
		assertArrayEquals(DATA, Base64.decodeBase64(photo));
	}

	@Test
	public void fileIsRestoredForExternalStorageWithThePortalsTokenAndKey() throws Exception {
		// Gives the portal an encryption key for this cloud before the external-storage restore
		// asks for it.
		portal.setEncryptionKey(cloudName, "gateway-salt-key");
		MockHttpServletResponse response = mockMvc.perform(external(DEVICE)).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		// Only headers are checked: file-size is the plain length, 70000, and fileMD5 is the
		// digest of the plain data.
		assertEquals(String.valueOf(DATA.length), response.getHeader("file-size"));
		assertEquals(DigestUtils.md5Hex(DATA), response.getHeader("fileMD5"));

		// A device unknown to the database gives 500.
		assertEquals(500, mockMvc.perform(external("dl-no-such-device")).andReturn().getResponse().getStatus());
	}

	@Test
	public void portalDownloadOfASyncItemIs400() throws Exception {
		// isSync true, with only the login and backup id given, is refused with 400.
		assertEquals(400, mockMvc.perform(get("/cloud/" + cloudName + "/portal/download/files/").param("isSync", "true")
				.param("loginUserName", encode("admin")).param("backupID", backupId)).andReturn().getResponse()
				.getStatus());
	}

	@Test
	public void folderComesBackAsZipThatIsGoneAfterStreaming() throws Exception {
		// Asks for folder /data/docs as a zip; the response names a zip file written on disk in
		// its file-download-path header.
		MockHttpServletResponse response = mockMvc.perform(get("/cloud/" + cloudName + "/download/folderAsZip/")
				.param("fileName", encode("docs")).param("filePath", encode("/data")).param("userName", encode(USER))
				.param("isFolder", "true").param("isSync", "false").param("deviceUUID", DEVICE)
				.header("user-agent", "Chrome")).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		String zipPath = response.getHeader("file-download-path");
		assertTrue(new File(zipPath).isFile());

		// The second request streams that file; afterwards the file is gone, and a delete of the
		// same path gives 507.
		byte[] zip = mockMvc.perform(get("/cloud/" + cloudName + "/get/fileAsStream/")
				.param("file-download-path", encode(zipPath)).param("browser-type", "Chrome")).andReturn()
				.getResponse().getContentAsByteArray();
		// Entries are named relative to the parent path, so the file appears as docs/a.txt.
		assertArrayEquals(DATA, zipEntry(zip, "docs/" + FILE));
		assertFalse(new File(zipPath).exists());
		assertEquals(507, mockMvc.perform(delete("/cloud/" + cloudName + "/delete/zipFile/").header("filePath", zipPath))
				.andReturn().getResponse().getStatus());
	}

	@Test
	public void onlyTheGatewaysOwnFilesAreServed() throws Exception {
		// A temporary file outside the gateway's mount point.
		File outside = File.createTempFile("not-a-download-", ".txt");
		outside.deleteOnExit();
		java.nio.file.Files.write(outside.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = mockMvc.perform(get("/cloud/" + cloudName + "/get/fileAsStream/")
				.param("file-download-path", encode(outside.getAbsolutePath())).param("browser-type", "Chrome"))
				.andReturn().getResponse();
		// Streaming it gives an empty body and leaves the file on disk, unlike the zip above,
		// which is deleted after it is streamed.
		assertEquals(0, response.getContentAsByteArray().length);
		assertTrue(outside.exists());
		// The frompg route answers 204 for the same outside path.
		assertEquals(204, mockMvc.perform(get("/download/frompg/").header("filePath", outside.getAbsolutePath()))
				.andReturn().getResponse().getStatus());

		// Inside the mount point, the same route returns the file's content.
		File inside = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint(), "frompg.txt");
		java.nio.file.Files.write(inside.toPath(), "on the gateway".getBytes(StandardCharsets.UTF_8));
		assertEquals("on the gateway", mockMvc.perform(get("/download/frompg/").header("filePath",
				inside.getAbsolutePath())).andReturn().getResponse().getContentAsString());
	}

	@Test
	public void portalDownloadOfAFolderGivesItsZipAndAnAuditRecord() throws Exception {
		// The BackUpImage for folder docs on this device, present after the backup in setUp; its
		// id becomes the backupID parameter.
		BackUpImage folder = mongoTemplate.findOne(Query.query(Criteria.where("fileName").is("docs").and("folder")
				.is(true).and("deviceUUID").is(DEVICE)), BackUpImage.class);
		long audits = mongoTemplate.count(new Query(), AuditHistory.class);
		MockHttpServletResponse response = mockMvc.perform(get("/cloud/" + cloudName + "/portal/download/files/")
				.param("isSync", "false").param("isFolder", "true").param("backupID", folder.getId().toString())
				.param("fileName", encode("docs")).param("filePath", encode("/data")).param("deviceUUID", DEVICE)
				.param("userName", encode(USER)).param("loginUserName", encode("admin")).header("user-agent", "Firefox"))
				.andReturn().getResponse();
		assertEquals(200, response.getStatus());
		// With this Firefox user-agent the name is sent in the UTF-8 filename* form.
		assertEquals("attachment; filename*=UTF-8''docs.zip", response.getHeader("Content-Disposition"));
		assertArrayEquals(DATA, zipEntry(response.getContentAsByteArray(), "docs/" + FILE));
		assertEquals(audits + 1, mongoTemplate.count(new Query(), AuditHistory.class));
	}

	@Test
	public void syncedFolderComesBackAsZip() throws Exception {
		// A sync upload with its own part, laid out like the one in backUpAndPush but posted to
		// /sync/upload/files/all, for another device, with is-exists false.
		byte[] data = "synced content".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(data);
		String part = "----PARABLUEOF\r\n" + "cloudName: " + cloudName + "\r\n" + "userName: " + USER + "\r\n"
				+ "gatewayName: PG1\r\n" + "deviceUUID: dl-sync-device\r\n" + "osType: Linux\r\n"
				+ "file-name: s.txt\r\n" + "file-path: /shared/\r\n" + "file-size: " + data.length + "\r\n"
				+ "fileMD5: " + md5 + "\r\n" + "is-exists: false\r\n" + "is-folder: false\r\n"
				+ "modified: 1700000000000\r\n" + "backupBatchId: dlb1\r\n" + "\r\n" + Base64.encodeBase64String(data)
				+ "\r\n----PARABLUEOF--\r\n";
		assertEquals(200, mockMvc.perform(post("/sync/upload/files/all").content(part.getBytes(StandardCharsets.UTF_8)))
				.andReturn().getResponse().getStatus());

		// isSync true and no deviceUUID: the synced folder /shared is zipped.
		MockHttpServletResponse response = mockMvc.perform(get("/cloud/" + cloudName + "/download/folderAsZip/")
				.param("fileName", encode("shared")).param("filePath", encode("/")).param("userName", encode(USER))
				.param("isFolder", "true").param("isSync", "true").header("user-agent", "Firefox")).andReturn()
				.getResponse();
		assertEquals(200, response.getStatus());
		String zipPath = response.getHeader("file-download-path");
		byte[] zip = mockMvc.perform(get("/cloud/" + cloudName + "/get/fileAsStream/")
				.param("file-download-path", encode(zipPath)).param("browser-type", "Firefox")).andReturn()
				.getResponse().getContentAsByteArray();
		assertArrayEquals(data, zipEntry(zip, "shared/s.txt"));
		assertFalse(new File(zipPath).exists());
	}

	@Test
	public void restoreEventsAreCreatedThenTheirProgressRead() throws Exception {
		// restoreEvent posts JSON naming DEVICE as both source and destination for the backed-up
		// file.
		assertEquals(200, mockMvc.perform(restoreEvent(DEVICE)).andReturn().getResponse().getStatus());
		RestoreEvents event = mongoTemplate.findOne(Query.query(Criteria.where("actionOnDeviceUUID").is(DEVICE)),
				RestoreEvents.class);
		assertNotNull(event);
		assertEquals(USER, event.getUserName());

		// the agent reports its progress with the restore stream
		mockMvc.perform(restore("/download/files/").header("sourceDeviceUUID", DEVICE)
				.header("folders-to-restore-count", "4").header("restored-folders-count", "1")
				.header("restored-size", "100"));
		// The progress route reports the folders-to-restore-count header sent above, 4, as
		// totalNoOfFilesForRestore.
		MockHttpServletResponse response = mockMvc.perform(get("/versions/1/clouds/" + cloudName
				+ "/restoreEventsProgress/" + DEVICE).header("loginUserName", "admin")).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		// The body is passed as the failure message, so a mismatch shows the whole response.
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"totalNoOfFilesForRestore\":4"));
	}

	@Test
	public void mailRestoreBatchIsRecordedAndASecondOneIs455() throws Exception {
		String device = "dl-mail-device";
		// Clears any MailBackupBatch for this device, so the first request below starts from none.
		mongoTemplate.remove(Query.query(Criteria.where("deviceUUID").is(device)), MailBackupBatch.class);
		// A mail item (mail true) in /Inbox; its fresh id serves as the backupID of both requests.
		BackUpImage mail = new BackUpImage();
		mail.setId(new ObjectId());
		mail.setDeviceUUID(device);
		mail.setUserName(USER);
		mail.setFileName("mail-1");
		mail.setDevicePath("/Inbox");
		mail.setMail(true);
		mongoTemplate.save(mail);
		mongoTemplate.save(device(device, "OUTLOOK"));

		// The first request records a batch as STARTED, carrying the mail id and the requesting
		// login name.
		assertEquals(200, mockMvc.perform(mailRestore(mail.getId().toString())).andReturn().getResponse().getStatus());
		MailBackupBatch batch = mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(device)),
				MailBackupBatch.class);
		assertEquals(MailBackupBatch.STATUS.STARTED.name(), batch.getStatus());
		assertEquals(mail.getId().toString(), batch.getBackupId());
		assertEquals("admin", batch.getRestoreByUserName());

		// A second request while that batch is still STARTED gives 455.
		assertEquals(455, mockMvc.perform(mailRestore(mail.getId().toString())).andReturn().getResponse().getStatus());
	}

	@Test
	public void stoppedRestoreBatchIs429() throws Exception {
		String device = "dl-stopped-device";
		// A RESTORE batch for this device with errorCode 1207; the restore stream for that device
		// is then refused with 429.
		mongoTemplate.getCollection(mongoTemplate.getCollectionName(BackupBatch.class)).insertOne(new Document("_id",
				new ObjectId()).append("deviceUUID", device).append("jobType", "RESTORE").append("errorCode", "1207"));
		assertEquals(429, mockMvc.perform(restore("/download/files/").header("sourceDeviceUUID", device)).andReturn()
				.getResponse().getStatus());
	}

	@Test
	public void restoreEventForAnUnknownDeviceIs406() throws Exception {
		// A restore event for a device not in the database gives 406.
		assertEquals(406, mockMvc.perform(restoreEvent("dl-no-such-device")).andReturn().getResponse().getStatus());
	}

	// ---------------------------------------------------------------- fixture

	/** The seeded cloud (local storage first), its encryption key and default policy; a user and device of our own. */
	private void seed() {
		// The user gets policy default and has a backup target assigned.
		User user = new User();
		user.setUserName(USER);
		user.setPolicyName("default");
		user.setEmailId(USER + "@example.test");
		user.setBackupTargetAssigned(true);
		mongoTemplate.save(user);
		mongoTemplate.save(device(DEVICE, "Linux"));
	}

	/**
	 * Builds an unsaved device owned by USER whose name equals its UUID; callers save it.
	 */
	private static Device device(String uuid, String osType) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setDeviceName(uuid);
		device.setUserName(USER);
		device.setOsType(osType);
		device.setDeviceType("DESKTOP");
		return device;
	}

	/** Backs up FOLDER/FILE as the agent does and runs the cloud upload job; returns the backup id. */
	private String backUpAndPush() throws Exception {
		String cloud = mongoTemplate.findOne(new Query(), Cloud.class).getCloudName();
		ObjectId batchId = new ObjectId();
		// The part's backupBatchId header names this STARTED BACKUP batch, inserted as a raw
		// document.
		mongoTemplate.getCollection(mongoTemplate.getCollectionName(BackupBatch.class)).insertOne(new Document("_id",
				batchId).append("deviceUUID", DEVICE).append("jobType", "BACKUP").append("status", "STARTED"));
		String md5 = DigestUtils.md5Hex(DATA);
		// One part in the agent's format: header lines, a blank line, the Base64 body, then the
		// closing boundary ending in "--"; file-size and fileMD5 describe the plain DATA.
		String part = "----PARABLUEOF\r\n" + "cloudName: " + cloud + "\r\n" + "userName: " + USER + "\r\n"
				+ "gatewayName: PG1\r\n" + "deviceUUID: " + DEVICE + "\r\n" + "backupBatchId: " + batchId + "\r\n"
				+ "osType: Linux\r\n" + "file-name: " + FILE + "\r\n" + "file-path: " + FOLDER + "\r\n" + "file-size: "
				+ DATA.length + "\r\n" + "fileMD5: " + md5 + "\r\n" + "isNormalFile: true\r\n" + "is-exists: true\r\n"
				+ "is-folder: false\r\n" + "modified: 1700000000000\r\n" + "accessTime: 1700000000000\r\n" + "restartId: 0\r\n"
				+ "\r\n"
				+ Base64.encodeBase64String(DATA)
				+ "\r\n----PARABLUEOF--\r\n";
		MockHttpServletResponse response = mockMvc.perform(post("/upload/files/all")
				.contentType(MediaType.APPLICATION_OCTET_STREAM).content(part.getBytes(StandardCharsets.UTF_8)))
				.andReturn().getResponse();
		assertEquals(200, response.getStatus());
		BackUpImage image = mongoTemplate.findOne(Query.query(Criteria.where("fileName").is(FILE).and("deviceUUID")
				.is(DEVICE)), BackUpImage.class);
		assertNotNull(image);
		// Runs the cloud upload at once, because GatewayTestSupport sets the jobs' initial delay
		// to Integer.MAX_VALUE so they never start on their own.
		context.getBean(ScheduledJobs.class).uploadQueuedFilesToCloud();
		image = mongoTemplate.findById(image.getId(), BackUpImage.class);
		// Reloaded after the job: the record must now say CLOUD and list its chunk files; its own
		// id is returned as the backup id.
		assertEquals("CLOUD", image.getStoragePlace());
		assertFalse(image.getChunkFiles().isEmpty());
		return image.getId().toString();
	}

	/**
	 * Headers shared by the restore requests: the file is addressed by device, devicePath FOLDER
	 * and fileName FILE, with the fixed restoreBatchId r1.
	 */
	private MockHttpServletRequestBuilder restore(String url) {
		return get(url).header("deviceUUID", DEVICE).header("cloudName", cloudName).header("restoreBatchId", "r1")
				.header("devicePath", FOLDER).header("fileName", FILE);
	}

	/**
	 * Portal query parameters: names and paths are Base64-encoded, while deviceUUID and backupID
	 * stay plain, with isSync false.
	 */
	private MockHttpServletRequestBuilder portalDownload(String url) {
		return get(url).param("isSync", "false").param("loginUserName", encode("admin")).param("backupID", backupId)
				.param("deviceUUID", DEVICE).param("userName", encode(USER)).param("fileName", encode(FILE))
				.param("filePath", encode(FOLDER)).header("user-agent", "Chrome");
	}

	private MockHttpServletRequestBuilder external(String device) {
		// Plain-text headers, unlike the portal's encoded parameters; the device is an argument so
		// one test can ask for an unknown one.
		return get("/download/externalFile/").header("file-name", FILE).header("file-path", FOLDER)
				.header("deviceUUID", device).header("cloudName", cloudName).header("userName", USER)
				.header("backupId", backupId);
	}

	private MockHttpServletRequestBuilder restoreEvent(String device) {
		// The JSON is built by joining strings; the device is both actionOnDeviceUUID and
		// destinationDeviceUUID, for an in-place restore of the single file.
		String body = "{\"actionOnDeviceUUID\":\"" + device + "\",\"destinationDeviceUUID\":\"" + device
				+ "\",\"actionBy\":\"admin\",\"inPlaceRestore\":true,\"fileElement\":{\"backupId\":\"" + backupId
				+ "\",\"folder\":false,\"device\":false}}";
		return post("/versions/1/clouds/" + cloudName + "/restoreEvents/").contentType(MediaType.APPLICATION_JSON)
				.content(body);
	}

	private MockHttpServletRequestBuilder mailRestore(String mailId) {
		// userName goes unencoded here, while loginUserName is Base64-encoded.
		return get("/cloud/" + cloudName + "/inPlaceRestore/mail/").param("loginUserName", encode("admin"))
				.param("userName", USER).param("backupID", mailId).param("isFolder", "false");
	}

	/** The data of the only file part of a restore stream (chunk parts joined); its headers go into headers. */
	private static byte[] onlyFilePart(byte[] stream, Map<String, String> headers) throws Exception {
		// A 4096-byte buffer and no progress notifier; the shorter boundary is passed because
		// MultipartStream adds "--" in front of it.
		MultipartStream parts = new MultipartStream(new ByteArrayInputStream(stream),
				PARSER_BOUNDARY.getBytes(StandardCharsets.UTF_8), 4096, null);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		List<String> files = new ArrayList<String>();
		// skipPreamble finds the first boundary, and readBoundary returns false after the closing
		// one, which ends the loop.
		for (boolean next = parts.skipPreamble(); next; next = parts.readBoundary()) {
			Map<String, String> partHeaders = new LinkedHashMap<String, String>();
			// Each header line is split at its first colon and both sides are trimmed; lines with
			// no colon are skipped.
			for (String line : parts.readHeaders().split("\r\n")) {
				if (line.contains(":")) {
					partHeaders.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1)
							.trim());
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			parts.readBodyData(body);
			// Only parts marked is-folder false carry file data; folder parts, and parts without
			// that header, are read and dropped.
			if ("false".equals(partHeaders.get("is-folder"))) {
				files.add(partHeaders.get("backupId"));
				// Each body is Base64 text, decoded and appended in order, so several chunk parts
				// join into one array.
				data.write(IOUtils.toByteArray(new Base64InputStream(new ByteArrayInputStream(body.toByteArray()))));
				headers.putAll(partHeaders);
			}
		}
		// Every file part must carry the same backupId, so the joined bytes are one file; no file
		// part at all also fails, because the set is then empty.
		assertEquals(1, new java.util.HashSet<String>(files).size());
		return data.toByteArray();
	}

	/**
	 * Returns the bytes of the named entry; the names seen before it are collected only for the
	 * failure message.
	 */
	private static byte[] zipEntry(byte[] zip, String name) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (name.equals(entry.getName())) {
					// Reading from the stream here yields only the current entry's data.
					return IOUtils.toByteArray(in);
				}
				names.add(entry.getName());
			}
		}
		throw new AssertionError(name + " not in " + Arrays.toString(names.toArray()));
	}

	/**
	 * Base64 of the UTF-8 bytes, the form the portal and zip routes take for names and paths.
	 */
	private static String encode(String value) {
		return Base64.encodeBase64String(value.getBytes(StandardCharsets.UTF_8));
	}
}
