/*
 * Builds a zip of a synced folder on the gateway's disk for portal download; every other service
 * method throws UnsupportedOperationException. downloadZipSyncFileForPortal resolves the user and
 * folder, findSubtree loads the matching ConsolidatedImage records, and writeZip adds one entry
 * per record with a resolvable newest revision. writeRevisionData then concatenates that
 * revision's staged chunks into the entry. The zip is created in a fresh directory per call and
 * deleted again if building it fails.
 */
package com.pg.sync.service.impl;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MailAttachment;
import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.service.impl.DownloadServiceImpl;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.sync.service.SyncDownloadService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Portal downloads of synced folders. A synced file is a ConsolidatedImage (user, folder path fileCompletePath,
 * fileName) whose lastRevisionId names its newest FileRevision; the revision's data is the chunk list of its
 * sync queue record (FileInfo with the revision's id), staged on the gateway under
 * &lt;sync upload path of the cloud&gt;&lt;deviceUUID&gt;[/&lt;batchId&gt;]/chunk/.
 */
@Service
public class SyncDownloadServiceImpl implements SyncDownloadService {

	private static Logger logger = LoggerFactory.getLogger(SyncDownloadServiceImpl.class);

	private static final String SEP = GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	/**
	 * Field names of ConsolidatedImage documents used by findSubtree's query and sort.
	 */
	private static final String USER_NAME = "userName";
	private static final String FILE_COMPLETE_PATH = "fileCompletePath";
	private static final String FILE_NAME = "fileName";

	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private FileDao fileDao;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	@Override
	public DownloadTO restoreFile(Cloud cloud, String customerId, String syncPrefix, String sourcePath,
			String userName, String destinationPath, String revisionId, String sourchPathForCloud, String rootPath,
			boolean inPlaceFlag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO restoreFileForPortal(Cloud cloud, String customerId, String sourcePath, String userName,
			String destinationPath, String fileName, String revisionId, String sourcePathForCloud, String rootPath,
			boolean inPlaceFlag, HttpServletResponse response, String odbCsId, String deviceUid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response, FileInfo fileFromPG,
			String customerId, String syncPrefix, String filePath, BackupFile activeBackupFile) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean downloadFileFromCloudForPortal(Cloud cloud, String syncPrefix, String customerId, BackupFile file,
			List<String> folderNames, String fileName, HttpServletResponse response, boolean isPgAvailable,
			boolean fileWithSuffix) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void downloadFolderFromCloudForPortal(Cloud cloud, String syncPrefix, String customerId,
			HttpServletResponse response, boolean isDirectory, DownloadFileTO downloadFile, DownloadTO downloadTO) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String customerId, String sourcePath, String userName,
			String destinationPath, String directoryNames, String revisionId, String sourcePathForCloud,
			String rootPath, boolean inPlaceFlag, HttpServletResponse response, String odbCsId, String deviceUid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String customerId,
			HttpServletResponse response, int threadSize, long startIndex, long endIndex,
			Map<String, Long> currentRevisionSizes, List<FileElement> folderNodes) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds &lt;folder&gt;.zip of the newest revisions of the synced files below the folder on the gateway's disk and
	 * returns its path (the portal fetches it through get/fileAsStream, which deletes it); nothing is written to
	 * the response. Callers pass (request TO, cloud, response, browserType, syncRevisionId). The folder is the one
	 * of the sync revision; without one, the TO's (decoded) filePath and fileName, and its userName.
	 */
	@Override
	public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
			HttpServletResponse response, String browserType, String syncRevisionId) {
		String userName = downloadFile.getUserName();
		// ObjectId.isValid rejects null, blank and malformed ids, so those fall back to the TO's
		// folder instead of throwing.
		FileRevision revision = ObjectId.isValid(syncRevisionId)
				? mongoTemplate.findById(new ObjectId(syncRevisionId), FileRevision.class) : null;
		String parentPath;
		String folderName;
		if (revision != null) {
			parentPath = revision.getFileCompletePath();
			folderName = revision.getFileName();
			// The revision's owner replaces the TO's userName, so the query and the zip follow the
			// revision.
			userName = revision.getUserName();
		} else {
			parentPath = downloadFile.getFilePath();
			folderName = downloadFile.getFileName();
		}
		String basePath = DownloadServiceImpl.join(parentPath, folderName);
		if (StringUtils.isEmpty(folderName)) {
			// The zip is named after the last path segment when no folder name is given, e.g.
			// /docs/reports/ gives reports; a base with no segment (the root) gives sync.
			folderName = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(trimSlash(basePath), SEP), "sync");
		}
		List<ConsolidatedImage> images = findSubtree(userName, basePath);
		if (CollectionUtils.isEmpty(images)) {
			// Nothing is created on disk when the subtree is empty.
			throw new ParacloudBackupException("No synced folder " + basePath + " for " + userName, 449);
		}
		File zip = newZipFile(cloud.getCloudName(), folderName);
		try {
			// The base is passed without trailing separators so writeZip can cut it off each
			// image's path by length.
			writeZip(cloud.getCloudName(), images, trimSlash(basePath), folderName, zip);
			DownloadTO downloadTO = new DownloadTO();
			downloadTO.setFileName(folderName);
			downloadTO.setFilePath(parentPath);
			downloadTO.setPath(zip.getAbsolutePath());
			// Capped before the int cast so a zip over Integer.MAX_VALUE bytes cannot wrap to a
			// negative size.
			downloadTO.setSize((int) Math.min(zip.length(), Integer.MAX_VALUE));
			// writeZip has closed the stream by now, so the MD5 covers the finished archive.
			downloadTO.setMd5(MD5Generator.generateMD5OfFile(zip));
			logger.debug("synced folder " + basePath + " of " + userName + " zipped to " + zip.getPath());
			return downloadTO;
		} catch (IOException e) {
			// A partial zip is removed before rethrowing; the caller gets no path on failure.
			FileUtils.deleteQuietly(zip);
			throw new ParacloudBackupException("Unable to zip " + basePath + ": " + e.getMessage(), 500);
		} catch (RuntimeException e) {
			// Covers ParacloudBackupException (e.g. 507 for a missing chunk) and is rethrown
			// unchanged after cleanup.
			FileUtils.deleteQuietly(zip);
			throw e;
		}
	}

	@Override
	public void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String customerId, String odbCsId,
			BackUpImage image, List<String> folderNames, String fileName, HttpServletResponse response,
			boolean isPgAvailable, MailAttachment attachment, GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForExchangeFromCloud(Cloud cloud, String customerId, String cloudServicePrefix,
			BackupFile backupFile, String workfKeyId, String odbCsId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile, String userName,
			String deviceUid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String customerId, String sourcePath,
			BackUpImage image, List<String> folderNames, String fileName, boolean isPgAvailable,
			MailAttachment attachment, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileFromPG,
			String customerId, String deviceUid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForContactFromCloud(Cloud cloud, String customerId, String cloudServicePrefix,
			BackupFile backupFile, String workfKeyId, String odbCsId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void inPlaceRestoreForTasksFromCloud(Cloud cloud, String customerId, String cloudServicePrefix,
			BackupFile backupFile, String workfKeyId, String odbCsId, boolean fileNameEmpty) {
		throw new UnsupportedOperationException();
	}

	/**
	 * fileCompletePath holds the folder containing each item, so this matches items placed
	 * directly in the base (with or without a trailing separator) and items in any folder below
	 * it.
	 */
	private List<ConsolidatedImage> findSubtree(String userName, String basePath) {
		String base = trimSlash(basePath);
		Criteria criteria = Criteria.where(USER_NAME).is(userName);
		// An empty base (root) adds no path condition and matches every record of the user.
		if (StringUtils.isNotEmpty(base)) {
			// The regex requires a separator after the base, so a sibling such as /docs2 does not
			// match base /docs; escapeRegex keeps dots and other metacharacters in folder names
			// literal.
			criteria.orOperator(Criteria.where(FILE_COMPLETE_PATH).in(base, base + SEP),
					Criteria.where(FILE_COMPLETE_PATH).regex("^" + escapeRegex(base) + SEP));
		}
		// Sorting by path then name makes the entry order in the zip deterministic.
		Query query = Query.query(criteria)
				.with(Sort.by(Sort.Order.asc(FILE_COMPLETE_PATH), Sort.Order.asc(FILE_NAME)));
		return mongoTemplate.find(query, ConsolidatedImage.class);
	}

	private void writeZip(String cloudName, List<ConsolidatedImage> images, String base, String rootName, File zip)
			throws IOException {
		// try-with-resources closes the zip, writing its central directory, even when a chunk
		// lookup throws.
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zip.toPath())))) {
			// The root folder entry is written first, so the archive has its top folder even if
			// every image is skipped.
			out.putNextEntry(new ZipEntry(rootName + SEP));
			out.closeEntry();
			for (ConsolidatedImage image : images) {
				// Images with no lastRevisionId, or whose revision no longer exists, are left out
				// of the zip rather than failing it.
				FileRevision revision = image.getLastRevisionId() == null ? null
						: mongoTemplate.findById(image.getLastRevisionId(), FileRevision.class);
				if (revision == null) {
					continue;
				}
				String relative = trimSlash(image.getFileCompletePath());
				// Example, with SEP as /: base /docs and path /docs/a/ trims to /docs/a, leaving
				// /a, so the name is docs/a/x.txt; path /docs/ leaves an empty string, giving
				// docs/x.txt.
				relative = relative.length() > base.length() ? relative.substring(base.length()) : "";
				String name = rootName + (relative.startsWith(SEP) ? relative : SEP + relative);
				name = (name.endsWith(SEP) ? name : name + SEP) + image.getFileName();
				// An item counts as a folder when either the image or its revision says so; folder
				// entries end with the separator and get no data.
				boolean folder = image.isFolder() || Boolean.TRUE.equals(revision.getFolder());
				ZipEntry entry = new ZipEntry(folder ? name + SEP : name);
				// The entry keeps the default time unless the revision has a positive timestamp.
				if (revision.getLastModifiedTimestamp() != null && revision.getLastModifiedTimestamp() > 0) {
					entry.setTime(revision.getLastModifiedTimestamp());
				}
				out.putNextEntry(entry);
				if (!folder) {
					writeRevisionData(cloudName, revision, out);
				}
				out.closeEntry();
			}
		}
	}

	/** The revision's chunks as staged on the gateway, in order. */
	private void writeRevisionData(String cloudName, FileRevision revision, ZipOutputStream out) throws IOException {
		// The sync queue record is looked up by the revision's id as its file id.
		FileInfo fileInfo = fileDao.getFileFromPG(revision.getUserName(), cloudName, revision.getId().toString(), true);
		if (fileInfo == null || CollectionUtils.isEmpty(fileInfo.getChunkFiles())) {
			// A revision with no chunks is valid only when its size is empty or "0", which yields
			// an empty entry.
			if (StringUtils.isEmpty(revision.getSize()) || "0".equals(revision.getSize())) {
				return;
			}
			throw new ParacloudBackupException("No data for sync revision " + revision.getId(), 507);
		}
		// The queue record's deviceUUID takes precedence; the revision's is the fallback.
		String deviceUUID = StringUtils.defaultIfEmpty(fileInfo.getDeviceUUID(), revision.getDeviceUUID());
		String deviceFolder = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + deviceUUID + SEP;
		List<String> folders = new ArrayList<String>();
		// When the record has a batch, its batch chunk folder is searched before the device's
		// plain chunk folder.
		if (StringUtils.isNotEmpty(fileInfo.getBatchId())) {
			folders.add(deviceFolder + fileInfo.getBatchId() + SEP + "chunk" + SEP);
		}
		folders.add(deviceFolder + "chunk" + SEP);
		// Chunks are appended in list order, so the entry's bytes are their concatenation.
		for (String chunkName : fileInfo.getChunkFiles()) {
			File chunk = DownloadServiceImpl.findStagedChunk(folders, chunkName);
			if (chunk == null) {
				throw new ParacloudBackupException("Chunk " + chunkName + " of sync revision " + revision.getId()
						+ " not found", 507);
			}
			Files.copy(chunk.toPath(), out);
		}
	}

	/**
	 * A new ObjectId gives each call its own directory, so concurrent downloads of the same folder
	 * do not overwrite each other's zip.
	 */
	private static File newZipFile(String cloudName, String folderName) {
		File dir = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + SEP
				+ "portaldownload" + SEP + new ObjectId());
		dir.mkdirs();
		// Separators in the name are replaced so the zip stays inside that directory; "." or ".."
		// becomes "_".
		String name = folderName.replace('/', '_').replace('\\', '_');
		return new File(dir, (".".equals(name) || "..".equals(name) ? "_" : name) + ".zip");
	}

	/**
	 * Strips every trailing SEP, e.g. /a// becomes /a; null becomes the empty string.
	 */
	private static String trimSlash(String path) {
		String trimmed = StringUtils.defaultString(path);
		while (trimmed.endsWith(SEP)) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		return trimmed;
	}

	/**
	 * Prefixes each regex metacharacter with a backslash, e.g. a.b becomes a\.b.
	 */
	private static String escapeRegex(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}
}
