package com.pg.service.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.GoogleDriveService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Drive storage for the chunks (Drive v3 API), used through GoogleDriveUtil.
 * A chunk is stored as a file named by its cloud chunk name in the folder path the
 * caller names ("1", "1/2", ...) under the user's Drive parent folder (My Drive's
 * root when the user has none); the Drive file id is what the callers keep and pass
 * back for download and delete. The API's root URL is the setting googleDriveRootUrl.
 */
public class GoogleDriveServiceImpl implements GoogleDriveService {

	private static Logger logger = LoggerFactory.getLogger(GoogleDriveServiceImpl.class);

	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	private static final String CHUNK_MIME_TYPE = "application/octet-stream";
	private static final String ROOT_FOLDER_ID = "root";
	private static final String APPLICATION_NAME = "privacygateway";
	private static final int LIST_PAGE_SIZE = 1000;
	private static final int NOT_FOUND = 404;

	/**
	 * One transport shared by all calls; a fresh Drive client is built on it for every request.
	 */
	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

	/** one lock per (parent folder id, folder name), so that two uploads do not both create a folder */
	private final ConcurrentMap<String, Object> folderLocks = new ConcurrentHashMap<>();

	/**
	 * GoogleDriveUtil calls it with (access token, token element, chunk file, the user's storage path,
	 * the chunk's cloud name, device UUID, the user's Drive parent folder id or empty).
	 *
	 * @return the Drive id of the stored file, null if the upload failed
	 */
	@Override
	public String uploadFileToGD(String accessToken, PciAuthorizationTokenElement tokenElement, File file,
			String storagePath, String cloudChunkName, String deviceUUID, String gdParentFolderId) {
		// Rejected before any Drive call, so no folders are created for a missing chunk.
		if (file == null || !file.isFile()) {
			logger.error("Google Drive upload: no chunk file to upload " + file);
			return null;
		}
		// An empty cloud name falls back to the local file's name.
		String fileName = StringUtils.isEmpty(cloudChunkName) ? file.getName() : cloudChunkName;
		try {
			Drive drive = getDrive(tokenElement, accessToken);
			String folderId = getFolderId(drive, gdParentFolderId, storagePath, true);

			com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
			metadata.setName(fileName);
			metadata.setParents(Collections.singletonList(folderId));
			Drive.Files.Create create = drive.files().create(metadata, new FileContent(CHUNK_MIME_TYPE, file));
			// The whole chunk is sent in a single request rather than a resumable session, so a
			// failed upload starts again from the beginning.
			create.getMediaHttpUploader().setDirectUploadEnabled(true);
			String fileId = create.setFields("id").execute().getId();
			logger.debug("Google Drive upload of " + fileName + " to " + storagePath + " for device " + deviceUUID
					+ " done, id " + fileId);
			return fileId;
		} catch (IOException e) {
			logger.error("Google Drive upload of " + fileName + " to " + storagePath + " for device " + deviceUUID
					+ " failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * GoogleDriveUtil calls it with (token element, storage path, device UUID, user name, the user's
	 * Drive parent folder id or empty).
	 *
	 * @return the number of files (not folders) in that folder, 0 if the folder does not exist,
	 *         -1 if Drive could not be asked
	 */
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String storagePath,
			String deviceUUID, String userName, String gdParentFolderId) {
		try {
			Drive drive = getDrive(tokenElement, null);
			String folderId = getFolderId(drive, gdParentFolderId, storagePath, false);
			// Counting never creates folders; a path that is not there yet counts 0, unlike a
			// failed call, which gives -1.
			if (folderId == null) {
				logger.debug("Google Drive folder " + storagePath + " of " + userName + " does not exist yet");
				return 0;
			}
			// Subfolders and trashed files are not counted.
			String query = "'" + quote(folderId) + "' in parents and mimeType != '" + FOLDER_MIME_TYPE
					+ "' and trashed = false";
			int count = 0;
			String pageToken = null;
			// Drive lists at most 1000 entries per page, so 2500 files take three requests: 1000,
			// 1000 and 500.
			do {
				FileList page = drive.files().list().setQ(query).setPageSize(LIST_PAGE_SIZE)
						.setFields("nextPageToken, files(id)").setPageToken(pageToken).execute();
				// A page can come back with no files list.
				if (page.getFiles() != null) {
					count += page.getFiles().size();
				}
				pageToken = page.getNextPageToken();
			} while (!StringUtils.isEmpty(pageToken));
			logger.debug("Google Drive folder " + storagePath + " of " + userName + " holds " + count + " files");
			return count;
		} catch (IOException e) {
			logger.error("Google Drive count of " + storagePath + " for " + userName + " (device " + deviceUUID
					+ ") failed: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * GoogleDriveUtil calls it with (token element, the chunk's Drive file id, GD service account enabled).
	 *
	 * @return the file's content, null if it is missing or cannot be read (the caller answers 507)
	 */
	@Override
	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement tokenElement, String fileId,
			boolean isGDServiceAcctEnabled) {
		if (StringUtils.isEmpty(fileId)) {
			logger.error("Google Drive download: no file id");
			return null;
		}
		try {
			Drive drive = getDrive(tokenElement, null);
			// The stream reads straight from the HTTP response; the caller owns it and must close
			// it.
			return new BufferedInputStream(drive.files().get(fileId).executeMediaAsInputStream());
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == NOT_FOUND) {
				logger.error("Google Drive download: file " + fileId + " not found");
			} else {
				logger.error("Google Drive download of " + fileId + " failed: " + e.getStatusCode() + " "
						+ e.getStatusMessage());
			}
			return null;
		} catch (IOException e) {
			logger.error("Google Drive download of " + fileId + " failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * GoogleDriveUtil calls it with (token element, the chunk's Drive file id, GD service account enabled).
	 *
	 * @return true when the file is gone (deleted now or already missing), false if the delete failed
	 */
	@Override
	public boolean deleteFromGD(PciAuthorizationTokenElement tokenElement, String fileId,
			boolean isGDServiceAcctEnabled) {
		if (StringUtils.isEmpty(fileId)) {
			logger.error("Google Drive delete: no file id");
			return false;
		}
		try {
			Drive drive = getDrive(tokenElement, null);
			drive.files().delete(fileId).execute();
			logger.debug("Google Drive file " + fileId + " deleted");
			return true;
		} catch (HttpResponseException e) {
			// An already missing file counts as deleted, so repeating a delete still returns true.
			if (e.getStatusCode() == NOT_FOUND) {
				logger.debug("Google Drive delete: file " + fileId + " is already gone");
				return true;
			}
			logger.error("Google Drive delete of " + fileId + " failed: " + e.getStatusCode() + " "
					+ e.getStatusMessage());
			return false;
		} catch (IOException e) {
			logger.error("Google Drive delete of " + fileId + " failed: " + e.getMessage());
			return false;
		}
	}

	private Drive getDrive(PciAuthorizationTokenElement tokenElement, String accessToken) {
		String token = accessToken;
		// The token element's token wins over the accessToken argument. Count, download and delete
		// pass null, so they work only through the element.
		if (tokenElement != null && !StringUtils.isEmpty(tokenElement.getAccessToken())) {
			token = tokenElement.getAccessToken();
		}
		GoogleCredential credential = new GoogleCredential().setAccessToken(token);
		String rootUrl = PCHelperConstant.getGoogleDriveRootUrl();
		// An empty setting falls back to the library's public Drive endpoint.
		if (StringUtils.isEmpty(rootUrl)) {
			rootUrl = Drive.DEFAULT_ROOT_URL;
		}
		return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setRootUrl(rootUrl)
				.setApplicationName(APPLICATION_NAME).build();
	}

	/**
	 * The id of the folder at path ("1/2": folder "2" in folder "1") under the parent folder id (My Drive's
	 * root if empty). Missing folders are created if create is set, else null is returned.
	 */
	private String getFolderId(Drive drive, String parentFolderId, String path, boolean create) throws IOException {
		// An empty parent id means My Drive's root, which Drive addresses as "root".
		String folderId = StringUtils.isEmpty(parentFolderId) ? ROOT_FOLDER_ID : parentFolderId;
		if (StringUtils.isEmpty(path)) {
			return folderId;
		}
		// Empty segments are skipped, so "/1//2/" resolves like "1/2".
		for (String folderName : path.split("/")) {
			if (folderName.isEmpty()) {
				continue;
			}
			// The first lookup runs without a lock, so folders that already exist never wait on
			// one.
			String childId = findFolder(drive, folderId, folderName);
			if (childId == null) {
				if (!create) {
					return null;
				}
				childId = findOrCreateFolder(drive, folderId, folderName);
			}
			folderId = childId;
		}
		return folderId;
	}

	private String findOrCreateFolder(Drive drive, String parentId, String folderName) throws IOException {
		// Keyed by parent id plus name, so "a" under two parents gets two locks. Entries are never
		// removed, so the map grows by one per distinct folder seen. The lock only orders callers
		// within this instance.
		Object lock = folderLocks.computeIfAbsent(parentId + "/" + folderName, key -> new Object());
		synchronized (lock) {
			// Checked again under the lock because another thread may have created the folder
			// between the unlocked lookup and taking the lock; without this check both would
			// create it.
			String folderId = findFolder(drive, parentId, folderName);
			if (folderId == null) {
				com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
				folder.setName(folderName);
				folder.setMimeType(FOLDER_MIME_TYPE);
				folder.setParents(Collections.singletonList(parentId));
				folderId = drive.files().create(folder).setFields("id").execute().getId();
				logger.debug("Google Drive folder " + folderName + " created in " + parentId + ", id " + folderId);
			}
			return folderId;
		}
	}

	private String findFolder(Drive drive, String parentId, String folderName) throws IOException {
		String query = "'" + quote(parentId) + "' in parents and name = '" + quote(folderName) + "' and mimeType = '"
				+ FOLDER_MIME_TYPE + "' and trashed = false";
		// Only one result is asked for; if several folders share the name, one of them is used.
		List<com.google.api.services.drive.model.File> folders = drive.files().list().setQ(query).setPageSize(1)
				.setFields("files(id)").execute().getFiles();
		if (folders == null || folders.isEmpty()) {
			return null;
		}
		return folders.get(0).getId();
	}

	/** a value inside '...' of a Drive query */
	private static String quote(String value) {
		// The backslash is escaped first so that the backslashes added before quotes are not
		// doubled again. For example, a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
