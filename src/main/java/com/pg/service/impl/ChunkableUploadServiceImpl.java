/*
 * Receives one chunk upload stream for a file, checks that the device and batch folders built from
 * client-supplied ids resolve under the configured base folder, converts the client path to server
 * form for the given OS, and hands the stream to the inherited upload routines. Each method that
 * takes a stream closes it, whether it returns early, fails or succeeds. Most entry points then
 * answer with the next chunk the client should send: the first name in the element's chunk list
 * that is not yet present in the temp folder, or "-1" when none remains or the path check fails.
 * The variants differ in base folder, batch level, error handling and result type.
 */
package com.pg.service.impl;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ChunkableUploadService;
import com.pg.sync.service.SyncUploadService;
import com.pg.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring bean; uploadFile, uploadSyncFile, cancelUploadSyncFile, uploadSyncFileForPortal,
 * convertToServerPath and createFoldersForUpload come from BaseUploadService.
 */
@Service
public class ChunkableUploadServiceImpl extends BaseUploadService
		implements ChunkableUploadService {

	private Logger logger = LoggerFactory
			.getLogger(ChunkableUploadServiceImpl.class);

	/**
	 * Used only by the portal method, to fetch the chunk details passed on to
	 * uploadSyncFileForPortal.
	 */
	@Autowired
	private SyncUploadService syncUploadService;

	/**
	 * Subfolder under the sync device path whose file names count as chunks already received.
	 */
	private static final String CHUNK = "chunk";

	private static final String INSIDE_UPLOAD_CHUNKABLE_FILE = "@@@@ Inside upload chunkable file ";

	private static final String EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP = " Exception inside uploadChunkableFileToBackUp for file  ";

	private static final String IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC = "@@@@ Inside upload uploadChunkableFileForSync file ";

	private static final String COMPLETE_PATH = "COMPLETE PATH...............";

	/**
	 * Strict variant: a bad device or batch path raises a 400, and any failure in path conversion
	 * or upload raises a 500 after the stream is closed, so the caller gets an exception rather
	 * than "-1".
	 */
	@Override
	public String uploadChunkableFileToBackUp(String cloudName,
			InputStream inputStream, ChunkFileElement fileElement,
			String osType, boolean isPortalUpload,String indexPath,
			String batchId) {
		logger.debug(INSIDE_UPLOAD_CHUNKABLE_FILE + fileElement.getFileName());
		String nextChunkName = "-1";
		// Runs before the try block, so the stream is closed here explicitly; the finally below
		// does not cover this exit.
		if (!isUploadFolderInside(PCHelperConstant.getMntTempChunkPath(),
				fileElement.getDeviceUUID(), batchId)) {
			IOUtils.closeQuietly(inputStream);
			throw new ParacloudBackupException("Invalid device or batch path", 400);
		}
		try {
			// The element is changed in place, so the caller sees the server-form path after this
			// call.
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(), osType);
			fileElement.setFileCompletePath(convertedPath);
			uploadFile(cloudName, inputStream, fileElement, isPortalUpload,indexPath,
					batchId);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
			throw new ParacloudBackupException("IO Exception while transfering from client"+e,500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// collect all the uploaded intermidiateChunks
		String intermediateUploadFolder = PCHelperConstant
				.getMntTempChunkPath() + fileElement.getDeviceUUID()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		// removeAll compares by exact string equality, so a chunk counts as uploaded only when a
		// file of exactly that name exists in this folder.
		List<String> areadyUploadedChunks = FileUtils.getExistingFileNamesForGivenPath(intermediateUploadFolder); 
		// a copy: the caller keeps using the element's list
		List<String> fileChunks = new ArrayList<String>(fileElement.getFileChunks());
		fileChunks.removeAll(areadyUploadedChunks);
		// Example: chunks [a.0, a.1, a.2] with a.0 and a.2 in the folder leaves [a.1], so "a.1" is
		// returned; if every name is present the list is empty and "-1" stays.
		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);
		}
		return nextChunkName;

	}
	
	
	/**
	 * Lenient variant: a bad path returns "-1", and upload errors are only logged; after an upload
	 * failure the next-chunk lookup still runs, so the client is pointed at whatever chunk is
	 * still missing. isPortalUpload is always false here.
	 */
	@Override
	public String uploadChunkableFileToBackUp(String cloudName,
			InputStream inputStream, ChunkFileElement fileElement,
			String osType, String indexPath,String batchId) {
		logger.debug(INSIDE_UPLOAD_CHUNKABLE_FILE + fileElement.getFileName());
		String nextChunkName = "-1";
		if (!isUploadFolderInside(PCHelperConstant.getMntTempChunkPath(),
				fileElement.getDeviceUUID(), batchId)) {
			logger.error("Invalid device or batch path for file " + fileElement.getFileName());
			IOUtils.closeQuietly(inputStream);
			return nextChunkName;
		}
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(), osType);
			fileElement.setFileCompletePath(convertedPath);
			uploadFile(cloudName, inputStream, fileElement, false,indexPath,batchId);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// collect all the uploaded intermidiateChunks
		String intermediateUploadFolder = PCHelperConstant
				.getMntTempChunkPath() + fileElement.getDeviceUUID()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		List<String> areadyUploadedChunks = FileUtils.getExistingFileNamesForGivenPath(intermediateUploadFolder); 
		// No copy here: removeAll edits the element's own list, so afterwards it holds only the
		// names not found in the folder.
		List<String> fileChunks = fileElement.getFileChunks(); 
		fileChunks.removeAll(areadyUploadedChunks);
		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);
		}
		return nextChunkName;

	}

	/**
	 * Sync variant with no batch level: the path check uses the cloud's sync upload base, and
	 * chunk names are read from base + device + separator + "chunk". Failures are logged and the
	 * lookup still runs.
	 */
	@Override
	public String uploadChunkableFileForSync(String cloudName,
			BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement fileElement, boolean isPortalUpload,String indexPath) {
		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC
				+ fileElement.getFileName());
		String nextChunkName = "-1";
		if (!isUploadFolderInside(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName),
				fileElement.getDeviceUUID(), null)) {
			logger.error("Invalid device path for file " + fileElement.getFileName());
			IOUtils.closeQuietly(inputStream);
			return nextChunkName;
		}
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(),
					bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH
					+ convertedPath);
			uploadSyncFile(cloudName, inputStream, fileElement, isPortalUpload,indexPath);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		String deviceTempPath =PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)+fileElement.getDeviceUUID();
		// Runs after the upload attempt, whether or not it failed, and before the chunk folder is
		// listed.
		createFoldersForUpload(deviceTempPath);
		// collect all the uploaded intermediateChunks
		String intermediateUploadFolder = deviceTempPath
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
		List<String>  areadyUploadedChunks = FileUtils.getExistingFileNamesForGivenPath(intermediateUploadFolder); 
		List<String> fileChunks = fileElement.getFileChunks(); 
		fileChunks.removeAll(areadyUploadedChunks);
		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);
		}
		return nextChunkName;
	}
	
	/**
	 * Batch-aware sync variant, reached only through the five-argument public overload; the batch
	 * id is added both to the path check and to the chunk folder path.
	 */
	private String uploadChunkableFileForSyncWithBatchID(String cloudName,BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement fileElement, boolean isPortalUpload,String indexPath,String batchId) {
		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC + fileElement.getFileName());
		String nextChunkName = "-1";
		if (!isUploadFolderInside(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName),
				fileElement.getDeviceUUID(), batchId)) {
			logger.error("Invalid device or batch path for file " + fileElement.getFileName());
			IOUtils.closeQuietly(inputStream);
			return nextChunkName;
		}
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(),
					bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH
					+ convertedPath);
			uploadSyncFile(cloudName, inputStream, fileElement, isPortalUpload,indexPath,batchId);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP	+ fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)+fileElement.getDeviceUUID();
         // Example: batch "b7" gives base + device + "/b7", so chunks are read from .../b7/chunk;
         // a null or empty batch keeps base + device, the same folder the batchless sync method
         // lists.
         if(!StringUtils.isEmpty(batchId)){
        	 deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)+fileElement.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId; 
         }
		createFoldersForUpload(deviceTempPath);
		// collect all the uploaded intermediateChunks
		String intermediateUploadFolder = deviceTempPath+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
		List<String>  areadyUploadedChunks = FileUtils.getExistingFileNamesForGivenPath(intermediateUploadFolder); 
		List<String> fileChunks = fileElement.getFileChunks(); 
		fileChunks.removeAll(areadyUploadedChunks);
		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);
		}
		return nextChunkName;
	}
	
	
	/**
	 * Has no path check and no stream; returns the result of cancelUploadSyncFile, or false when
	 * path conversion or the cancel call throws.
	 */
	@Override
	public boolean cancelSyncFileUpload(String cloudName,BluKryptElement bluKryptElement,
			ChunkFileElement fileElement,String indexPath) {
		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC
				+ fileElement.getFileName());
		boolean success = true;
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(),
					bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH
					+ convertedPath);
			success = cancelUploadSyncFile(cloudName, fileElement,indexPath);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Same as the six-argument sync upload, with a null indexPath.
	 */
	@Override
	public String uploadChunkableFileForSync(String cloudName,
			BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement fileElement, boolean isPortalUpload) {
		return uploadChunkableFileForSync(cloudName,bluKryptElement, inputStream,
				fileElement, isPortalUpload,null);
	}

	/**
	 * Takes the cloud name from the element and always passes isPortalUpload as false.
	 */
	@Override
	public String uploadChunkableFileForSync(BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement fileElement,String indexPath, String batchId) {
		return uploadChunkableFileForSyncWithBatchID(bluKryptElement.getCloudName(),bluKryptElement, inputStream,
				fileElement, false,indexPath,batchId);
	}	

	/**
	 * Uses the cloud's default upload path with no batch level. After the upload it returns the
	 * first entry of the element's chunk list as it stands, without comparing it against any
	 * folder listing, or "-1" when the list is empty.
	 */
	@Override
	public String uploadChunkableFileToBackUpForPFT(String cloudName,
			InputStream inputStream, ChunkFileElement fileElement, long size,
			String osType, String sourceFilePath, boolean isPortalUpload, String indexPath) {
		logger.debug(INSIDE_UPLOAD_CHUNKABLE_FILE + fileElement.getFileName());
		String nextChunkName = "-1";
		if (!isUploadFolderInside(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName),
				fileElement.getDeviceUUID(), null)) {
			logger.error("Invalid device path for file " + fileElement.getFileName());
			IOUtils.closeQuietly(inputStream);
			return nextChunkName;
		}
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(), osType);
			fileElement.setFileCompletePath(convertedPath);
			uploadFile(cloudName, inputStream, fileElement, isPortalUpload, indexPath, null);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		String deviceTempPath =PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+fileElement.getDeviceUUID();
		createFoldersForUpload(deviceTempPath);
		List<String> fileChunks = fileElement.getFileChunks(); 

		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);
		}
		return nextChunkName;
	}

	/**
	 * Performs no path check. Returns the map produced by uploadSyncFileForPortal, with the int
	 * array from getChunkSizeForSyncUser passed through unchanged; when anything throws, it
	 * returns an empty map instead.
	 */
	@Override
	public Map<String, String> uploadChunkableFileForSyncPortal(
			String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement fileElement,
			boolean isPortalUpload,String indexPath,String fileTmpPath) {
		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC
				+ fileElement.getFileName());
		Map<String, String> chunkChecksumMap = new HashMap<String, String>();
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(),
					bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH
					+ convertedPath);
			int[] chunkDetails = syncUploadService.getChunkSizeForSyncUser(
					1, cloudName,
					bluKryptElement.getUserName());
			chunkChecksumMap = uploadSyncFileForPortal(chunkDetails, cloudName,
							inputStream, fileElement, indexPath,
							bluKryptElement.getUserName(),fileTmpPath);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
			// The finally block still runs after this return, so the stream is closed on the error
			// path too.
			return chunkChecksumMap;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return chunkChecksumMap;
	}

	/**
	 * The device folder must resolve inside the base folder. When batchId is non-empty, the
	 * device/batch folder must resolve inside it as well. Example: deviceUUID "../x" canonicalises
	 * outside the base and gives false.
	 */
	private static boolean isUploadFolderInside(String baseFolder, String deviceUUID, String batchId) {
		String deviceFolder = baseFolder + deviceUUID;
		if (!isInsideFolder(baseFolder, deviceFolder)) {
			return false;
		}
		return StringUtils.isEmpty(batchId) || isInsideFolder(baseFolder,
				deviceFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId);
	}

	/**
	 * getCanonicalPath resolves "." and ".." segments, so the comparison uses real locations. A
	 * null base becomes "", which resolves to the working directory. An IOException while
	 * resolving counts as outside.
	 */
	private static boolean isInsideFolder(String baseFolder, String path) {
		try {
			String base = new File(baseFolder == null ? "" : baseFolder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling with the same prefix from passing. With base
			// /mnt/tmp, /mnt/tmpX is rejected while /mnt/tmp/dev is accepted.
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			// Equality also accepts the base itself, for example when deviceUUID is empty.
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

}
