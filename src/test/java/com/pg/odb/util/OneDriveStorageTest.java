/*
 * Pushes chunks to OneDrive for Business, restores them and deletes them against a GraphStub HTTP
 * server that is started once per class on a free port, on two paths: the Graph client path and
 * the stored-token path through OneDriveUtil.uploadToODB. startGraph starts the server and adds
 * two mailboxes, one per path. setUp points PCHelperConstant's Graph base URL at the server before
 * each test and saves the matching users if they are missing, and stopGraph puts the earlier URL
 * back. Each test checks its result by reading the server's state (find, getContent, exists) and
 * its request log (requested), and checks whether a temp file is still held open.
 */
package com.pg.odb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.GatewayTestSupport;
import com.pg.dao.OneDriveDao;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.GraphDownloadService;
import com.pg.service.Office365DownloadService;
import com.pg.service.Office365UploadService;
import com.pg.service.impl.GraphDownloadServiceImpl;
import com.pg.service.impl.GraphUploadServiceImpl;
import com.pg.service.impl.Office365DownloadServiceImplData;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.zallavia.pcbd.domain.User;

import okhttp3.Request;

import pgstubs.GraphStub;

/**
 * OneDrive for Business as the storage of chunks, against the Graph stand-in: a chunk is pushed (small: one PUT; over
 * 4,000,000 bytes: an upload session), restored and deleted, on the Graph path (OneDriveUtil, GraphUploadService,
 * GraphDownloadService) and on the stored-token path (OneDriveUtil, Office365UploadServiceImpl,
 * Office365DownloadService). The "ODB Enabled" licence that guards these calls in CloudSupportServiceImpl stays unset;
 * the test calls what it guards.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/applicationContext.xml")
public class OneDriveStorageTest {

	/**
	 * Each path gets its own user and mailbox, so files pushed on one path never show up in the
	 * other's PB drive.
	 */
	private static final String GRAPH_USER = "odb-carol";
	private static final String GRAPH_MAIL = "odb.carol@example.org";
	private static final String TOKEN_USER = "odb-dave";
	private static final String TOKEN_MAIL = "odb.dave@example.org";
	/**
	 * The device id whose MD5 gives the chunk folder name; see deviceFolder().
	 */
	private static final String DEVICE = "odb-dev-1";

	/**
	 * Shared by every test in the class; it is started in startGraph and stopped in stopGraph.
	 */
	private static GraphStub graph;
	/**
	 * Taken before any setUp changes the URL, so stopGraph can restore the value other test
	 * classes expect.
	 */
	private static String previousGraphBaseUrl;

	/**
	 * Each test's chunk files are created here and removed after the test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private GraphDownloadService graphDownloadService;
	@Autowired
	private Office365DownloadService office365DownloadService;
	@Autowired
	private Office365UploadService office365UploadService;
	@Autowired
	private GraphUploadServiceImpl graphUploadService;
	@Autowired
	private OneDriveDao oneDriveDao;

	/**
	 * GatewayTestSupport.init() runs before the server starts; start(0) lets the server take any
	 * free port.
	 */
	@BeforeClass
	public static void startGraph() throws Exception {
		GatewayTestSupport.init();
		graph = new GraphStub();
		graph.start(0);
		graph.addUser(GRAPH_MAIL);
		graph.addUser(TOKEN_MAIL);
		previousGraphBaseUrl = PCHelperConstant.getGraphBaseUrl();
	}

	@AfterClass
	public static void stopGraph() {
		PCHelperConstant.setGraphBaseUrl(previousGraphBaseUrl);
		graph.stop();
	}

	@Before
	public void setUp() {
		// Set again before every test because unreachableGraphEndsThePushAndTheDriveLookup points
		// the URL at a dead port.
		PCHelperConstant.setGraphBaseUrl(graph.getGraphBaseUrl());
		// saveUser inserts only missing users, so running setUp for each test does not create
		// duplicates.
		saveUser(GRAPH_USER, GRAPH_MAIL);
		saveUser(TOKEN_USER, TOKEN_MAIL);
	}

	@Test
	public void smallChunkGoesToOneDriveAndBack() throws Exception {
		// 100000 bytes is below the 4,000,000-byte limit, so the push takes a single PUT.
		graphRoundTrip("chunk-small", 100000);
	}

	@Test
	public void chunkOverFourMillionBytesGoesThroughAnUploadSession() throws Exception {
		// 4,500,000 bytes is over the limit, so the request log must contain a createUploadSession
		// call.
		graphRoundTrip("chunk-large", 4500000);
		assertTrue(requested("createUploadSession"));
	}

	/** A stored retry policy whose backoff type no case names (lowercase) retries with its fixed delay. */
	@Test
	public void chunkGoesToOneDriveAndBackWithALowercaseStoredRetryPolicy() throws Exception {
		// The backoff type "fixed" is lowercase, with a delay of 1 second and at most 1 retry; the
		// policy is removed in finally by the same policyName so later tests do not use it.
		RetryPolicyTable policy = new RetryPolicyTable();
		policy.setPolicyName("");
		policy.setBackoffType("fixed");
		policy.setDelayInSecs(1);
		policy.setMaxRetries(1);
		mongoTemplate.save(policy);
		try {
			graphRoundTrip("chunk-policy", 1000);
		} finally {
			mongoTemplate.remove(Query.query(Criteria.where("policyName").is("")), RetryPolicyTable.class);
		}
	}

	@Test
	public void storedTokenPathPushesRestoresAndDeletesAChunk() throws Exception {
		// The token path needs the server's SharePoint URL and an access token set on the token.
		// 200000 bytes stays under the session limit.
		byte[] data = randomBytes(200000);
		PciAuthorizationTokenElement token = token(TOKEN_USER, TOKEN_MAIL);
		token.setSharePointUrl(graph.getSharePointUrl());
		token.setAccessToken("stored-access-token");

		FileStatusElement pushed = OneDriveUtil.getInstance().uploadToODB(token, false, new FileStatusElement(),
				file(data), null, DEVICE, TOKEN_USER, "PG1", "chunk-token", false);
		assertTrue(pushed.isUploadStatus());
		// The push must report the mailbox it used, store exactly one item under the encoded name
		// with the same bytes, and call the folder's /ItemCount endpoint.
		assertEquals(TOKEN_MAIL, pushed.getOdbLoginId());
		List<String> stored = graph.find(TOKEN_MAIL, GraphStub.PB, pushed.getEncodedFileName());
		assertEquals(1, stored.size());
		assertArrayEquals(data, graph.getContent(TOKEN_MAIL, GraphStub.PB, stored.get(0)));
		assertTrue(requested("/ItemCount"));

		// The restore uses the encoded name together with the folder recorded at push time,
		// through chunkFile(pushed).
		BufferedInputStream restored = office365DownloadService.downloadFileFromOneDrive(token,
				pushed.getEncodedFileName(), chunkFile(pushed), DEVICE, user(TOKEN_USER), 0L);
		assertArrayEquals(data, IOUtils.toByteArray(restored));

		// The delete needs the folder the push chose (cloudStoragePath); afterwards the item found
		// earlier must be gone.
		FileStatusElement deleted = OneDriveUtil.getInstance().deleteFromODB(token, pushed.getEncodedFileName(),
				pushed.getCloudStoragePath(), DEVICE);
		assertTrue(deleted.isDeleteStatus());
		assertFalse(graph.exists(TOKEN_MAIL, GraphStub.PB, stored.get(0)));
	}

	@Test
	public void pbDriveIsFoundByItsWebUrl() {
		GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
		String pbDrive = graph.getDriveId(GRAPH_MAIL, GraphStub.PB);
		// Both lookups, with and without the error code, must return the id of the PB drive.
		assertEquals(pbDrive, GraphDownloadServiceImpl.getPBFolderItemId(graphClient, GRAPH_MAIL));
		assertEquals(pbDrive, GraphDownloadServiceImpl.getPBFolderItemIdWithErrorCode(graphClient, GRAPH_MAIL));
	}

	@Test
	public void chunkInTheNextFolderIsFoundForDelete() {
		// The chunk is placed in folder 3 while the caller passes folder 2, so the delete lookup
		// must search the next folder as well.
		String id = graph.addFile(GRAPH_MAIL, GraphStub.PB, deviceFolder() + "/3/chunk-moved", randomBytes(10));
		assertEquals(id, graphUploadService.getItemIdForPathToDelete(token(GRAPH_USER, GRAPH_MAIL), "chunk-moved", "2",
				DEVICE, graph.getDriveId(GRAPH_MAIL, GraphStub.PB)));
	}

	@Test
	public void folderWithAnApostropheIsCounted() {
		graph.addFile(TOKEN_MAIL, GraphStub.PB, deviceFolder() + "/O'Neil/chunk-a", randomBytes(10));
		PciAuthorizationTokenElement token = token(TOKEN_USER, TOKEN_MAIL);
		token.setSharePointUrl(graph.getSharePointUrl());
		// The apostrophe in the folder name must not break the count: the folder holds one file.
		assertEquals(1, office365UploadService.getCountOfFilesInFolder(token, "O'Neil", DEVICE));
	}

	@Test
	public void serviceAccountGetsTheCloudsToken() {
		PciAuthorizationTokenElement token = token(TOKEN_USER, TOKEN_MAIL);
		// With serviceAcct set, the token's own (unset) access token is not used; the access token
		// must be the one stored in the first PciAuthorizationTokens record.
		token.setServiceAcct(true);
		assertEquals(mongoTemplate.findOne(new Query(), PciAuthorizationTokens.class).getAccessToken(),
				oneDriveDao.getOneDriveAccessToken(token));
	}

	@Test
	public void directUploadReleasesALargeFileAndAnUnknownAccountFails() throws Exception {
		// 4,500,000 bytes goes to the Documents drive under restore/restored.bin. Afterwards the
		// file must no longer be open in this process, and a mailbox the server does not know must
		// give a failed status rather than an exception.
		File file = file(randomBytes(4500000));
		assertTrue(graphUploadService.uploadToOneDriveUsingGraph(null, token(GRAPH_USER, GRAPH_MAIL), file,
				"restored.bin", GRAPH_MAIL, GRAPH_USER, "restore", GraphUploadServiceImpl.getOkHttpClient())
				.isUploadStatus());
		assertTrue(graph.exists(GRAPH_MAIL, GraphStub.DOCUMENTS, "restore/restored.bin"));
		assertFalse(isOpen(file));
		assertFalse(graphUploadService.uploadToOneDriveUsingGraph(null, token(GRAPH_USER, "nobody@example.org"), file,
				"restored.bin", "nobody@example.org", GRAPH_USER, "restore", GraphUploadServiceImpl.getOkHttpClient())
				.isUploadStatus());
	}

	/** network down: the push and the drive lookup give up instead of retrying for ever */
	@Test(timeout = 60000)
	public void unreachableGraphEndsThePushAndTheDriveLookup() throws Exception {
		// A port on which nothing listens, so every Graph call fails to connect; the failed push
		// leaves the encoded file name empty.
		PCHelperConstant.setGraphBaseUrl(unreachable());
		FileStatusElement pushed = graphUploadService.uploadFileToODB(null, token("odb-unreachable", GRAPH_MAIL),
				file(randomBytes(100)), "1", DEVICE, "PG1", "chunk-unreachable", new FileStatusElement(), "drive-x",
				OneDriveUtil.getGraphClient(), GraphUploadServiceImpl.getOkHttpClient());
		assertEquals("", pushed.getEncodedFileName());

		Office365DownloadServiceImplData lookup = new Office365DownloadServiceImplData();
		lookup.setAccountId(GRAPH_MAIL);
		// a cancelled job: the wait before the next try ends at once
		Thread.currentThread().interrupt();
		try {
			assertEquals("", lookup.getPBFolderItemId());
		} finally {
			Thread.interrupted();
		}
	}

	/**
	 * Once the folder in use is counted full (4000), the next chunk goes to the next folder and that folder is stored
	 * as the user's, also when the next folder already holds a chunk: on the Graph and on the stored-token path.
	 */
	@Test
	public void chunkAfterAFullFolderGoesToTheNextFolderThatHoldsSome() throws Exception {
		String nextFolder = deviceFolder() + "/2/";
		OneDriveUtil util = OneDriveUtil.getInstance();
		// Both users start in folder 1 with a count of 4000, which the code treats as full, so the
		// next push must move on to folder 2 even though folder 2 already holds a chunk from the
		// lines below.
		util.userCountMap.put(GRAPH_USER, util.new UserOdbElement(4000, System.currentTimeMillis(), "1"));
		util.userCountMap.put(TOKEN_USER, util.new UserOdbElement(4000, System.currentTimeMillis(), "1"));
		graph.addFile(GRAPH_MAIL, GraphStub.PB, nextFolder + "earlier-graph-chunk", randomBytes(10));
		graph.addFile(TOKEN_MAIL, GraphStub.PB, nextFolder + "earlier-token-chunk", randomBytes(10));
		PciAuthorizationTokenElement token = token(TOKEN_USER, TOKEN_MAIL);
		token.setSharePointUrl(graph.getSharePointUrl());
		try {
			FileStatusElement graphPushed = util.uploadToODBUsingGraph(token(GRAPH_USER, GRAPH_MAIL), false,
					new FileStatusElement(), file(randomBytes(100)), null, DEVICE, GRAPH_USER, "PG1", "chunk-next-graph",
					OneDriveUtil.getPBFolderItemIdWithErrorCode(GRAPH_MAIL), OneDriveUtil.getGraphClient(),
					GraphUploadServiceImpl.getOkHttpClient());
			FileStatusElement tokenPushed = util.uploadToODB(token, false, new FileStatusElement(),
					file(randomBytes(100)), null, DEVICE, TOKEN_USER, "PG1", "chunk-next-token", false);

			// Both pushes must land in folder 2 and store "2" as the user's cloudBkpStoragePath.
			assertEquals("2", graphPushed.getCloudStoragePath());
			assertTrue(graph.exists(GRAPH_MAIL, GraphStub.PB, nextFolder + graphPushed.getEncodedFileName()));
			assertEquals("2", user(GRAPH_USER).getCloudBkpStoragePath());
			assertEquals("2", tokenPushed.getCloudStoragePath());
			assertTrue(graph.exists(TOKEN_MAIL, GraphStub.PB, nextFolder + tokenPushed.getEncodedFileName()));
			assertEquals("2", user(TOKEN_USER).getCloudBkpStoragePath());
		} finally {
			// The entries are removed so that other tests do not start from a full folder 1.
			util.userCountMap.remove(GRAPH_USER);
			util.userCountMap.remove(TOKEN_USER);
		}
	}

	/** as CloudSupportServiceImpl does on a cloud with graphApiEnabled 1: push, restore, delete */
	private void graphRoundTrip(String chunkName, int size) throws Exception {
		byte[] data = randomBytes(size);
		// The drive id is looked up through OneDriveUtil and must equal the server's PB drive
		// before it is used for the push, the restore and the delete.
		String driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(GRAPH_MAIL);
		assertEquals(graph.getDriveId(GRAPH_MAIL, GraphStub.PB), driveId);
		PciAuthorizationTokenElement token = token(GRAPH_USER, GRAPH_MAIL);

		File file = file(data);
		FileStatusElement pushed = OneDriveUtil.getInstance().uploadToODBUsingGraph(token, false,
				new FileStatusElement(), file, null, DEVICE, GRAPH_USER, "PG1", chunkName, driveId,
				OneDriveUtil.getGraphClient(), GraphUploadServiceImpl.getOkHttpClient());
		assertTrue(pushed.isUploadStatus());
		// The push must close the file it read; isOpen checks this through /proc/self/fd.
		assertFalse(isOpen(file));
		List<String> stored = graph.find(GRAPH_MAIL, GraphStub.PB, pushed.getEncodedFileName());
		assertEquals(1, stored.size());
		// The stored path ends with /<chosen folder>/<encoded name>, so the folder recorded in
		// pushed is where the chunk really lies.
		assertTrue(stored.get(0).endsWith("/" + pushed.getCloudStoragePath() + "/" + pushed.getEncodedFileName()));
		assertArrayEquals(data, graph.getContent(GRAPH_MAIL, GraphStub.PB, stored.get(0)));

		FileStatusElement status = new FileStatusElement();
		// The priority download reads the drive id from the status object as well as from its own
		// argument.
		status.setDriveId(driveId);
		BufferedInputStream restored = graphDownloadService.downloadFileFromOneDriveWithPriority(token,
				pushed.getEncodedFileName(), chunkFile(pushed), DEVICE, GRAPH_USER, driveId, user(GRAPH_USER), status,
				OneDriveUtil.getGraphClient(), GraphUploadServiceImpl.getOkHttpClient());
		assertArrayEquals(data, IOUtils.toByteArray(restored));

		FileStatusElement deleted = OneDriveUtil.getInstance().deleteFromODBUsingGraph(token,
				pushed.getEncodedFileName(), pushed.getCloudStoragePath(), DEVICE, driveId);
		assertTrue(deleted.isDeleteStatus());
		assertFalse(graph.exists(GRAPH_MAIL, GraphStub.PB, stored.get(0)));
	}

	/**
	 * Inserts a user with this name and mail only when no user with the name exists yet.
	 */
	private void saveUser(String userName, String mail) {
		if (user(userName) == null) {
			User user = new User();
			user.setUserName(userName);
			user.setEmailId(mail);
			mongoTemplate.save(user);
		}
	}

	private User user(String userName) {
		return mongoTemplate.findOne(Query.query(Criteria.where("userName").is(userName)), User.class);
	}

	/**
	 * The token has no SharePoint URL and no access token; tests on the stored-token path set both
	 * themselves.
	 */
	private static PciAuthorizationTokenElement token(String userName, String mail) {
		PciAuthorizationTokenElement token = new PciAuthorizationTokenElement();
		token.setCloudName("pgcloud");
		token.setUserName(userName);
		token.setAccountId(mail);
		return token;
	}

	/**
	 * Carries the folder and the encoded name from the push, which is what the restore needs to
	 * find the chunk.
	 */
	private static ChunkFile chunkFile(FileStatusElement pushed) {
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setCloudStoragePath(pushed.getCloudStoragePath());
		chunkFile.setfSPath(pushed.getEncodedFileName());
		return chunkFile;
	}

	private File file(byte[] data) throws Exception {
		File file = temp.newFile();
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * Random is seeded with the size, so a given size always gives the same bytes.
	 */
	private static byte[] randomBytes(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	/** the chunks' folder of DEVICE, as the services name it */
	private static String deviceFolder() {
		// The MD5 hex string of DEVICE is encoded as bytes in the platform charset; its first 8
		// bytes are read as a big-endian long and printed in radix 36, which gives a leading "-"
		// when the long is negative.
		return Long.toString(ByteBuffer.wrap(MD5Generator.generateMD5OfString(DEVICE).getBytes()).getLong(), 36);
	}

	private static String unreachable() throws IOException {
		// The socket binds a free port and is closed at once, so nothing listens on that port when
		// it is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + GraphStub.VERSION;
		}
	}

	/** whether this process still holds the file open (Linux) */
	private static boolean isOpen(File file) throws IOException {
		// listFiles returns null where /proc does not exist; the method then answers false.
		File[] descriptors = new File("/proc/self/fd").listFiles();
		for (File descriptor : descriptors == null ? new File[0] : descriptors) {
			try {
				// Each descriptor's link target is compared with the canonical path of the file; a
				// descriptor closed during the loop throws an exception and is skipped.
				if (Files.readSymbolicLink(descriptor.toPath()).equals(file.getCanonicalFile().toPath())) {
					return true;
				}
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return false;
	}

	/**
	 * Substring match against every request the server has logged so far in this class, not only
	 * in the current test.
	 */
	private static boolean requested(String part) {
		for (String request : graph.getRequests()) {
			if (request.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
