package com.pg.odb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.lang.reflect.Method;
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

import com.pg.GatewayTestSupport;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.GraphDownloadService;
import com.pg.service.Office365DownloadService;
import com.pg.service.impl.GraphUploadServiceImpl;
import com.zallavia.pcbd.domain.User;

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

	private static final String GRAPH_USER = "odb-carol";
	private static final String GRAPH_MAIL = "odb.carol@example.org";
	private static final String TOKEN_USER = "odb-dave";
	private static final String TOKEN_MAIL = "odb.dave@example.org";
	private static final String DEVICE = "odb-dev-1";

	private static GraphStub graph;
	private static String previousGraphBaseUrl;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private GraphDownloadService graphDownloadService;
	@Autowired
	private Office365DownloadService office365DownloadService;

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
		PCHelperConstant.setGraphBaseUrl(graph.getGraphBaseUrl());
		saveUser(GRAPH_USER, GRAPH_MAIL);
		saveUser(TOKEN_USER, TOKEN_MAIL);
	}

	@Test
	public void smallChunkGoesToOneDriveAndBack() throws Exception {
		graphRoundTrip("chunk-small", 100000);
	}

	@Test
	public void chunkOverFourMillionBytesGoesThroughAnUploadSession() throws Exception {
		graphRoundTrip("chunk-large", 4500000);
		assertTrue(requested("createUploadSession"));
	}

	@Test
	public void storedTokenPathPushesRestoresAndDeletesAChunk() throws Exception {
		byte[] data = randomBytes(200000);
		PciAuthorizationTokenElement token = token(TOKEN_USER, TOKEN_MAIL);
		token.setSharePointUrl(graph.getSharePointUrl());
		token.setAccessToken("stored-access-token");

		FileStatusElement pushed = OneDriveUtil.getInstance().uploadToODB(token, false, new FileStatusElement(),
				file(data), null, DEVICE, TOKEN_USER, "PG1", "chunk-token", false);
		assertTrue(pushed.isUploadStatus());
		assertEquals(TOKEN_MAIL, pushed.getOdbLoginId());
		List<String> stored = graph.find(TOKEN_MAIL, GraphStub.PB, pushed.getEncodedFileName());
		assertEquals(1, stored.size());
		assertArrayEquals(data, graph.getContent(TOKEN_MAIL, GraphStub.PB, stored.get(0)));
		assertTrue(requested("/ItemCount"));

		BufferedInputStream restored = office365DownloadService.downloadFileFromOneDrive(token,
				pushed.getEncodedFileName(), chunkFile(pushed), DEVICE, user(TOKEN_USER), 0L);
		assertArrayEquals(data, IOUtils.toByteArray(restored));

		FileStatusElement deleted = OneDriveUtil.getInstance().deleteFromODB(token, pushed.getEncodedFileName(),
				pushed.getCloudStoragePath(), DEVICE);
		assertTrue(deleted.isDeleteStatus());
		assertFalse(graph.exists(TOKEN_MAIL, GraphStub.PB, stored.get(0)));
	}

	/**
	 * Once the folder in use is counted full (4000), the next chunk goes to the next folder and that folder is stored
	 * as the user's, also when the next folder already holds a chunk: on the Graph and on the stored-token path.
	 */
	@Test
	public void chunkAfterAFullFolderGoesToTheNextFolderThatHoldsSome() throws Exception {
		Method deviceFolder = OneDriveUtil.class.getDeclaredMethod("getUniqueODUserFolder", String.class);
		deviceFolder.setAccessible(true);
		String nextFolder = deviceFolder.invoke(null, DEVICE) + "/2/";
		OneDriveUtil util = OneDriveUtil.getInstance();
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

			assertEquals("2", graphPushed.getCloudStoragePath());
			assertTrue(graph.exists(GRAPH_MAIL, GraphStub.PB, nextFolder + graphPushed.getEncodedFileName()));
			assertEquals("2", user(GRAPH_USER).getCloudBkpStoragePath());
			assertEquals("2", tokenPushed.getCloudStoragePath());
			assertTrue(graph.exists(TOKEN_MAIL, GraphStub.PB, nextFolder + tokenPushed.getEncodedFileName()));
			assertEquals("2", user(TOKEN_USER).getCloudBkpStoragePath());
		} finally {
			util.userCountMap.remove(GRAPH_USER);
			util.userCountMap.remove(TOKEN_USER);
		}
	}

	/** as CloudSupportServiceImpl does on a cloud with graphApiEnabled 1: push, restore, delete */
	private void graphRoundTrip(String chunkName, int size) throws Exception {
		byte[] data = randomBytes(size);
		String driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(GRAPH_MAIL);
		assertEquals(graph.getDriveId(GRAPH_MAIL, GraphStub.PB), driveId);
		PciAuthorizationTokenElement token = token(GRAPH_USER, GRAPH_MAIL);

		FileStatusElement pushed = OneDriveUtil.getInstance().uploadToODBUsingGraph(token, false,
				new FileStatusElement(), file(data), null, DEVICE, GRAPH_USER, "PG1", chunkName, driveId,
				OneDriveUtil.getGraphClient(), GraphUploadServiceImpl.getOkHttpClient());
		assertTrue(pushed.isUploadStatus());
		List<String> stored = graph.find(GRAPH_MAIL, GraphStub.PB, pushed.getEncodedFileName());
		assertEquals(1, stored.size());
		assertTrue(stored.get(0).endsWith("/" + pushed.getCloudStoragePath() + "/" + pushed.getEncodedFileName()));
		assertArrayEquals(data, graph.getContent(GRAPH_MAIL, GraphStub.PB, stored.get(0)));

		FileStatusElement status = new FileStatusElement();
		status.setDriveId(driveId);
		BufferedInputStream restored = graphDownloadService.downloadFileFromOneDriveWithPriority1(token,
				pushed.getEncodedFileName(), chunkFile(pushed), DEVICE, GRAPH_USER, driveId, user(GRAPH_USER), status,
				OneDriveUtil.getGraphClient(), GraphUploadServiceImpl.getOkHttpClient());
		assertArrayEquals(data, IOUtils.toByteArray(restored));

		FileStatusElement deleted = OneDriveUtil.getInstance().deleteFromODBUsingGraph(token,
				pushed.getEncodedFileName(), pushed.getCloudStoragePath(), DEVICE, driveId);
		assertTrue(deleted.isDeleteStatus());
		assertFalse(graph.exists(GRAPH_MAIL, GraphStub.PB, stored.get(0)));
	}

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

	private static PciAuthorizationTokenElement token(String userName, String mail) {
		PciAuthorizationTokenElement token = new PciAuthorizationTokenElement();
		token.setCloudName("pgcloud");
		token.setUserName(userName);
		token.setAccountId(mail);
		return token;
	}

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

	private static byte[] randomBytes(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	private static boolean requested(String part) {
		for (String request : graph.getRequests()) {
			if (request.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
