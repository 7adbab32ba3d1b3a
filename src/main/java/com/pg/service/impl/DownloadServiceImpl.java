/*
 * Each public entry point first finds the backup image. It does this by id through findImageById
 * or locate, or by path through latestVersion or the paged queries built by selection and
 * findPage. It then opens a RestoreContext for the request and closes it in a finally block, which
 * deletes every temporary file the request made. Data flows assembleFile → restoreChunk →
 * CloudSupportService.downloadFile → decryptChunk: each chunk lands in a context temp file and is
 * appended in order. Files without chunk records come from assembleFromGateway. Results leave
 * through writeImage and writePart (restore stream), writeAttachment (portal) or writeZip
 * (folders). The context caches the user, dedup setting, keys and Graph clients, so later chunks
 * of the same request reuse them.
 */
package com.pg.service.impl;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.CloudSupportService;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.util.PathConversionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Reads backed-up files back: the agent's restore stream, one file for external storage, portal downloads
 * (a file streamed, a folder as a zip on the gateway's disk) and contact photos.
 * <p>
 * A file is the chunk list of its backup image (BackUpImage.chunkFiles, in order). Each chunk is read from the
 * storage the cloud push used through CloudSupportService.downloadFile; missing location fields are taken from
 * the chunk's ChunkDetail. A chunk whose MD5 is not the recorded (plain) MD5 is decrypted as
 * FileEncryptionService wrote it: 16-byte IV, then AES-256-CBC, key SHA-256(saltKey + ":" + owner), trying the
 * key valid when the chunk was uploaded, then the current key, then a key the caller got from the portal. A
 * file whose image has no chunks yet (not pushed) is read from the chunks staged on the gateway.
 * <p>
 * Restore stream (GET /download/files/): the controller writes the preamble line and the final
 * "\r\n----PARABLUEOF--"; each file is one part "\r\n----PARABLUEOF\r\n", header lines "name: value", an empty
 * line and the data Base64-encoded (as the agent sends it on upload, readable with commons-fileupload
 * MultipartStream and boundary "--PARABLUEOF"). Part headers: file-name, file-path, deviceUUID, backupId,
 * file-size, fileMD5, modified, server-modified, is-folder (folders come as parts without data); with
 * header-encoding: base64 the values of file-name and file-path are Base64 of UTF-8. The chunk-level restore
 * sends one part per chunk with chunkFileName, chunkFileMD5, chunk-index, chunk-count and last-chunk in addition;
 * with immediate-folder-level only the direct children of the path come. Each pass sends one page of
 * RESTORE_PAGE_SIZE backup images (newest version of a file first; a deleted newest version hides the file).
 * Data is sent as the agent uploaded it: the gateway never compressed it, so it does not decompress either.
 */
@Service
public class DownloadServiceImpl implements DownloadService {

	private static Logger logger = LoggerFactory.getLogger(DownloadServiceImpl.class);

	/** backup images read per pass of the restore stream */
	private static final int RESTORE_PAGE_SIZE = 100;
	/**
	 * Written before each part's header lines; its leading CRLF closes the previous part's Base64
	 * data (or the controller's preamble line).
	 */
	private static final String PART_BOUNDARY = "\r\n----PARABLUEOF\r\n";
	private static final String CRLF = "\r\n";
	private static final String SEP = GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	/**
	 * Compared case-insensitively with BackUpImage.status in isVersionToRestore and latestVersion,
	 * and exactly in the folderExists query.
	 */
	private static final String DELETED = PCHelperConstant.REVISION_STATUS.DELETED.toString();
	private static final String BACKUP = "backup";
	/**
	 * With PKCS5 padding, a wrong key most often fails in doFinal with a padding error. It can
	 * still yield garbage that passes, which is why decryptChunk also compares MD5s.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * AES block size; the first 16 bytes of a stored encrypted chunk are read raw as the IV.
	 */
	private static final int IV_LENGTH = 16;
	/**
	 * Field names of BackUpImage documents, used in the Mongo criteria and sort orders below.
	 */
	private static final String DEVICE_PATH = "devicePath";
	private static final String FILE_NAME = "fileName";
	private static final String FOLDER = "folder";
	private static final String SERVER_MODIFIED = "lastServerModifiedTime";

	@Autowired
	private UtilService utilService;
	@Autowired
	private CloudSupportService cloudSupportService;
	@Autowired
	private BackupFileDao backupFileDao;
	@Autowired
	private UtilDao utilDao;
	@Autowired
	private FileDao fileDao;
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	@Autowired
	private MongoTemplate mongoTemplate;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setCloudSupportService(CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}

	public void setBackupFileDao(BackupFileDao backupFileDao) {
		this.backupFileDao = backupFileDao;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Callers pass (token, fileName, folderPath, saltKey, deviceUUID, backupId, gatewayName, true). The file (the
	 * backup id, else the newest version at folderPath/fileName) is restored to
	 * &lt;upload path of the cloud&gt;&lt;deviceUUID&gt;/download/&lt;fileName&gt;; the result carries that path, its
	 * size and MD5. The portal's saltKey is one more key tried on chunks the gateway's keys do not read.
	 */
	@Override
	public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement tokenElement, String fileName,
			String folderPath, String saltKey, String deviceUUID, String backupId, String gatewayName,
			boolean encryptionRemote) {
		// Cloud id 1 is fixed here, as in findImageById, devicesOf and the lookups of
		// RestoreContext.
		Cloud cloud = utilService.getCloud(1);
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
		if (device == null) {
			throw new ParacloudBackupException("Unknown device " + deviceUUID, 406);
		}
		// A backupId that is not a valid ObjectId gives null here, and the lookup falls back to
		// the newest version at folderPath/fileName, with folderPath converted to the device's
		// server form first.
		BackUpImage image = findImageById(backupId, device);
		if (image == null && StringUtils.isNotEmpty(fileName)) {
			image = latestVersion(cloud, device, fileName, toServerPath(folderPath, device));
		}
		// A folder image is refused in the same way as a missing one.
		if (image == null || image.isFolder()) {
			throw new ParacloudBackupException("No backed-up file " + folderPath + SEP + fileName, 449);
		}
		// The portal's saltKey becomes the context's extraKey, the last key decryptChunk tries.
		RestoreContext ctx = new RestoreContext(cloud, device, image.getUserName(), saltKey);
		try {
			File data = assembleFile(ctx, image);
			File target = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloud.getCloudName())
					+ device.getDeviceUUID() + SEP + "download" + SEP + plainName(image.getFileName()));
			target.getParentFile().mkdirs();
			// The assembled file sits in the context's temp folder, which close() deletes in the
			// finally block; moving it out first keeps it. An earlier restore with the same name
			// is replaced.
			Files.move(data.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			DownloadTO downloadTO = toDownloadTO(image, target);
			downloadTO.setPath(target.getAbsolutePath());
			logger.debug("restored for external storage " + target.getPath() + " gateway " + gatewayName);
			return downloadTO;
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to restore " + image.getFileName() + ": " + e.getMessage(), 500);
		} finally {
			ctx.close();
		}
	}

	@Override
	public long countOfFilesToDownload(int companyId, RestoreElement restoreElement, String blackListedFolders) {
		throw new UnsupportedOperationException();
	}

	/**
	 * One pass of the restore stream: page skipValue of the device's backup images selected by the restore
	 * element, each file written as one part. Returns the files written so far, or -1 when this was the last page.
	 * Callers pass (cloud, element, userName, response, skipValue, 0, downloadedCount, versions seen,
	 * encodeHeaders, pointInTimeRestoreTimeStamp).
	 */
	@Override
	public long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName,
			HttpServletResponse response, int skipValue, long count, long downloadedCount,
			Map<String, Long> fileVersionMap, boolean isEncodeEnable, String serverModifiedTime) {
		// restorePass takes the user from the device named by restoreElement.deviceUUID.
		return restorePass(cloud, restoreElement, response, skipValue, downloadedCount, fileVersionMap, isEncodeEnable,
				serverModifiedTime, false, false);
	}

	/**
	 * The chunk-level restore ("restore-by-chunks"): as restoreFilesFromCloud, but one part per chunk; with
	 * immediate-folder-level "true" only the direct children of the path (files and folders) are sent.
	 */
	@Override
	public long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String userName,
			HttpServletResponse response, int skipValue, long count, long downloadedCount,
			Map<String, Long> fileVersionMap, String isImmediateFolderLevel, boolean isEncodeEnable,
			String serverModifiedTime) {
		// Boolean.parseBoolean ignores case: "TRUE" selects direct children, while null or any
		// other value selects the whole subtree.
		return restorePass(cloud, restoreElement, response, skipValue, downloadedCount, fileVersionMap, isEncodeEnable,
				serverModifiedTime, true, Boolean.parseBoolean(isImmediateFolderLevel));
	}

	/**
	 * Streams one backed-up file (backupID, else the newest version at filePath/fileName) into the response as an
	 * attachment. Callers pass (request TO, cloud, cloudName, response, browserType).
	 */
	@Override
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType) {
		Located located = locate(cloud, downloadFile);
		if (located == null || located.image.isFolder()) {
			throw new ParacloudBackupException("No backed-up file " + downloadFile.getFilePath() + SEP
					+ downloadFile.getFileName(), 449);
		}
		BackUpImage image = located.image;
		// No extra key here: portal downloads try only the gateway's own keys.
		RestoreContext ctx = new RestoreContext(cloud, located.device, image.getUserName(), null);
		try {
			File data = assembleFile(ctx, image);
			DownloadTO downloadTO = toDownloadTO(image, data);
			// Set before writeAttachment writes the body, because headers can no longer change
			// once the response is committed.
			response.setHeader("fileMD5", downloadTO.getMd5());
			writeAttachment(response, data, image.getFileName(), browserType);
			return downloadTO;
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to restore " + image.getFileName() + ": " + e.getMessage(), 500);
		} finally {
			ctx.close();
		}
	}

	/** The restored bytes of the contact's photo item (backupID, else the newest version at filePath/fileName). */
	@Override
	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFile, Cloud cloud, String cloudName,
			String fileName) {
		Located located = locate(cloud, downloadFile);
		if (located == null || located.image.isFolder()) {
			throw new ParacloudBackupException("No backed-up photo " + downloadFile.getBackupID(), 449);
		}
		RestoreContext ctx = new RestoreContext(cloud, located.device, located.image.getUserName(), null);
		try {
			// The whole photo is read into memory; its temp file is removed by ctx.close().
			return Files.readAllBytes(assembleFile(ctx, located.image).toPath());
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to read photo " + downloadFile.getBackupID(), 500);
		} finally {
			ctx.close();
		}
	}

	@Override
	public File getDecryptedFileForPortal(String deviceName, String chunkFileName, String preferredDeviceName,
			String remoteFolderName, BufferedInputStream decryptedInputStream, String filePath, String remotePath,
			ChunkFile chunkFile, int cloudArray, ChunkDetail chunkDetail) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String deviceName, String deviceNickName,
			String preferredDeviceName, String userName, String remoteFolderName, String fileName, String filePath,
			String fileHash, boolean encryptionRemote, HttpServletResponse response, String downloadId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds &lt;folder&gt;.zip of the newest versions of all files below the folder (backupID of the folder's image,
	 * else filePath/fileName) on the gateway's disk and sends it as the response's attachment; the header
	 * file-download-path and the result's path name it (folderAsZip callers fetch it again through
	 * get/fileAsStream, which deletes it).
	 */
	@Override
	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
			HttpServletResponse response, String browserType) {
		Located located = locate(cloud, downloadFile);
		String basePath;
		String folderName;
		Device device;
		String owner;
		// A located folder image gives the folder path directly. Otherwise (nothing found, or a
		// file image found by name) the request's filePath/fileName is taken as the folder, and
		// the device is the located one or is searched for by path.
		if (located != null && located.image.isFolder()) {
			basePath = join(located.image.getDevicePath(), located.image.getFileName());
			folderName = located.image.getFileName();
			device = located.device;
			owner = located.image.getUserName();
		} else {
			basePath = join(downloadFile.getFilePath(), downloadFile.getFileName());
			// With SEP as '/', an empty fileName and filePath "/docs/2020/" give basePath
			// "/docs/2020/", trimmed to "/docs/2020", so folderName is "2020".
			folderName = StringUtils.isNotEmpty(downloadFile.getFileName()) ? downloadFile.getFileName()
					: StringUtils.substringAfterLast(trimSlash(basePath), SEP);
			device = located != null ? located.device : findDeviceWithPath(cloud, downloadFile, basePath);
			owner = device == null ? downloadFile.getUserName() : device.getUserName();
		}
		if (device == null) {
			throw new ParacloudBackupException("No backed-up folder " + basePath, 449);
		}
		RestoreContext ctx = new RestoreContext(cloud, device, owner, null);
		// An empty folder name (the root) gives "backup.zip" and a root entry "backup/".
		File zip = newZipFile(cloud.getCloudName(), StringUtils.defaultIfEmpty(folderName, "backup"));
		try {
			int entries = writeZip(ctx, zip, basePath, StringUtils.defaultIfEmpty(folderName, "backup"));
			// An empty zip is still sent when the folder has a non-deleted folder image.
			// folderExists is false for the root, so an empty root is refused.
			if (entries == 0 && !folderExists(device, basePath)) {
				throw new ParacloudBackupException("No backed-up folder " + basePath, 449);
			}
			DownloadTO downloadTO = new DownloadTO();
			downloadTO.setFileName(folderName);
			downloadTO.setFilePath(StringUtils.substringBeforeLast(trimSlash(basePath), SEP));
			downloadTO.setPath(zip.getAbsolutePath());
			downloadTO.setSize((int) Math.min(zip.length(), Integer.MAX_VALUE));
			downloadTO.setMd5(MD5Generator.generateMD5OfFile(zip));
			logger.debug("folder " + basePath + " zipped to " + zip.getPath() + " (" + entries + " entries)");
			// The zip stays on disk after it is sent; only the two failure paths below delete it.
			response.setHeader("file-download-path", zip.getAbsolutePath());
			writeAttachment(response, zip, zip.getName(), browserType);
			return downloadTO;
		} catch (IOException e) {
			// Deleting the zip leaves its ObjectId folder empty, and the next newZipFile removes
			// that folder.
			FileUtils.deleteQuietly(zip);
			throw new ParacloudBackupException("Unable to zip " + basePath + ": " + e.getMessage(), 500);
		} catch (RuntimeException e) {
			FileUtils.deleteQuietly(zip);
			throw e;
		} finally {
			// The zip lives under the mount point, not in the context's temp folder, so closing
			// the context leaves it in place.
			ctx.close();
		}
	}

	/** The backup image with that id among the user's devices, as a BackupFile; null if there is none. */
	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, String backupId) {
		// An invalid id returns null before any device or DAO lookup.
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		for (Device device : devicesOf(userName)) {
			BackUpImage image = backupFileDao.getBkpFileByIdAndDevice(cloudId, new ObjectId(backupId), device);
			if (image != null) {
				return toBackupFile(image, device);
			}
		}
		// When none of the user's devices holds the image, fileDao is asked with empty path
		// arguments and its result is returned as it is.
		return fileDao.getBackupFile(userName, "", backupId, "");
	}

	@Override
	public void getAllFolderChildrenByDevicePath(String password, String cloudArray, String userName,
			Device preferredDevice, int fileCount, List<BackUpImage> allFiles) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void getAllFolderChildrenByDevicePathLatest(String password, String cloudArray, String userName,
			Device preferredDevice, int fileCount, List<RestoreBackUpImage> allFiles) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackUpImage getBackupImageForId(int companyId, Device preferredDevice, String file) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<BackUpImage> getBackupFilesForBasePath(int noOfDevices, String userName, String preferredDeviceName,
			Device device, String dropboxLocalPath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<BackUpImage> getBaseFoldersForDevice(int noOfDevices, Device device) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FileInfo getFileFromPG(int prevCount, String remoteFolderName, String file) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int noOfDevices, Device device) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int noOfDevices, String userName,
			String preferredDeviceName, Device device, String dropboxLocalPath) {
		throw new UnsupportedOperationException();
	}

	// ---------------------------------------------------------------- restore stream

	private long restorePass(Cloud cloud, RestoreElement restoreElement, HttpServletResponse response, int skipValue,
			long downloadedCount, Map<String, Long> seen, boolean encode, String serverModifiedTime, boolean byChunks,
			boolean immediateLevel) {
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), restoreElement.getDeviceUUID());
		if (device == null) {
			logger.error("restore for unknown device " + restoreElement.getDeviceUUID());
			// -1 is the value that ends the caller's paging, so an unknown device ends the
			// restore.
			return -1;
		}
		// A null map is replaced by one that lives only for this pass, so versions seen on earlier
		// pages are unknown to it.
		Map<String, Long> versionsSeen = seen == null ? new LinkedHashMap<String, Long>() : seen;
		RestoreContext ctx = new RestoreContext(cloud, device, device.getUserName(), null);
		try {
			String devicePath = toServerPath(restoreElement.getDevicePath(), device);
			String fileName = restoreElement.getFileName();
			// A file backupId writes just that image and returns the running count without reading
			// pages. A folder backupId switches the selection to that folder's own path and name.
			if (StringUtils.isNotEmpty(restoreElement.getBackupId())) {
				BackUpImage image = findImageById(restoreElement.getBackupId(), device);
				if (image == null) {
					logger.error("no backup image " + restoreElement.getBackupId() + " for " + device.getDeviceUUID());
					return -1;
				}
				if (!image.isFolder()) {
					return writeImage(ctx, response, image, encode, byChunks) ? downloadedCount + 1 : downloadedCount;
				}
				devicePath = image.getDevicePath();
				fileName = image.getFileName();
			}
			Criteria selection = selection(device, devicePath, fileName, immediateLevel);
			// Only an all-digit value limits the point in time. "1700000000000" becomes that Long;
			// "", "-5" or null give no limit. The isNotEmpty test is needed because commons-lang
			// treats "" as numeric.
			Long pointInTime = StringUtils.isNumeric(serverModifiedTime) && StringUtils.isNotEmpty(serverModifiedTime)
					? Long.valueOf(serverModifiedTime) : null;
			// skipValue counts pages, not images: skipValue 3 skips 300 images.
			List<BackUpImage> page = findPage(device, selection, pointInTime, skipValue * RESTORE_PAGE_SIZE,
					RESTORE_PAGE_SIZE);
			long written = downloadedCount;
			for (BackUpImage image : page) {
				if (!isVersionToRestore(image, versionsSeen, restoreElement.isDownloadAllVersions())) {
					continue;
				}
				if (writeImage(ctx, response, image, encode, byChunks)) {
					written++;
				}
			}
			// A short page means there are no more images, so -1 is returned. With exactly 100
			// images, the first pass returns the count and the next pass reads an empty page and
			// returns -1.
			return page.size() < RESTORE_PAGE_SIZE ? -1 : written;
		} finally {
			ctx.close();
		}
	}

	/**
	 * Images come newest first per file: the first one seen decides (a deleted newest version hides the file);
	 * with all versions every version that is not deleted is restored.
	 */
	private boolean isVersionToRestore(BackUpImage image, Map<String, Long> seen, boolean allVersions) {
		// findPage sorts by path, name and newest server time, so the first image met for a key is
		// that file's newest version.
		String key = join(image.getDevicePath(), image.getFileName());
		boolean first = !seen.containsKey(key);
		if (first) {
			seen.put(key, image.getLastServerModifiedTime());
		}
		// The key is recorded before the status test, so a deleted newest version marks the file
		// as seen and hides its older versions unless all versions are asked for.
		if (DELETED.equalsIgnoreCase(image.getStatus())) {
			return false;
		}
		// Read as first || (allVersions && !folder): with all versions, a folder still goes out
		// only once.
		return first || allVersions && !image.isFolder();
	}

	/** Writes one image as part(s); false when its data could not be read (logged, the stream goes on). */
	private boolean writeImage(RestoreContext ctx, HttpServletResponse response, BackUpImage image, boolean encode,
			boolean byChunks) {
		// LinkedHashMap keeps the headers in insertion order, the order in which writePart sends
		// them.
		Map<String, String> headers = partHeaders(image, encode);
		if (image.isFolder()) {
			headers.put("is-folder", Boolean.TRUE.toString());
			// Folder parts carry headers only; writePart writes no data for a null file.
			writePart(response, headers, null);
			return true;
		}
		headers.put("is-folder", Boolean.FALSE.toString());
		try {
			if (byChunks) {
				writeChunkParts(ctx, response, image, headers);
			} else {
				File data = assembleFile(ctx, image);
				// Here size and MD5 describe the restored bytes, while writeChunkParts takes them
				// from the image record.
				headers.put("file-size", String.valueOf(data.length()));
				headers.put("fileMD5", MD5Generator.generateMD5OfFile(data));
				writePart(response, headers, data);
				// Deleted right after sending so a long restore does not fill the temp folder with
				// every file's data.
				FileUtils.deleteQuietly(data);
			}
			return true;
		} catch (ParacloudBackupException | IOException e) {
			logger.error("unable to restore " + image.getId() + " " + image.getDevicePath() + SEP + image.getFileName()
					+ ": " + e.getMessage());
			return false;
		}
	}

	private void writeChunkParts(RestoreContext ctx, HttpServletResponse response, BackUpImage image,
			Map<String, String> fileHeaders) throws IOException {
		fileHeaders.put("file-size", String.valueOf(image.getSizeInBytes()));
		fileHeaders.put("fileMD5", StringUtils.defaultString(image.getMd5Checksum()));
		List<com.zallavia.pcbd.domain.ChunkFile> chunks = image.getChunkFiles();
		if (CollectionUtils.isEmpty(chunks)) {
			// not pushed yet (or empty): the whole file as its only chunk
			File data = assembleFile(ctx, image);
			// Index 0 of 1, so last-chunk is "true"; chunkFileName is the file's own name.
			writeChunkPart(response, fileHeaders, image.getFileName(), data, 0, 1);
			FileUtils.deleteQuietly(data);
			return;
		}
		// read every chunk before the first part goes out, so a missing chunk skips the whole file
		List<File> parts = new ArrayList<File>();
		try {
			for (com.zallavia.pcbd.domain.ChunkFile chunk : chunks) {
				// Every chunk of the file is held in its own temp file at once, so temporary disk
				// use reaches the file's full size.
				File part = ctx.newTempFile();
				restoreChunk(ctx, image, chunk, part);
				parts.add(part);
			}
			for (int i = 0; i < parts.size(); i++) {
				// chunks.get(i) matches parts.get(i) because the loop above fills parts in chunk
				// order and throws before any part is sent if one chunk fails.
				writeChunkPart(response, fileHeaders, chunks.get(i).getFileName(), parts.get(i), i, parts.size());
			}
		} finally {
			for (File part : parts) {
				FileUtils.deleteQuietly(part);
			}
		}
	}

	private void writeChunkPart(HttpServletResponse response, Map<String, String> fileHeaders, String chunkName,
			File data, int index, int count) {
		// A copy of the file headers, so the chunk keys of one part never reach the next part's
		// map.
		Map<String, String> headers = new LinkedHashMap<String, String>(fileHeaders);
		headers.put("chunkFileName", StringUtils.defaultString(chunkName));
		headers.put("chunkFileMD5", MD5Generator.generateMD5OfFile(data));
		headers.put("chunk-index", String.valueOf(index));
		headers.put("chunk-count", String.valueOf(count));
		// For count 3, last-chunk is "true" only at index 2.
		headers.put("last-chunk", String.valueOf(index == count - 1));
		writePart(response, headers, data);
	}

	private Map<String, String> partHeaders(BackUpImage image, boolean encode) {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		if (encode) {
			headers.put("header-encoding", "base64");
		}
		headers.put("file-name", headerValue(image.getFileName(), encode));
		headers.put("file-path", headerValue(image.getDevicePath(), encode));
		headers.put("deviceUUID", StringUtils.defaultString(image.getDeviceUUID()));
		headers.put("backupId", image.getId() == null ? "" : image.getId().toString());
		// An empty value when the client time is not recorded.
		headers.put("modified", image.getLastClientModifiedTime() == null ? ""
				: String.valueOf(image.getLastClientModifiedTime()));
		headers.put("server-modified", String.valueOf(image.getLastServerModifiedTime()));
		return headers;
	}

	private static String headerValue(String value, boolean encode) {
		String plain = StringUtils.defaultString(value);
		if (encode) {
			return Base64.encodeBase64String(plain.getBytes(StandardCharsets.UTF_8));
		}
		// Without encoding, CR and LF become spaces so a value cannot end its header line early:
		// "a\nb" is sent as "a b".
		return plain.replace('\r', ' ').replace('\n', ' ');
	}

	/** One part of the restore stream; a failing write means the agent went away. */
	private void writePart(HttpServletResponse response, Map<String, String> headers, File data) {
		try {
			OutputStream out = response.getOutputStream();
			StringBuilder head = new StringBuilder(PART_BOUNDARY);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				head.append(header.getKey()).append(": ").append(header.getValue()).append(CRLF);
			}
			head.append(CRLF);
			// Header text goes out as UTF-8 bytes, so non-ASCII names pass through unencoded
			// unless header-encoding is on.
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			if (data != null) {
				// Closing the Base64 stream writes its final group and padding.
				// CloseShieldOutputStream keeps that close from closing the response stream, which
				// the next part needs. Line length 0 means the Base64 text has no line breaks.
				try (OutputStream base64 = new Base64OutputStream(CloseShieldOutputStream.wrap(out), true, 0, null)) {
					Files.copy(data.toPath(), base64);
				}
			}
			out.flush();
		} catch (IOException e) {
			// Any write failure is reported as the client having gone away.
			throw new BlukryptClientAbortException("Client aborted the restore: " + e.getMessage());
		}
	}

	// ---------------------------------------------------------------- image selection

	/** The images a restore of devicePath[/fileName] covers (a file's versions, or a folder's subtree). */
	private Criteria selection(Device device, String devicePath, String fileName, boolean immediateLevel) {
		// With a name, a folder image at devicePath/name turns the request into a subtree restore;
		// otherwise every version of that one file path matches.
		if (StringUtils.isNotEmpty(fileName)) {
			Query folderQuery = Query.query(Criteria.where(DEVICE_PATH).is(devicePath).and(FILE_NAME).is(fileName)
					.and(FOLDER).is(true));
			if (!mongoTemplate.exists(folderQuery, BackUpImage.class, imageCollection(device))) {
				return Criteria.where(DEVICE_PATH).is(devicePath).and(FILE_NAME).is(fileName);
			}
			return subtree(join(devicePath, fileName), immediateLevel);
		}
		return subtree(devicePath, immediateLevel);
	}

	private static Criteria subtree(String basePath, boolean immediateLevel) {
		String base = trimSlash(basePath);
		if (immediateLevel) {
			// Direct children only: devicePath equal to the base with or without a trailing SEP.
			// For the root (base "") the accepted values are "" and SEP.
			return Criteria.where(DEVICE_PATH).in(base, base + SEP, StringUtils.isEmpty(base) ? SEP : base);
		}
		if (StringUtils.isEmpty(base)) {
			// Root at full depth uses an empty Criteria, so every image of the device's collection
			// matches.
			return new Criteria();
		}
		// Either exactly the base or starting with base + SEP, so "/docs" does not take in
		// "/docs2". escapeRegex keeps dots or brackets in paths literal.
		return new Criteria().orOperator(Criteria.where(DEVICE_PATH).is(base),
				Criteria.where(DEVICE_PATH).regex("^" + escapeRegex(base) + SEP));
	}

	/** Images of the selection, newest version of each file first, optionally not newer than pointInTime. */
	private List<BackUpImage> findPage(Device device, Criteria selection, Long pointInTime, int skip, int limit) {
		Query query = new Query(selection);
		if (pointInTime != null) {
			query.addCriteria(Criteria.where(SERVER_MODIFIED).lte(pointInTime));
		}
		query.with(Sort.by(Sort.Order.asc(DEVICE_PATH), Sort.Order.asc(FILE_NAME), Sort.Order.desc(SERVER_MODIFIED),
				Sort.Order.desc("_id")));
		query.skip(skip).limit(limit);
		return mongoTemplate.find(query, BackUpImage.class, imageCollection(device));
	}

	private boolean folderExists(Device device, String basePath) {
		String base = trimSlash(basePath);
		if (StringUtils.isEmpty(base)) {
			return false;
		}
		// "/docs/reports" splits into parent "/docs" and name "reports", and "docs" into parent ""
		// and name "docs". The parent is also matched with a trailing SEP.
		String parent = StringUtils.contains(base, SEP) ? StringUtils.substringBeforeLast(base, SEP) : "";
		String name = StringUtils.contains(base, SEP) ? StringUtils.substringAfterLast(base, SEP) : base;
		Query query = Query.query(Criteria.where(DEVICE_PATH).in(parent, parent + SEP).and(FILE_NAME).is(name)
				.and(FOLDER).is(true).and("status").ne(DELETED));
		return mongoTemplate.exists(query, BackUpImage.class, imageCollection(device));
	}

	private String imageCollection(Device device) {
		// A device with its own destCollection keeps its images there; otherwise the collection
		// mapped for BackUpImage is used.
		return device == null || StringUtils.isEmpty(device.getDestCollection())
				? mongoTemplate.getCollectionName(BackUpImage.class) : device.getDestCollection();
	}

	private BackUpImage findImageById(String backupId, Device device) {
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		return backupFileDao.getBkpFileByIdAndDevice(1, new ObjectId(backupId), device);
	}

	/** The newest version at path/name, unless it is deleted. */
	private BackUpImage latestVersion(Cloud cloud, Device device, String fileName, String devicePath) {
		List<BackUpImage> versions = utilDao.getVersions(cloud.getCloudId(), cloud.getCloudName(), fileName,
				devicePath, device);
		// Only the first element of the version list is looked at, and it is taken as the newest.
		if (CollectionUtils.isEmpty(versions) || DELETED.equalsIgnoreCase(versions.get(0).getStatus())) {
			return null;
		}
		return versions.get(0);
	}

	/** The image a portal request names: backupID on its device (or any device of the user), else by path. */
	private Located locate(Cloud cloud, DownloadFileTO downloadFile) {
		List<Device> devices = new ArrayList<Device>();
		// An empty or unknown deviceUUID falls back to all devices of userName. The first device
		// that yields an image wins.
		if (StringUtils.isNotEmpty(downloadFile.getDeviceUUID())) {
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(), downloadFile.getDeviceUUID());
			if (device != null) {
				devices.add(device);
			}
		}
		if (devices.isEmpty()) {
			devices.addAll(devicesOf(downloadFile.getUserName()));
		}
		for (Device device : devices) {
			BackUpImage image = findImageById(downloadFile.getBackupID(), device);
			if (image == null && StringUtils.isNotEmpty(downloadFile.getFileName())) {
				// filePath is passed as stored, without toServerPath, unlike
				// restoreFileForExternalStorage.
				image = latestVersion(cloud, device, downloadFile.getFileName(), downloadFile.getFilePath());
			}
			if (image != null) {
				return new Located(image, device);
			}
		}
		return null;
	}

	private Device findDeviceWithPath(Cloud cloud, DownloadFileTO downloadFile, String basePath) {
		List<Device> devices = new ArrayList<Device>();
		if (StringUtils.isNotEmpty(downloadFile.getDeviceUUID())) {
			// A known deviceUUID is returned without checking that the path exists on it.
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(), downloadFile.getDeviceUUID());
			if (device != null) {
				return device;
			}
		}
		devices.addAll(devicesOf(downloadFile.getUserName()));
		for (Device device : devices) {
			if (folderExists(device, basePath)
					|| !findPage(device, subtree(basePath, false), null, 0, 1).isEmpty()) {
				return device;
			}
		}
		return null;
	}

	private List<Device> devicesOf(String userName) {
		List<Device> devices = new ArrayList<Device>();
		if (StringUtils.isNotEmpty(userName)) {
			List<Device> found = utilDao.getAllDevicesForUser(1, userName);
			if (found != null) {
				devices.addAll(found);
			}
		}
		return devices;
	}

	private static String toServerPath(String path, Device device) {
		if (path == null) {
			return null;
		}
		String osType = device.getOsType();
		// A null OS type is treated like Android; lowercase conversion follows only if the device
		// enables it.
		String converted = PathConversionHelper.getServerCompatiblePath(path, osType == null || "Android".equals(osType));
		return device.isLowercasePathConversionEnabled() ? PathConversionHelper.getLowercaseConvertedPath(converted)
				: converted;
	}

	// ---------------------------------------------------------------- zip

	private synchronized File newZipFile(String cloudName, String folderName) {
		File root = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + SEP
				+ "portaldownload");
		// Every empty folder below portaldownload is removed first; such folders remain once their
		// zip has been deleted.
		File[] old = root.listFiles();
		if (old != null) {
			for (File dir : old) {
				String[] content = dir.list();
				if (dir.isDirectory() && content != null && content.length == 0) {
					dir.delete();
				}
			}
		}
		// A fresh ObjectId folder per download, so two zips of the same folder name never share a
		// path.
		File dir = new File(root, new ObjectId().toString());
		dir.mkdirs();
		// created at once, so that the next download does not take its folder for an empty left-over
		File zip = new File(dir, plainName(folderName) + ".zip");
		try {
			zip.createNewFile();
		} catch (IOException e) {
			// A failed create is only logged; writeZip then opens the path itself and throws if it
			// cannot.
			logger.error("unable to create " + zip.getPath() + ": " + e.getMessage());
		}
		return zip;
	}

	/** Writes the folder's newest file versions (and its sub-folders) below rootName/; returns the entries. */
	private int writeZip(RestoreContext ctx, File zip, String basePath, String rootName) throws IOException {
		String base = trimSlash(basePath);
		Criteria selection = subtree(base, false);
		Map<String, Long> seen = new LinkedHashMap<String, Long>();
		Set<String> names = new LinkedHashSet<String>();
		int entries = 0;
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zip.toPath())))) {
			// The root directory entry comes first, so even an empty folder gives a zip with one
			// entry.
			out.putNextEntry(new ZipEntry(rootName + SEP));
			out.closeEntry();
			// Pages are read until a short one. The seen map spans all pages, so only the newest
			// non-deleted version of each file goes in.
			for (int skip = 0;; skip += RESTORE_PAGE_SIZE) {
				List<BackUpImage> page = findPage(ctx.device, selection, null, skip, RESTORE_PAGE_SIZE);
				for (BackUpImage image : page) {
					if (!isVersionToRestore(image, seen, false)) {
						continue;
					}
					String relative = trimSlash(image.getDevicePath());
					// With base "/docs" and rootName "docs", devicePath "/docs/a/" gives relative
					// "/a" and entry "docs/a/x.txt". Devicepath "/docs" gives relative "" and
					// entry "docs/x.txt".
					relative = relative.length() > base.length() ? relative.substring(base.length()) : "";
					String name = rootName + (relative.startsWith(SEP) ? relative : SEP + relative);
					name = (name.endsWith(SEP) ? name : name + SEP) + image.getFileName();
					if (image.isFolder()) {
						name = name + SEP;
					}
					// Paths stored with and without a trailing SEP map to one entry name. A repeat
					// is skipped because ZipOutputStream throws on a duplicate entry.
					if (!names.add(name)) {
						continue;
					}
					ZipEntry entry = new ZipEntry(name);
					// The entry time is set only for a positive client time; otherwise
					// ZipOutputStream uses the current time.
					if (image.getLastClientModifiedTime() != null && image.getLastClientModifiedTime() > 0) {
						entry.setTime(image.getLastClientModifiedTime());
					}
					out.putNextEntry(entry);
					if (!image.isFolder()) {
						File data = assembleFile(ctx, image);
						Files.copy(data.toPath(), out);
						// Deleted once copied, so the temp folder holds one file's data at a time.
						FileUtils.deleteQuietly(data);
					}
					out.closeEntry();
					entries++;
				}
				if (page.size() < RESTORE_PAGE_SIZE) {
					break;
				}
			}
		}
		return entries;
	}

	// ---------------------------------------------------------------- reading data back

	/** The plain content of a backed-up file, in a temporary file of the context. */
	private File assembleFile(RestoreContext ctx, BackUpImage image) throws IOException {
		// Chunks are appended to target in chunkFiles order; chunkData is reused, holding one
		// chunk at a time.
		File target = ctx.newTempFile();
		List<com.zallavia.pcbd.domain.ChunkFile> chunks = image.getChunkFiles();
		if (CollectionUtils.isEmpty(chunks)) {
			assembleFromGateway(ctx, image, target);
			return target;
		}
		File chunkData = ctx.newTempFile();
		try {
			for (com.zallavia.pcbd.domain.ChunkFile chunk : chunks) {
				restoreChunk(ctx, image, chunk, chunkData);
				// Reopened in append mode for each chunk, so the chunks land one after another.
				try (OutputStream out = Files.newOutputStream(target.toPath(), StandardOpenOption.APPEND)) {
					Files.copy(chunkData.toPath(), out);
				}
			}
		} finally {
			FileUtils.deleteQuietly(chunkData);
		}
		// A mismatch is only logged; the assembled data is returned all the same.
		if (StringUtils.isNotEmpty(image.getMd5Checksum())
				&& !image.getMd5Checksum().equalsIgnoreCase(MD5Generator.generateMD5OfFile(target))) {
			logger.debug("restored " + image.getId() + " differs from the agent's file MD5 (agent-side encoding?)");
		}
		return target;
	}

	/** A file not pushed yet: its chunks are still staged on the gateway (upload queue record); or an empty file. */
	private void assembleFromGateway(RestoreContext ctx, BackUpImage image, File target) throws IOException {
		String cloudName = ctx.cloud.getCloudName();
		FileInfo fileInfo = fileDao.getFileFromPG(cloudName, image.getId().toString());
		if (fileInfo == null || CollectionUtils.isEmpty(fileInfo.getChunkFiles())) {
			// No queue record or no chunks is accepted only when both sizes are 0; the target then
			// stays an empty file.
			if (image.getSizeInBytes() > 0 || image.getSize() > 0) {
				throw new ParacloudBackupException("No data for " + image.getId(), 507);
			}
			return; // an empty file
		}
		List<String> folders = new ArrayList<String>();
		// Folders are searched in order: the batch chunk folder, then the temp batch folder, then
		// the device's chunk folder. These match the staging places used by BaseUploadService.
		String deviceFolder = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
				+ fileInfo.getDeviceUUID() + SEP;
		if (StringUtils.isNotEmpty(fileInfo.getBatchId())) {
			folders.add(deviceFolder + fileInfo.getBatchId() + SEP + "chunk" + SEP);
			folders.add(PCHelperConstant.getMntTempChunkPath() + fileInfo.getDeviceUUID() + SEP + fileInfo.getBatchId()
					+ SEP);
		}
		folders.add(deviceFolder + "chunk" + SEP);
		try (OutputStream out = Files.newOutputStream(target.toPath(), StandardOpenOption.APPEND)) {
			for (String chunkName : fileInfo.getChunkFiles()) {
				File chunk = findStagedChunk(folders, chunkName);
				if (chunk == null) {
					throw new ParacloudBackupException("Chunk " + chunkName + " of " + image.getId() + " not found", 507);
				}
				Files.copy(chunk.toPath(), out);
			}
		}
	}

	/** The staged chunk of that name (or without its ".<backupId>" suffix) in the first of the folders holding it. */
	public static File findStagedChunk(List<String> folders, String chunkName) {
		List<String> names = new ArrayList<String>();
		names.add(chunkName);
		// A name with two or more dots is also tried without its last dot part: "part1.abc.7" also
		// tries "part1.abc". Both names are tried in a folder before the next folder.
		if (StringUtils.countMatches(chunkName, ".") > 1) {
			names.add(chunkName.substring(0, chunkName.lastIndexOf('.')));
		}
		for (String folder : folders) {
			for (String name : names) {
				File chunk = new File(folder + name);
				if (chunk.isFile()) {
					return chunk;
				}
			}
		}
		return null;
	}

	/** One chunk from storage, decrypted when it is not the recorded plain data, into target. */
	private void restoreChunk(RestoreContext ctx, BackUpImage image, com.zallavia.pcbd.domain.ChunkFile chunkRef,
			File target) throws IOException {
		// The image's own user name wins; the context's user is the fallback.
		String owner = StringUtils.defaultIfEmpty(image.getUserName(), ctx.userName);
		ChunkDetail chunkDetail = findChunkDetail(ctx, chunkRef.getMd5(), owner);
		ChunkFile chunkFile = new ChunkFile();
		// Spring copies properties with matching names and types from the stored chunk reference
		// to the com.pg.domain ChunkFile that downloadFile takes.
		BeanUtils.copyProperties(chunkRef, chunkFile);
		String storageOwner = owner;
		// A non-null id means a saved ChunkDetail exists; its user and location fill what the
		// chunk reference lacks.
		if (chunkDetail.getId() != null) {
			// the chunk may have been stored by an earlier file (dedup): its record knows where
			storageOwner = StringUtils.defaultIfEmpty(chunkDetail.getUserName(), owner);
			if (StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
				chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
			}
			if (StringUtils.isEmpty(chunkFile.getFileName())) {
				chunkFile.setFileName(chunkDetail.getCloudChunkName());
			}
			if (StringUtils.isEmpty(chunkFile.getEncodedName())) {
				chunkFile.setEncodedName(chunkDetail.getEncodedName());
			}
		}
		// For a detail built by findChunkDetail without a saved record, this gives downloadFile
		// the chunk's own encoded name.
		if (StringUtils.isEmpty(chunkDetail.getEncodedName())) {
			chunkDetail.setEncodedName(chunkFile.getEncodedName());
		}
		String nameToDownload = StringUtils.defaultIfEmpty(chunkFile.getFileName(), chunkFile.getEncodedName());
		FileStatusElement status = new FileStatusElement();
		User user = ctx.user();
		BufferedInputStream in = cloudSupportService.downloadFile(ctx.cloud, ctx.tempDir.getPath(), nameToDownload,
				storageOwner, ctx.device.getDeviceUUID(), storageOwner, chunkFile, false, toBackupFile(image, ctx.device),
				status, storageOwner, chunkDetail, user == null ? null : user.getOdbDriveid(), ctx.graphClient(),
				ctx.okHttpClient());
		// A null stream means the storage had no such chunk; the status code downloadFile set is
		// put into the message.
		if (in == null) {
			throw new ParacloudBackupException("Chunk " + nameToDownload + " not found in storage ("
					+ status.getUploadStatuscode() + ")", 507);
		}
		File stored = ctx.newTempFile();
		try {
			try (InputStream stream = in) {
				Files.copy(stream, stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			String md5 = chunkRef.getMd5();
			// A matching MD5 means the chunk was stored plain, so it is moved into target with no
			// decryption. An empty recorded MD5 always goes on to decryptChunk.
			if (StringUtils.isNotEmpty(md5) && md5.equalsIgnoreCase(MD5Generator.generateMD5OfFile(stored))) {
				Files.move(stored.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return;
			}
			decryptChunk(ctx, stored, target, chunkRef, owner, storageOwner);
		} finally {
			// Deletes the stored copy when it was not moved into target.
			FileUtils.deleteQuietly(stored);
		}
	}

	private ChunkDetail findChunkDetail(RestoreContext ctx, String md5, String owner) {
		ChunkDetail chunkDetail = null;
		if (StringUtils.isNotEmpty(md5)) {
			String dedup = ctx.dedup();
			// Same two-step lookup as BaseUploadService.updateRefChunks, with cloud id 1 and the
			// user's dedup setting. The result is never null: a detail that is not saved carries
			// just the MD5 and owner.
			chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5, dedup, owner, true, false);
			if (chunkDetail == null) {
				chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5, dedup, owner, true, true);
			}
		}
		if (chunkDetail == null) {
			chunkDetail = new ChunkDetail();
			chunkDetail.setMd5(md5);
			chunkDetail.setUserName(owner);
		}
		return chunkDetail;
	}

	/** Tries the keys that may have encrypted the chunk; the right one gives back the recorded MD5. */
	private void decryptChunk(RestoreContext ctx, File stored, File target, com.zallavia.pcbd.domain.ChunkFile chunkRef,
			String owner, String storageOwner) throws IOException {
		// Keys are tried in this order: the key at upload time, the current key, then the caller's
		// key. The LinkedHashSet keeps one copy of a repeated key, and null or empty keys are
		// dropped. With two distinct users this makes at most 3 × 2 = 6 attempts.
		Set<String> keys = new LinkedHashSet<String>();
		if (chunkRef.getUploadedTimeStamp() > 0) {
			keys.add(ctx.keyAt(chunkRef.getUploadedTimeStamp()));
		}
		keys.add(ctx.currentKey());
		keys.add(ctx.extraKey);
		keys.remove(null);
		keys.remove("");
		Set<String> users = new LinkedHashSet<String>();
		users.add(owner);
		users.add(storageOwner);
		String md5 = chunkRef.getMd5();
		File firstDecrypted = null;
		try {
			for (String key : keys) {
				for (String user : users) {
					try {
						decrypt(stored, target, key, user);
					} catch (GeneralSecurityException e) {
						logger.debug("chunk " + chunkRef.getFileName() + " not readable with a candidate key: "
								+ e.getMessage());
						continue;
					}
					// With no recorded MD5, the first decryption that does not throw is accepted.
					if (StringUtils.isEmpty(md5) || md5.equalsIgnoreCase(MD5Generator.generateMD5OfFile(target))) {
						return;
					}
					// The first decryption that runs but gives the wrong MD5 is kept aside,
					// because the next attempt overwrites target.
					if (firstDecrypted == null) {
						firstDecrypted = ctx.newTempFile();
						Files.move(target.toPath(), firstDecrypted.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			if (firstDecrypted != null) {
				// decrypted, but the record's MD5 is not the MD5 of the plain chunk
				logger.error("chunk " + chunkRef.getFileName() + " decrypted without matching MD5 " + md5);
				// No candidate matched the MD5, so the first decryption that ran is used.
				Files.move(firstDecrypted.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return;
			}
		} finally {
			FileUtils.deleteQuietly(firstDecrypted);
		}
		// Only when encryption is off (the property is not exactly "true") are unreadable bytes
		// passed through unchanged.
		if (!"true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) {
			// encryption is off and no key reads it: stored as sent
			logger.error("chunk " + chunkRef.getFileName() + " taken as stored, its MD5 is not " + md5);
			Files.copy(stored.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		throw new ParacloudBackupException("Chunk " + chunkRef.getFileName() + " could not be decrypted", 500);
	}

	private static void decrypt(File encrypted, File plain, String saltKey, String userName)
			throws IOException, GeneralSecurityException {
		try (InputStream in = new BufferedInputStream(Files.newInputStream(encrypted.toPath()));
				OutputStream out = new BufferedOutputStream(Files.newOutputStream(plain.toPath()))) {
			byte[] iv = new byte[IV_LENGTH];
			// IOUtils.read returns fewer than 16 bytes only at end of stream; such a short chunk
			// is handled like a wrong key.
			if (IOUtils.read(in, iv) != IV_LENGTH) {
				throw new GeneralSecurityException("shorter than an IV");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// A null user becomes "". The SHA-256 of the UTF-8 text gives the 32 bytes that make
			// this an AES-256 key.
			String material = saltKey + ":" + StringUtils.defaultString(userName);
			cipher.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(DigestUtils.sha256(material.getBytes(StandardCharsets.UTF_8)), "AES"),
					new IvParameterSpec(iv));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				byte[] block = cipher.update(buffer, 0, read);
				if (block != null) {
					out.write(block);
				}
			}
			// doFinal checks and strips the padding. Output already written by a failed attempt is
			// overwritten by the next one, since each attempt reopens plain.
			out.write(cipher.doFinal());
		}
	}

	// ---------------------------------------------------------------- conversions

	private DownloadTO toDownloadTO(BackUpImage image, File data) {
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setFileName(image.getFileName());
		downloadTO.setFilePath(image.getDevicePath());
		// The size is capped at Integer.MAX_VALUE to fit DownloadTO's int field.
		downloadTO.setSize((int) Math.min(data.length(), Integer.MAX_VALUE));
		downloadTO.setMd5(MD5Generator.generateMD5OfFile(data));
		return downloadTO;
	}

	private static BackupFile toBackupFile(BackUpImage image, Device device) {
		BackupFile backupFile = new BackupFile();
		backupFile.setId(image.getId() == null ? null : image.getId().toString());
		backupFile.setBackupId(image.getId());
		// When the image has no device UUID, the device's UUID is used.
		backupFile.setDeviceUUID(StringUtils.defaultIfEmpty(image.getDeviceUUID(),
				device == null ? null : device.getDeviceUUID()));
		backupFile.setFileName(image.getFileName());
		backupFile.setFilePath(image.getDevicePath());
		backupFile.setMd5(image.getMd5Checksum());
		backupFile.setSize(image.getSize());
		backupFile.setUserName(image.getUserName());
		backupFile.setUploadedTimestamp(image.getLastServerModifiedTime());
		List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
		if (image.getChunkFiles() != null) {
			for (com.zallavia.pcbd.domain.ChunkFile chunkRef : image.getChunkFiles()) {
				ChunkFile chunkFile = new ChunkFile();
				BeanUtils.copyProperties(chunkRef, chunkFile);
				chunkFiles.add(chunkFile);
			}
		}
		backupFile.setChunkFiles(chunkFiles);
		return backupFile;
	}

	/** Sends the file as an attachment of that name: headers for the browser type, then its bytes. */
	private static void writeAttachment(HttpServletResponse response, File data, String fileName, String browserType) {
		// All headers are set before the first byte of the body is written.
		setAttachmentHeaders(response, fileName, browserType);
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Length", String.valueOf(data.length()));
		try {
			OutputStream out = response.getOutputStream();
			Files.copy(data.toPath(), out);
			out.flush();
		} catch (IOException e) {
			throw new BlukryptClientAbortException("Portal download aborted: " + e.getMessage());
		}
	}

	private static void setAttachmentHeaders(HttpServletResponse response, String fileName, String browserType) {
		String agent = StringUtils.defaultString(browserType);
		// Firefox is tested first, then Chrome; any other or null browser type gets the quoted
		// filename form.
		if (agent.contains("Firefox")) {
			response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
		} else if (agent.contains("Chrome")) {
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
		} else {
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		}
		response.setHeader("Content-Transfer-Encoding", "binary");
	}

	/**
	 * With SEP as '/': ("/docs", "a") and ("/docs/", "a") both give "/docs/a", and (null, "a")
	 * gives "/a". An empty name returns the path unchanged.
	 */
	public static String join(String path, String name) {
		String base = StringUtils.defaultString(path);
		if (StringUtils.isEmpty(name)) {
			return base;
		}
		return base.endsWith(SEP) ? base + name : base + SEP + name;
	}

	/** Without trailing '/' (the root "/" becomes ""). */
	private static String trimSlash(String path) {
		String trimmed = StringUtils.defaultString(path);
		// Strips all trailing separators: "/docs//" becomes "/docs".
		while (trimmed.endsWith(SEP)) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		return trimmed;
	}

	/** A name safe as one path element on the gateway's disk. */
	private static String plainName(String name) {
		// "a/b" becomes "a_b", ".." becomes "_", and null or "" becomes "file".
		String plain = StringUtils.defaultIfEmpty(name, "file").replace('/', '_').replace('\\', '_');
		return ".".equals(plain) || "..".equals(plain) ? "_" : plain;
	}

	private static String escapeRegex(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Each regex metacharacter is preceded by a backslash: "a.b" becomes "a\.b".
			if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * Keeps the image together with the device it was found on, since the image alone does not
	 * choose the collection or context.
	 */
	private static final class Located {
		private final BackUpImage image;
		private final Device device;

		private Located(BackUpImage image, Device device) {
			this.image = image;
			this.device = device;
		}
	}

	/** What reading one request's files back needs: storage access, keys, a temporary folder. */
	private final class RestoreContext {
		private final Cloud cloud;
		private final Device device;
		private final String userName;
		/**
		 * Tried after the gateway's keys; null for requests that have no portal key.
		 */
		private final String extraKey;
		/**
		 * Unique per context through a new ObjectId, so parallel requests of one device never
		 * share temp files.
		 */
		private final File tempDir;
		/**
		 * Caches null results too, so a time without a key is looked up once.
		 */
		private final Map<Long, String> keys = new LinkedHashMap<Long, String>();
		private User user;
		/**
		 * Tells "looked up, no user" apart from "not looked up yet", since user may stay null.
		 */
		private boolean userLoaded;
		private String dedup;
		private String currentKey;
		private GraphServiceClient<Request> graphClient;
		private OkHttpClient okHttpClient;

		private RestoreContext(Cloud cloud, Device device, String userName, String extraKey) {
			this.cloud = cloud;
			this.device = device;
			// With no user name given, the device's owner is used.
			this.userName = StringUtils.defaultIfEmpty(userName, device == null ? null : device.getUserName());
			this.extraKey = extraKey;
			this.tempDir = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloud.getCloudName())
					+ (device == null ? "portal" : device.getDeviceUUID()) + SEP + "restore" + SEP + new ObjectId());
			this.tempDir.mkdirs();
		}

		private File newTempFile() throws IOException {
			return File.createTempFile("restore-", ".tmp", tempDir);
		}

		private User user() {
			if (!userLoaded) {
				user = utilService.getUserInfoByName(1, userName);
				userLoaded = true;
			}
			return user;
		}

		private String dedup() {
			if (dedup == null) {
				User owner = user();
				BackupPolicy policy = owner == null || StringUtils.isEmpty(owner.getPolicyName()) ? null
						: utilService.getBackupPolicy(1, owner.getPolicyName());
				// An empty string when the user or policy is missing. Because it is never null
				// afterwards, the lookup runs only once.
				dedup = policy == null ? "" : StringUtils.defaultString(policy.getDedup());
			}
			return dedup;
		}

		/** The key that was valid at that time (the newest one created before it). */
		private String keyAt(long timeStamp) {
			if (!keys.containsKey(timeStamp)) {
				com.zallavia.pcbd.domain.EncryptionKey encryptionKey = utilDao.getKeyForDecrypt(1, timeStamp, "");
				keys.put(timeStamp, encryptionKey == null ? null : encryptionKey.getSaltKey());
			}
			return keys.get(timeStamp);
		}

		/** The key uploads use now. */
		private String currentKey() {
			if (currentKey == null) {
				// defaultString turns a missing key into "", so the lookup is not repeated;
				// decryptChunk later drops the "".
				currentKey = StringUtils.defaultString(utilService.getEncryptionKey(1, BACKUP));
			}
			return currentKey;
		}

		private GraphServiceClient<Request> graphClient() {
			// Only clouds with Graph enabled (value 1) get a client; otherwise null is handed to
			// downloadFile.
			if (graphClient == null && cloud.getGraphApiEnabled() == 1) {
				graphClient = OneDriveUtil.getGraphClient();
			}
			return graphClient;
		}

		private OkHttpClient okHttpClient() {
			if (okHttpClient == null && cloud.getGraphApiEnabled() == 1) {
				okHttpClient = Graph.getInstance().getOkHttpClient();
			}
			return okHttpClient;
		}

		private void close() {
			// Deletes the whole folder, taking any temp file that was not deleted earlier.
			FileUtils.deleteQuietly(tempDir);
		}
	}
}
