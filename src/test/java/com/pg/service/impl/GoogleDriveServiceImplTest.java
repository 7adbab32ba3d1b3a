/*
 * Checks GoogleDriveServiceImpl's upload, count, download and delete calls against a local
 * DriveStub HTTP server, mostly through GoogleDriveUtil the way the gateway calls it. startDrive
 * runs once before all tests: it starts the stub, points PCHelperConstant's Drive root URL at it
 * and injects the shared service into util. stopDrive restores the URL and stops the server
 * afterwards. All tests share one stub and one util, so files and counts from one test stay around
 * for the next. Each test therefore uses its own user name and folder names.
 */
package com.pg.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.User;

import pgstubs.DriveStub;

/** GoogleDriveServiceImpl against the Drive stand-in, called the way GoogleDriveUtil calls it. */
public class GoogleDriveServiceImplTest {

	private static final String DEVICE_UUID = "device-1";

	private static DriveStub drive;
	private static String defaultRootUrl;
	/**
	 * This same instance is injected into util in startDrive, so direct calls and calls through
	 * util reach one object.
	 */
	private static GoogleDriveServiceImpl service = new GoogleDriveServiceImpl();
	/**
	 * Held statically, so the userCountMap entry set by reflection in one test is still there in
	 * later tests.
	 */
	private static GoogleDriveUtil util = GoogleDriveUtil.getInstance();

	/**
	 * Each test gets a fresh directory, so chunk files named alike in different tests do not
	 * collide.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startDrive() throws IOException {
		drive = new DriveStub();
		// Port 0 lets the OS pick a free port; getUrl then reports the real one.
		drive.start(0);
		// Saved so that stopDrive can put the original URL back for other test classes in the same
		// JVM.
		defaultRootUrl = PCHelperConstant.getGoogleDriveRootUrl();
		PCHelperConstant.setGoogleDriveRootUrl(drive.getUrl());
		util.setGoogleDriveService(service);
	}

	@AfterClass
	public static void stopDrive() {
		PCHelperConstant.setGoogleDriveRootUrl(defaultRootUrl);
		drive.stop();
	}

	@Test
	public void uploadedChunksAreCountedInTheirFolderDownloadedAndDeleted() throws IOException {
		// The folder id becomes the user's gdParentFolderId, which is why the stored paths below
		// start with user-a/.
		String parentId = drive.createFolder("root", "user-a");
		User user = user("user-a", "1/2", parentId);
		PciAuthorizationTokenElement token = token("user-a");
		byte[] first = randomBytes(300000);
		byte[] second = randomBytes(1000);

		FileStatusElement firstStatus = util.uploadToGD(token, false, new FileStatusElement(), chunk("chunkA", first),
				"", "chunkA", DEVICE_UUID, user);
		FileStatusElement secondStatus = util.uploadToGD(token, false, new FileStatusElement(),
				chunk("chunkB", second), "", "chunkB", DEVICE_UUID, user);

		assertTrue(firstStatus.isUploadStatus());
		// The path comes from the user's cloudBkpStoragePath "1/2", which nests as folder 2 inside
		// folder 1.
		assertEquals("1/2", firstStatus.getCloudStoragePath());
		assertEquals("user-a/1/2/chunkA", drive.pathOf(firstStatus.getFileId()));
		assertEquals("user-a/1/2/chunkB", drive.pathOf(secondStatus.getFileId()));
		assertEquals(2, service.getCountOfFilesInFolder(token, "1/2", DEVICE_UUID, "user-a", parentId));
		// Folder 1 holds only folder 2, not chunks, and no top-level folder 2 exists, so both
		// counts are 0.
		assertEquals(0, service.getCountOfFilesInFolder(token, "1", DEVICE_UUID, "user-a", parentId));
		assertEquals(0, service.getCountOfFilesInFolder(token, "2", DEVICE_UUID, "user-a", parentId));

		assertArrayEquals(first, read(util.downloadFileFromGD(token, firstStatus.getFileId(), false)));
		assertArrayEquals(second, read(util.downloadFileFromGD(token, secondStatus.getFileId(), false)));

		assertTrue(util.deleteFromGD(token, firstStatus.getFileId(), false));
		assertNull(drive.get(firstStatus.getFileId()));
		// The count drops from 2 to 1 once chunkA is removed from the stub.
		assertEquals(1, service.getCountOfFilesInFolder(token, "1/2", DEVICE_UUID, "user-a", parentId));
	}

	/**
	 * Once the folder in use is counted full (5000), the chunk goes to the next folder, stored as the user's, also
	 * when that folder already holds files; a folder the count moved on to is used over the stored one.
	 */
	@Test
	public void chunkAfterAFullFolderGoesToTheNextFolder() throws Exception {
		// A null parent folder id puts this user's folders directly under the Drive root.
		User user = user("user-e", "4", null);
		PciAuthorizationTokenElement token = token("user-e");
		// Seeds folder 5 with a file beforehand, so the next folder is already non-empty when the
		// full folder is left.
		service.uploadFileToGD("token", token, chunk("earlier", randomBytes(10)), "5", "earlier", DEVICE_UUID, null);
		// userCountMap is private, so reflection is used to preset the count without uploading
		// 5000 chunks.
		Field field = GoogleDriveUtil.class.getDeclaredField("userCountMap");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, GoogleDriveUtil.UserOdbElement> counts = (Map<String, GoogleDriveUtil.UserOdbElement>) field
				.get(util);
		// Sets user-e's count to 5000 in folder "4", the folder stored for the user.
		counts.put("user-e", util.new UserOdbElement(5000, System.currentTimeMillis(), "4"));

		FileStatusElement next = util.uploadToGD(token, false, new FileStatusElement(), chunk("chunkF",
				randomBytes(20)), "", "chunkF", DEVICE_UUID, user);
		assertEquals("5", next.getCloudStoragePath());
		assertEquals("5/chunkF", drive.pathOf(next.getFileId()));
		// The proxy built in user() handles updateUserStoragePath, so the stored path visibly
		// moves from "4" to "5".
		assertEquals("5", user.getCloudBkpStoragePath());

		// The user still stores "5", but the count entry now says "6", and chunkG lands in
		// 6/chunkG.
		counts.get("user-e").setPath("6");
		FileStatusElement moved = util.uploadToGD(token, false, new FileStatusElement(), chunk("chunkG",
				randomBytes(30)), "", "chunkG", DEVICE_UUID, user);
		assertEquals("6/chunkG", drive.pathOf(moved.getFileId()));
	}

	@Test
	public void uploadWithoutParentFolderGoesUnderTheDriveRoot() throws IOException {
		String fileId = service.uploadFileToGD("token", token("user-b"), chunk("chunkC", randomBytes(10)), "7",
				"chunkC", DEVICE_UUID, null);

		assertEquals("7/chunkC", drive.pathOf(fileId));
		// An empty parent id counts under the Drive root, the same place the null parent uploaded
		// to.
		assertEquals(1, service.getCountOfFilesInFolder(token("user-b"), "7", DEVICE_UUID, "user-b", ""));
	}

	@Test
	public void missingFileDownloadsAsNullAndDeletesAsGone() {
		assertNull(util.downloadFileFromGD(token("user-c"), "unknown-id", false));
		// Deleting an id the stub answers 404 for still reports true, so an already-gone file
		// counts as deleted.
		assertTrue(util.deleteFromGD(token("user-c"), "unknown-id", false));
	}

	@Test
	public void missingFolderCountsZeroAndDriveErrorsFailTheUpload() throws IOException {
		PciAuthorizationTokenElement noToken = token("user-d");
		// Without an access token no bearer header can be sent, so the stub answers 401 for these
		// calls.
		noToken.setAccessToken(null);

		// A folder that does not exist counts as 0, while the 401 below gives -1.
		assertEquals(0, service.getCountOfFilesInFolder(token("user-d"), "9/9", DEVICE_UUID, "user-d", ""));
		assertEquals(-1, service.getCountOfFilesInFolder(noToken, "1", DEVICE_UUID, "user-d", ""));
		assertNull(service.uploadFileToGD(null, noToken, chunk("chunkD", randomBytes(10)), "1", "chunkD", DEVICE_UUID,
				""));
		// The stub answers 404 for the unknown parent, and the upload returns null.
		assertNull(service.uploadFileToGD("token", token("user-d"), chunk("chunkE", randomBytes(10)), "1", "chunkE",
				DEVICE_UUID, "unknown-parent"));
		assertFalse(service.deleteFromGD(noToken, "unknown-id", false));
	}

	private static User user(String userName, String storagePath, String gdParentFolderId) {
		User user = new User();
		user.setUserName(userName);
		user.setEmailId(userName + "@example.com");
		user.setCloudBkpStoragePath(storagePath);
		user.setGdParentFolderId(gdParentFolderId);
		// Each call replaces util's UtilService, so only the user built last is answered. It
		// answers getUserInfoByName and updateUserStoragePath, keyed by args[1], the user name;
		// any other call throws, so an unexpected lookup fails the test.
		util.setUtilService((UtilService) Proxy.newProxyInstance(UtilService.class.getClassLoader(),
				new Class<?>[] { UtilService.class }, (proxy, method, args) -> {
					if ("getUserInfoByName".equals(method.getName()) && userName.equals(args[1])) {
						return user;
					}
					if ("updateUserStoragePath".equals(method.getName()) && userName.equals(args[1])) {
						user.setCloudBkpStoragePath((String) args[2]);
						return null;
					}
					throw new UnsupportedOperationException(method.getName());
				}));
		return user;
	}

	private static PciAuthorizationTokenElement token(String userName) {
		PciAuthorizationTokenElement token = new PciAuthorizationTokenElement();
		// A non-empty access token is needed to pass the stub's bearer check.
		token.setAccessToken("access-token-" + userName);
		token.setUserName(userName);
		token.setCloudName("cloud1");
		return token;
	}

	private File chunk(String name, byte[] content) throws IOException {
		File file = new File(temp.getRoot(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	private static byte[] randomBytes(int size) {
		byte[] bytes = new byte[size];
		// Seeded with the size, so the same size always gives the same bytes and a failing run can
		// be repeated.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	private static byte[] read(BufferedInputStream stream) throws IOException {
		// A null stream from downloadFileFromGD fails here instead of with a NullPointerException
		// below.
		assertNotNull(stream);
		try (InputStream in = stream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0;) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}
}
