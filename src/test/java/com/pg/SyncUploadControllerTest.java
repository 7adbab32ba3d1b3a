/*
 * Drives the sync upload endpoints through the mockMvc of GatewayMvcTest: multipart single-file
 * and chunked uploads, the streamed form on /sync/upload/files/all, the portal upload and cancel
 * under /cloud/{cloud}/sync/portal/, plus delete and ping. Requests come from the private helpers
 * at the end, and each test then checks the staged chunk files under the cloud's sync upload path,
 * the FileRevision and ConsolidatedImage documents, the syncFileInfo queue entry and what the
 * PortalStub recorded. setUp seeds the policy and users once and re-reads the cloud name before
 * every test; tests that change the locale or portal URL restore them in finally.
 */
package com.pg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

import pgstubs.PortalStub;

/** The sync upload jobs of SyncUploadController over MockMvc, with the portal stand-in on a free port. */
public class SyncUploadControllerTest extends GatewayMvcTest {

	/**
	 * USER has room at the portal; FULL_USER is reported full in setUp, so its registrations are
	 * refused with 449.
	 */
	private static final String USER = "sync-alice";
	private static final String FULL_USER = "sync-bob";
	/**
	 * Both users point at this policy through syncPolicyName; its fileChunkableSize is 1.
	 */
	private static final String POLICY = "sync-policy-1mb";
	/**
	 * Collection of the queued FileInfo documents, each keyed by the hex id of its FileRevision.
	 */
	private static final String SYNC_QUEUE = "syncFileInfo";

	private static final PortalStub portal = GatewayTestSupport.PORTAL;
	/**
	 * Static because JUnit builds a new instance for each test; it keeps the policy and users from
	 * being saved more than once.
	 */
	private static boolean seeded;

	/**
	 * Read anew in setUp from the first Cloud document; every URL and cloudName parameter uses it.
	 */
	private String cloudName;

	@Before
	public void setUp() {
		if (!seeded) {
			seeded = true;
			SyncPolicy policy = new SyncPolicy();
			policy.setPolicyName(POLICY);
			policy.setFileChunkableSize(1);
			mongoTemplate.save(policy);
			for (String name : Arrays.asList(USER, FULL_USER)) {
				User user = new User();
				user.setUserName(name);
				user.setSyncPolicyName(POLICY);
				user.setSyncStorageLimit(1.0);
				mongoTemplate.save(user);
			}
		}
		cloudName = mongoTemplate.findOne(new Query(), Cloud.class).getCloudName();
		// Set before every test, so the full-quota state holds whatever earlier tests did at the
		// portal.
		portal.setUserStorage(cloudName, FULL_USER, 100, 100);
	}

	@Test
	public void singleFileSyncUploadIsStagedAndQueued() throws Exception {
		byte[] data = "single sync file".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(data);
		// file-size and fileMD5 describe the whole file, which here is also the only chunk.
		MockHttpServletResponse response = mockMvc.perform(agentParams(
				multipart("/sync/upload/file/").file(new MockMultipartFile("file", "a.txt", "text/plain", data)),
				USER, "dev-single", "a.txt", data.length, md5)).andReturn().getResponse();

		assertEquals(200, response.getStatus());
		// A single-file upload is staged as one chunk named after the file's MD5, under
		// device/chunk/.
		assertArrayEquals(data, Files.readAllBytes(syncChunk("dev-single", md5).toPath()));
		FileRevision revision = onlyRevision(USER, "a.txt");
		assertEquals(md5, revision.getMd5checksum());
		// The queue entry shares the revision's id and lists that one chunk.
		FileInfo queued = mongoTemplate.findById(revision.getId().toHexString(), FileInfo.class, SYNC_QUEUE);
		assertEquals(Arrays.asList(md5), queued.getChunkFiles());
		ConsolidatedImage image = mongoTemplate.findById(revision.getConsolidatedImage().getId(), ConsolidatedImage.class);
		// The consolidated image points back at the new revision as its last one.
		assertEquals(revision.getId(), image.getLastRevisionId());
	}

	@Test
	public void chunkedUploadRegistersTheFileAtTheLastChunk() throws Exception {
		// The chunk helper declares file-size 6 and the list c1,c2 on both calls.
		MockHttpServletResponse first = mockMvc.perform(chunk(USER, "dev-chunks", "big.bin", "c1", "one")).andReturn()
				.getResponse();
		assertEquals(200, first.getStatus());
		// nextChunk names the chunk still expected; no revision exists until the last one arrives,
		// after which the header is -1.
		assertEquals("c2", first.getHeader("nextChunk"));
		assertTrue(revisions(USER, "big.bin").isEmpty());

		MockHttpServletResponse last = mockMvc.perform(chunk(USER, "dev-chunks", "big.bin", "c2", "two")).andReturn()
				.getResponse();
		assertEquals(200, last.getStatus());
		assertEquals("-1", last.getHeader("nextChunk"));
		assertTrue(syncChunk("dev-chunks", "c1").isFile() && syncChunk("dev-chunks", "c2").isFile());
		FileRevision revision = onlyRevision(USER, "big.bin");
		FileInfo queued = mongoTemplate.findById(revision.getId().toHexString(), FileInfo.class, SYNC_QUEUE);
		assertEquals(Arrays.asList("c1", "c2"), queued.getChunkFiles());
		// 6 bytes: three for one and three for two, equal to the declared file-size.
		assertEquals(6, queued.getSize());
	}

	@Test
	public void streamFormRegistersTheFile() throws Exception {
		byte[] data = "streamed sync file".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(data);
		MockHttpServletResponse response = mockMvc.perform(post("/sync/upload/files/all")
				.content(stream(USER, "dev-stream", "s.txt", data, md5))).andReturn().getResponse();

		assertEquals(200, response.getStatus());
		// Streamed chunks land under device/batchId/chunk/ rather than device/chunk/, batch b1
		// coming from the stream helper.
		assertArrayEquals(data, Files.readAllBytes(new File(syncPath() + "dev-stream/b1/chunk/" + md5).toPath()));
		// Only the chunk is kept; no file with the original name is assembled in the batch folder.
		assertFalse(new File(syncPath() + "dev-stream/b1/s.txt").exists());
		FileInfo queued = mongoTemplate.findById(onlyRevision(USER, "s.txt").getId().toHexString(), FileInfo.class,
				SYNC_QUEUE);
		assertEquals("b1", queued.getBatchId());
	}

	/** A batch id with a parent element would stage the chunk in another device's sync folder. */
	@Test
	public void batchIdWithAParentElementIsNotStagedInAnotherDevicesFolder() throws Exception {
		byte[] data = "stray sync file".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(data);
		// With dev-stray present, the batch id ../dev-other would turn
		// syncPath/dev-stray/../dev-other/chunk/md5 into exactly syncChunk("dev-other", md5), the
		// file checked below; the response status is not checked.
		new File(syncPath() + "dev-stray").mkdirs();
		mockMvc.perform(post("/sync/upload/files/all").content(stream(USER, "dev-stray", "t.txt", data, md5,
				"../dev-other")));

		assertFalse(syncChunk("dev-other", md5).exists());
	}

	@Test
	public void portalUploadOfAStagedFileAndItsCancel() throws Exception {
		// 1536 KB of bytes from a fixed seed: one full 1 MB chunk plus 512 KB, so two chunks.
		byte[] data = new byte[1536 * 1024];
		new Random(4).nextBytes(data);
		// Created inside the mount point; a file outside it is refused with 406 in another test.
		File staged = File.createTempFile("portal-", ".bin", mountPoint());
		Files.write(staged.toPath(), data);
		// Taken as a baseline because other tests may have grown usedSize; it grows in KB, by 1536
		// for this 1536*1024-byte file.
		long usedBefore = syncOverviewUsedSize();

		MockHttpServletResponse response = mockMvc.perform(portalUpload(USER, staged, "report.txt")).andReturn()
				.getResponse();

		assertEquals(200, response.getStatus());
		// The newest revision the portal recorded is this upload's; its id comes back in
		// syncRevisionId and keys the queue entry.
		PortalStub.SyncRevision registered = portal.syncRevisions().get(portal.syncRevisions().size() - 1);
		assertEquals(registered.revisionId, response.getHeader("syncRevisionId"));
		assertEquals(DigestUtils.md5Hex(data), registered.fields.get("fileMD5"));
		JsonNode body = new ObjectMapper().readTree(response.getContentAsString());
		// fileName was sent Base64-encoded and is answered decoded.
		assertEquals("report.txt", body.get("bluKryptElement").get("fileName").asText());
		FileInfo queued = mongoTemplate.findById(registered.revisionId, FileInfo.class, SYNC_QUEUE);
		assertEquals(2, queued.getChunkFiles().size()); // the user's sync policy chunks by 1 MB
		assertEquals(usedBefore + 1536, syncOverviewUsedSize());

		// the same content again is deduplicated by the portal
		assertEquals(448, mockMvc.perform(portalUpload(USER, staged, "report.txt")).andReturn().getResponse()
				.getStatus());

		// Portal uploads are staged under the device folder Portal; cancel passes the chunk name
		// in the fileMD5 header and removes that file.
		String chunkName = queued.getChunkFiles().get(0);
		assertTrue(syncChunk("Portal", chunkName).isFile());
		assertEquals(200, mockMvc.perform(cancel(USER, "report.txt", chunkName)).andReturn().getResponse().getStatus());
		assertFalse(syncChunk("Portal", chunkName).exists());
	}

	@Test
	public void syncDeleteRemovesTheRecord() throws Exception {
		BackupFile backupFile = new BackupFile();
		// A hex ObjectId string as id, so findById with the same string finds the record.
		backupFile.setId(new org.bson.types.ObjectId().toHexString());
		backupFile.setUserName(USER);
		mongoTemplate.save(backupFile);

		assertEquals(200, mockMvc.perform(delete(backupFile.getId())).andReturn().getResponse().getStatus());
		assertNull(mongoTemplate.findById(backupFile.getId(), BackupFile.class));
		// A second delete of the removed record gets 400.
		assertEquals(400, mockMvc.perform(delete(backupFile.getId())).andReturn().getResponse().getStatus());
		assertEquals(200, mockMvc.perform(get("/sync/ping/")).andReturn().getResponse().getStatus());
	}

	@Test
	public void quotaReachedAtThePortalLeavesNoRevision() throws Exception {
		// Only the last chunk's answer is checked: 449, with no revision left for the file.
		mockMvc.perform(chunk(FULL_USER, "dev-full", "q.bin", "q1", "one"));
		MockHttpServletResponse last = mockMvc.perform(chunk(FULL_USER, "dev-full", "q.bin", "q2", "two")).andReturn()
				.getResponse();
		assertEquals(449, last.getStatus());
		assertTrue(revisions(FULL_USER, "q.bin").isEmpty());

		byte[] data = "over quota".getBytes(StandardCharsets.UTF_8);
		// Counted first so exactly one new mail can be asserted; its customMailMessage 1.0 equals
		// the syncStorageLimit seeded in setUp.
		int mails = portal.mails().size();
		assertEquals(449, mockMvc.perform(post("/sync/upload/files/all")
				.content(stream(FULL_USER, "dev-full", "q.txt", data, DigestUtils.md5Hex(data)))).andReturn()
				.getResponse().getStatus());
		assertTrue(revisions(FULL_USER, "q.txt").isEmpty());
		assertEquals(mails + 1, portal.mails().size());
		JsonNode mail = new ObjectMapper().readTree(portal.mails().get(mails).body);
		assertEquals("sync-limit-reached", mail.get("action").asText());
		assertEquals("1.0", mail.get("customMailMessage").asText());

		File staged = File.createTempFile("portal-", ".bin", mountPoint());
		Files.write(staged.toPath(), data);
		// The portal upload path is refused the same way and registers no revision.
		int registered = portal.syncRevisions().size();
		assertEquals(449, mockMvc.perform(portalUpload(FULL_USER, staged, "q.txt")).andReturn().getResponse()
				.getStatus());
		assertEquals(registered, portal.syncRevisions().size());
	}

	@Test
	public void fullDiskIs507() throws Exception {
		byte[] data = "no room".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(data);
		// Only the declared file-size is huge while the bytes sent are few, so the 507 follows the
		// declared size, with nothing staged and no revision.
		MockHttpServletRequestBuilder request = agentParams(
				multipart("/sync/upload/file/").file(new MockMultipartFile("file", "n.txt", "text/plain", data)), USER,
				"dev-507", "n.txt", Long.MAX_VALUE / 2, md5);
		assertEquals(507, mockMvc.perform(request).andReturn().getResponse().getStatus());
		assertFalse(syncChunk("dev-507", md5).exists());
		assertTrue(revisions(USER, "n.txt").isEmpty());
	}

	@Test
	public void specialCharactersAre406() throws Exception {
		File staged = File.createTempFile("portal-", ".bin", mountPoint());
		Files.write(staged.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		int registered = portal.syncRevisions().size();
		// A colon in the portal file name is answered 406 with no portal registration; a < in the
		// cancel file name gets 406 as well.
		assertEquals(406, mockMvc.perform(portalUpload(USER, staged, "a:b.txt")).andReturn().getResponse()
				.getStatus());
		assertEquals(registered, portal.syncRevisions().size());
		assertEquals(406, mockMvc.perform(cancel(USER, "a<b.txt", "any")).andReturn().getResponse().getStatus());
	}

	@Test
	public void portalUploadTakesOnlyFilesOnTheGatewaysDiskAndNeedsTheRevisionId() throws Exception {
		// In the default temp folder, outside the mount point.
		File outside = File.createTempFile("portal-", ".bin");
		Files.write(outside.toPath(), "not staged by the portal".getBytes(StandardCharsets.UTF_8));
		int registered = portal.syncRevisions().size();
		assertEquals(406, mockMvc.perform(portalUpload(USER, outside, "outside.txt")).andReturn().getResponse()
				.getStatus());
		assertEquals(registered, portal.syncRevisions().size());

		// a portal that answers without the syncRevisionId header
		File staged = File.createTempFile("portal-", ".bin", mountPoint());
		Files.write(staged.toPath(), "no revision".getBytes(StandardCharsets.UTF_8));
		String portalUrl = PCHelperConstant.getPropertyFileValueForParacloudUrl();
		// Points at a portal path that answers without syncRevisionId; PCHelperConstant is static,
		// so the URL is restored in finally.
		PCHelperConstant.setPropertyFileValueParacloudUrl(portal.getUrl() + "/elsewhere");
		try {
			assertEquals(500, mockMvc.perform(portalUpload(USER, staged, "norev.txt")).andReturn().getResponse()
					.getStatus());
		} finally {
			PCHelperConstant.setPropertyFileValueParacloudUrl(portalUrl);
		}
		// No queue entry was saved under the literal id null, the text a missing header would give
		// once turned into a string.
		assertNull(mongoTemplate.findById("null", FileInfo.class, SYNC_QUEUE));
	}

	@Test
	public void failedStreamPartsAreNotAnsweredAsSuccess() throws Exception {
		byte[] data = "escaping part".getBytes(StandardCharsets.UTF_8);
		// Four ../ steps in the file name: the request answers 500 and no revision holds that
		// name.
		assertEquals(500, mockMvc.perform(post("/sync/upload/files/all").content(stream(USER, "dev-escape",
				"../../../../escaped.txt", data, DigestUtils.md5Hex(data)))).andReturn().getResponse().getStatus());
		assertTrue(revisions(USER, "../../../../escaped.txt").isEmpty());

		// a part that fails once read, then a good one
		byte[] bad = new String(stream(USER, "dev-parts", "bad.txt", data, DigestUtils.md5Hex(data)),
				StandardCharsets.UTF_8).replace("modified: 1700000000000", "modified: later")
						.getBytes(StandardCharsets.UTF_8);
		byte[] good = "good part".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		// The bad part has modified: later in place of the numeric time, so it fails only when its
		// headers are parsed; dropping the closing delimiter BOUNDARY--\r\n from it lets the good
		// stream follow in the same body, giving two parts and one closing delimiter.
		both.write(bad, 0, bad.length - (BOUNDARY + "--\r\n").length());
		both.write(stream(USER, "dev-parts", "good.txt", good, DigestUtils.md5Hex(good)));
		// One failed part makes the whole answer 500, yet the good part after it is still
		// registered exactly once.
		assertEquals(500, mockMvc.perform(post("/sync/upload/files/all").content(both.toByteArray())).andReturn()
				.getResponse().getStatus());
		onlyRevision(USER, "good.txt");
	}

	@Test
	public void streamSizesAreReadInAnyLocale() throws Exception {
		byte[] data = "comma locale".getBytes(StandardCharsets.UTF_8);
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma; the stream sizes must parse anyway, and
		// the JVM-wide default is put back in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(200, mockMvc.perform(post("/sync/upload/files/all")
					.content(stream(USER, "dev-locale", "de.txt", data, DigestUtils.md5Hex(data)))).andReturn()
					.getResponse().getStatus());
		} finally {
			Locale.setDefault(locale);
		}
		onlyRevision(USER, "de.txt");
	}

	/**
	 * Fills the form parameters the agent endpoints take; size is sent as its decimal text and
	 * modified as a fixed millisecond value, which the stream helper and the bad-part test match
	 * as text.
	 */
	private MockHttpServletRequestBuilder agentParams(MockHttpServletRequestBuilder request, String user,
			String device, String fileName, long size, String md5) {
		return request.param("cloudName", cloudName).param("userName", user).param("gatewayName", "PG1")
				.param("deviceUUID", device).param("osType", "Linux").param("file-name", fileName)
				.param("file-path", "/docs/").param("file-size", String.valueOf(size)).param("fileMD5", md5)
				.param("meta-data", "meta").param("is-exists", "false").param("is-folder", "false")
				.param("modified", "1700000000000").param("token", "t");
	}

	/** One call of the chunked upload; the file is c1 + c2 (or q1 + q2), "one" and "two". */
	private MockHttpServletRequestBuilder chunk(String user, String device, String fileName, String chunkName,
			String content) {
		byte[] data = content.getBytes(StandardCharsets.UTF_8);
		// The list comes from the name's first letter: c2 gives c1,c2 and q1 gives q1,q2;
		// file-size is fixed at 6 and fileMD5 is md5- plus the file name, not a digest of the
		// content.
		String list = chunkName.charAt(0) + "1," + chunkName.charAt(0) + "2";
		return agentParams(multipart("/sync/upload/file/chunks/")
				.file(new MockMultipartFile("file", chunkName, "application/octet-stream", data)), user, device,
				fileName, 6, "md5-" + fileName).param("originalFileName", fileName).param("chunkFileName", chunkName)
						.param("chunkFileMD5", DigestUtils.md5Hex(data)).param("fileChunkNames", list);
	}

	/** A PARABLUEOF stream of one normal file part. */
	private byte[] stream(String user, String device, String fileName, byte[] data, String md5) {
		return stream(user, device, fileName, data, md5, "b1");
	}

	private byte[] stream(String user, String device, String fileName, byte[] data, String md5, String batchId) {
		// LinkedHashMap keeps the headers in the order put here; part writes them with the data,
		// and the bytes end returns are the request body.
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("cloudName", cloudName);
		headers.put("userName", user);
		headers.put("gatewayName", "PG1");
		headers.put("deviceUUID", device);
		headers.put("osType", "Linux");
		headers.put("file-name", fileName);
		headers.put("file-path", "/docs/");
		headers.put("file-size", String.valueOf(data.length));
		headers.put("fileMD5", md5);
		headers.put("meta-data", "meta");
		headers.put("is-exists", "false");
		headers.put("is-folder", "false");
		headers.put("modified", "1700000000000");
		headers.put("backupBatchId", batchId);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, headers, data);
		return end(stream);
	}

	private MockHttpServletRequestBuilder portalUpload(String user, File staged, String fileName) throws Exception {
		// fileTmpPath is absolute so the endpoint can find the staged file; name and path are
		// Base64-encoded, and the size goes both in the JSON and in the file-size header.
		Map<String, Object> element = new LinkedHashMap<String, Object>();
		element.put("fileTmpPath", staged.getAbsolutePath());
		element.put("fileName", encode(fileName));
		element.put("fileCompletePath", encode("/docs/"));
		element.put("fileSize", staged.length());
		element.put("userName", user);
		element.put("gatewayName", "PG1");
		return post("/cloud/" + cloudName + "/sync/portal/new/upload/file/").contentType(MediaType.APPLICATION_JSON)
				.content(new ObjectMapper().writeValueAsBytes(element)).header("file-size", staged.length())
				.header("token", "t").header("is-exists", "false").header("is-folder", "false")
				.header("is-base-folder", "false");
	}

	private MockHttpServletRequestBuilder cancel(String user, String fileName, String chunkName) {
		// The chunk name travels in the fileMD5 header.
		return post("/cloud/" + cloudName + "/sync/portal/upload/cancel/").param("userName", user)
				.param("file-name", fileName).param("file-path", "/docs/").header("fileMD5", chunkName);
	}

	private MockHttpServletRequestBuilder delete(String backupId) {
		return get("/sync/delete/file").param("cloudName", cloudName).param("userName", USER)
				.param("gatewayName", "PG1").param("backupId", backupId);
	}

	private static String encode(String text) {
		// UTF-8 bytes encoded as a Base64 string.
		return Base64.encodeBase64String(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The portal stages the files it uploads on the gateway's own disk. */
	private static File mountPoint() {
		return new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
	}

	private String syncPath() {
		// Callers append device names directly, so this path is used as ending with a separator.
		return PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName);
	}

	private File syncChunk(String device, String chunkName) {
		return new File(syncPath() + device + "/chunk/" + chunkName);
	}

	/**
	 * All revisions for the user and file name, whatever the device.
	 */
	private List<FileRevision> revisions(String user, String fileName) {
		return mongoTemplate.find(Query.query(Criteria.where("userName").is(user).and("fileName").is(fileName)),
				FileRevision.class);
	}

	/**
	 * Asserts exactly one revision with a consolidated image id and returns it, so tests also call
	 * it just for the assertion.
	 */
	private FileRevision onlyRevision(String user, String fileName) {
		List<FileRevision> revisions = revisions(user, fileName);
		assertEquals(1, revisions.size());
		assertNotNull(revisions.get(0).getConsolidatedImage().getId());
		return revisions.get(0);
	}

	private long syncOverviewUsedSize() {
		Document overview = mongoTemplate.findOne(new Query(), Document.class, "syncOverview");
		// 0 when no syncOverview document exists; the Number cast reads usedSize whether it is
		// stored as int or long.
		return overview == null ? 0 : ((Number) overview.get("usedSize")).longValue();
	}
}
