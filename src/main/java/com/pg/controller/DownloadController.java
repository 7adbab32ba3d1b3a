/*
 * Serves restore and download requests for devices, taking almost every input from request headers
 * rather than from the path or body. Both multi-file restore routes share downloadFiles. It builds
 * a RestoreElement from headers, answers 429 when the source device's last restore batch carries
 * the stop code, and records progress. It then streams files in rounds through DownloadService
 * into a hand-written multipart body until the service returns -1 or a backup id is given. The
 * external-file route first fetches a PCI token and a salt key from the configured paracloud URL,
 * then asks DownloadService to restore one file. Other routes return raw file bytes from under the
 * mount point, or backup file metadata.
 */
package com.pg.controller;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.element.SharedFileImageElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.client.RestTemplate;

@Controller
public class DownloadController {

	private static Logger logger = LoggerFactory
			.getLogger(DownloadController.class);
	
	/**
	 * Appended to debug log messages when a file or its metadata cannot be found.
	 */
	private static final String FILE_NOT_FOUND = " file not found  ...........";
	
	@Autowired
	private DownloadService downloadService;
	
	@Autowired
	private UploadService uploadService;
	
	@Autowired
	private UtilService utilService;
	
	
	/**
	 * Error code on a device's last restore batch that means the restore was stopped; it is
	 * compared case-insensitively before and during streaming.
	 */
	private static final String STOP_BACKUP_ERROR_CODE = "1207";

	/**
	 * External File Download Service for PCI agent
	 */
	@SuppressWarnings("unused")
	@RequestMapping(value = "/download/externalFile/", method = RequestMethod.GET)
	public ResponseEntity<SharedFileImageElement> downloadExternalFile(
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug("  DOWNLOAD ExternalFile  STARTED ....");
		SharedFileImageElement element = new SharedFileImageElement();
		try {
			// Each header is null when absent, and nulls are passed on to the service unchanged.
			String fileName = request.getHeader("file-name");
			String folderPath = request.getHeader("file-path");
			String deviceUUID = request.getHeader("deviceUUID");
			String cloudName = request.getHeader("cloudName");
			String userName = request.getHeader("userName");
			String backupId = request.getHeader("backupId");
			// A fixed gateway name is handed as-is to restoreFileForExternalStorage, and no header
			// overrides it.
			String  gatewayName = "db-001.example";
			// The token is fetched before the salt key. Its exceptions propagate into the catch
			// below and produce a 500 with an empty element.
			PciAuthorizationTokenElement pciAuthorizationTokenElement = getPciAuthorizationTokenElement(
					cloudName, userName);

			// GET ENCRYPTED KEY

			String saltKey = getEncryptedKey(cloudName);
			logger.debug("  SALT KEY ..................... " + (saltKey != null ? "received" : "missing"));
			// saltKey may be null if the key lookup failed, because getEncryptedKey swallows
			// errors. It is still passed through, and the final argument is fixed to true.
			DownloadTO downloadTO = downloadService
					.restoreFileForExternalStorage(
							pciAuthorizationTokenElement, fileName,
							folderPath, saltKey, deviceUUID, backupId,gatewayName,true);
			// size and MD5 travel back as response headers, while the body carries only the
			// descriptive element.
			response.addHeader("file-size",
					String.valueOf(downloadTO.getSize()));
			response.setStatus(200);

			response.addHeader("fileMD5", downloadTO.getMd5());
			element.setFileName(fileName);
			element.setCloudName(cloudName);
			element.setUserName(userName);
			element.setSharedForDownload(true);
			element.setSharedTimeStamp(System.currentTimeMillis());
			element.setDevicePath("download/filename");
			logger.debug(fileName + "  DOWNLOAD ExternalFile  Completed ...."
					+ userName);
			response.setStatus(200);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			// The element returned on failure keeps whichever fields were set before the
			// exception, usually none.
			response.setStatus(500);
		}
		logger.debug("  DOWNLOAD ExternalFile  Completed ....");
		// The entity status mirrors what was set on the servlet response, so it is 200 on success
		// and 500 on any exception.
		return new ResponseEntity<SharedFileImageElement>(element, HttpStatus.valueOf(response.getStatus()));
	}
	
	/**
	 * GETs the PCI token for a cloud, sending userName as a header. Only a Jackson converter is
	 * registered, so the body must be JSON that maps to PciAuthorizationTokenElement. cloudName
	 * and userName are then stamped onto the result. Exchange errors propagate to the caller, and
	 * the finally block still destroys the request factory.
	 */
	private PciAuthorizationTokenElement getPciAuthorizationTokenElement(String cloudName,String userName) {		  
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);

		HttpHeaders headers = new HttpHeaders();
		headers.add("userName", userName);
		HttpEntity<String> entity = new HttpEntity<String>("parameters",
				headers);
		
		// Example: a base URL ending in ".../api" and cloud "c1" give
		// ".../api/paracloud/cloud/c1/pcitoken".
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()	+ "/paracloud/cloud/" + cloudName + "/pcitoken";

		PciAuthorizationTokenElement pciAuthorizationTokenElement;
		try {
			ResponseEntity<PciAuthorizationTokenElement> result = restTemplate.exchange(url, HttpMethod.GET, entity, PciAuthorizationTokenElement.class);

			pciAuthorizationTokenElement = result.getBody();
			pciAuthorizationTokenElement.setUserName(userName);
			pciAuthorizationTokenElement.setCloudName(cloudName);
		} finally {
			try {
				// Destroying the factory releases the HTTP client it holds, so each call uses a
				// fresh one. A failure here is only logged, so an already fetched token is still
				// returned.
				reqFactory.destroy();
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Getting PCI Authorization Token Element :"
						+ e.getMessage());
			}
		}
		return pciAuthorizationTokenElement;
	}

	/**
	 * Liveness probe that always answers 200 with an empty element.
	 */
	@SuppressWarnings("unused")
	@RequestMapping(value = "/ping1", method = RequestMethod.GET)
	public ResponseEntity<SharedFileImageElement> testping() {
		logger.debug(" Inside privacy gateway ....");
		SharedFileImageElement element = new SharedFileImageElement();
		logger.debug(" end of privacy gateway ....");
		return new ResponseEntity<SharedFileImageElement>(element, HttpStatus.OK);
	}
	
	/**
	 * Get Encryption key
	 */
	private String getEncryptedKey(String cloudName) {
		// POSTs an empty multipart body to the cloud's encryptionKey URL and scans every response
		// header for one named exactly "saltKey"; if several match, the last one wins. Any
		// exception is logged and swallowed, so callers get null both on failure and when the
		// header is missing.
		logger.debug( " getEncryptedKey ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		HttpPost httpPost = null;
		String saltKey = null;
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()
				+ "/paracloud/cloud/" + cloudName + "/load/encryptionKey/";
	
		httpPost = new HttpPost(url);
		try {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			Header[] headerarr = response.getAllHeaders();
			for (Header header : headerarr) {
				if ("saltKey".equals(header.getName())) {
					saltKey = header.getValue();
					logger.debug("Recieved backup Id for file ..... ");
				}
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Encyption Key :"
					+ e.getMessage());
		} finally {
			// The connection is released and the manager shut down on every path, because each
			// call builds its own client through getSSlConnection.
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1,
					TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}
		
		return saltKey;
	}
	
	/**
	 * Older route; it streams file names without the encoding that the versioned route turns on.
	 */
	@RequestMapping(value = "/download/files/", method = RequestMethod.GET)
	public void downloadAllFilesForDevicePath(HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling ..../download/files/");
		downloadFiles(request, response, false);
	}
	
	
	
	/**
	 * The path variables are not bound to parameters; the cloud name used still comes from the
	 * cloudName header.
	 */
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/download/files", method = RequestMethod.GET)
	public void downloadAllFilesForDevicePathForFLS(HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling  new API..../download/files/");
		downloadFiles(request, response, true);
	}
	
	
	

	/**
	 * Streams a device's backed-up files as one multipart-style body, calling DownloadService once
	 * per round. Order matters: the stop check comes first, then the progress update, then the
	 * preamble, the rounds, and finally the closing boundary. Parse errors in numeric headers
	 * throw NumberFormatException, land in the generic catch and give a 500.
	 */
	private void downloadFiles(HttpServletRequest request,
			HttpServletResponse response, boolean isEncodeEnable) {
		String restorePath = "";
		String deviceMntPath = "";
		// Round index passed to the service. It starts from the skip-value header and goes up by
		// one after each round.
		int skipValue = 0;
		long count = 0;
		// Seeded from the "count" header and replaced by each round's return value; -1 means the
		// service has nothing left.
		long downloadedCount = 0;
		long restoredFoldersCount = 0;
		long foldersToRestoreCount = 0;
		long restoredSize = 0;
		try {
			RestoreElement restoreElement = getRestoreElementFromRequesttoFLS(request);
			String sourceDeviceUUID = request.getHeader("sourceDeviceUUID");
			logger.debug("................."+request.getHeader("sourceDeviceUUID"));
			String isChunkLevelRestore = request.getHeader("restore-by-chunks");
			String skipValueStr = request.getHeader("skip-value");
			String countStr = request.getHeader("count");
			String serverModifiedTime = "";
			if (!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))) {
				serverModifiedTime = request.getHeader("pointIntimeRestoreTimeStamp");
			}
			String isImmediateFolderLevel = request.getHeader("immediate-folder-level");
			if (!StringUtils.isEmpty(skipValueStr)) {
				skipValue = Integer.valueOf(skipValueStr);
			}
			if (!StringUtils.isEmpty(countStr)) {
				downloadedCount = Long.valueOf(countStr);
			}
			String restoredFoldersCountStr = request.getHeader("restored-folders-count");
			String foldersToRestoreCountStr = request.getHeader("folders-to-restore-count");
			String restoredSizeStr = request.getHeader("restored-size");
			logger.debug("...restoredFoldersCountStr..."+restoredFoldersCountStr);
			logger.debug("...foldersToRestoreCountStr..."+foldersToRestoreCountStr);
			logger.debug("...restoredSizeStr..."+restoredSizeStr);
			logger.debug("......devicePath......."+restoreElement.getDevicePath() );
			if (!StringUtils.isEmpty(restoredFoldersCountStr)) {
				restoredFoldersCount = Long.valueOf(restoredFoldersCountStr);
			}
			if (!StringUtils.isEmpty(foldersToRestoreCountStr)) {
				foldersToRestoreCount = Long.valueOf(foldersToRestoreCountStr);
			}
			if (!StringUtils.isEmpty(restoredSizeStr)) {
				restoredSize = Long.valueOf(restoredSizeStr);
			}
			// Checking before any output lets a stopped restore be refused with 429 without
			// writing a body; the finally block still closes the stream.
			if (StringUtils.isNotEmpty(sourceDeviceUUID)) {

				// check for restore batch is stopped
				BackupBatch lastRestoreBatch = utilService.getLastRestoreBatch(1, sourceDeviceUUID);
				if (lastRestoreBatch!=null && StringUtils.isNotEmpty(lastRestoreBatch.getErrorCode())) {
					logger.debug("............batch......."+lastRestoreBatch.getErrorCode());
					if (lastRestoreBatch.getErrorCode().equalsIgnoreCase(STOP_BACKUP_ERROR_CODE)) {
						response.setStatus(429);
						return;
					}
				}
			}
			// Runs only after the stop check passes, so a refused request records no progress.
			updateRestoreProgress(restoredFoldersCount, foldersToRestoreCount,
					restoredSize, restoreElement, sourceDeviceUUID);
			
			
			
			// Example: default upload path "/mnt/up/", device "d1" and batch "b7" give restorePath
			// "/mnt/up/d1/b7/", assuming the separator is "/". Here both paths are only logged in
			// the finally block.
			String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(restoreElement.getCloudName())+ 
					restoreElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			restorePath = path + restoreElement.getRestoreBatchId() + "/";
			deviceMntPath = path;
			// Cloud id 1 is also the id passed to the utilService restore-batch and event lookups
			// in this class.
			int cloudId = 1;
			Cloud cloud = utilService.getCloud(cloudId);
			String userName = utilService.getUserNameFromDevice(cloudId,restoreElement.getDeviceUUID());
			logger.debug("##Start of full restore of device .... " + userName+ " ... device .... " + restoreElement.getDeviceUUID());


			logger.error(count+" RESTORE-total count new ........ "+restoreElement.getDevicePath());

			try {
				// The first body line declares the boundary that the closing line below ends with.
				// An IOException here is logged, and the rounds still run.
				response.setContentType("text/html; charset=UTF-8");
				response.getOutputStream().println("Content-Type: multipart/form-data;boundary=--PARABLUEOF");
			} catch (IOException e2) {
				logger.trace("" + e2);
				logger.error("Exception While Downloading All Files For Device Path :"
						+ e2.getMessage());
			}
			boolean downloadCompleted = false;
			// Shared across every round, so the service can carry per-file version state from one
			// call to the next.
			Map<String,Long> fileVersionMap = new HashMap<String,Long>();
			while (!downloadCompleted) {
				// Any non-empty restore-by-chunks value selects restoreFilesFromCloudNew, which
				// also takes the immediate-folder-level header.
				if (StringUtils.isEmpty(isChunkLevelRestore)) {
					downloadedCount = downloadService.restoreFilesFromCloud(cloud,
							restoreElement, userName, response, skipValue,
							count, downloadedCount, fileVersionMap,isEncodeEnable,
							serverModifiedTime);
				} else {
					downloadedCount = downloadService.restoreFilesFromCloudNew(
							cloud, restoreElement, userName, response,
							skipValue, count, downloadedCount, fileVersionMap,
							isImmediateFolderLevel,isEncodeEnable,
							serverModifiedTime);
				}
				skipValue = skipValue + 1;
				// A request for a specific backup id is treated as complete after exactly one
				// round.
				if (!StringUtils.isEmpty(restoreElement.getBackupId())) {
					downloadedCount = -1;
				}
				if (downloadedCount == -1) {
					// The completion flag is sent as a response header on each round, true only
					// when the loop is about to end.
					response.setHeader("isDownloadComplete",
							Boolean.TRUE.toString());
					downloadCompleted = true;
					logger.error("Download completed .... ");
				} else {
					response.setHeader("isDownloadComplete",
							Boolean.FALSE.toString());
					logger.error(downloadedCount
							+ " ... Download not completed .... " + skipValue);
				}

				if (StringUtils.isNotEmpty(sourceDeviceUUID)) {

					// check for restore batch is stopped
					BackupBatch lastRestoreBatch = utilService.getLastRestoreBatch(1, sourceDeviceUUID);
					if (lastRestoreBatch!=null && StringUtils.isNotEmpty(lastRestoreBatch.getErrorCode())) {
						logger.debug("............batch......."+lastRestoreBatch.getErrorCode());
						if (lastRestoreBatch.getErrorCode().equalsIgnoreCase(STOP_BACKUP_ERROR_CODE)) {
							response.setStatus(429);
							downloadCompleted = true;
							break;
						}
					}
				}

			} // end of while loop
			// The closing marker is the declared boundary "--PARABLUEOF" prefixed with "--" and
			// suffixed with "--", following multipart syntax.
			response.getOutputStream().println();
			response.getOutputStream().write("----PARABLUEOF--\r\n".getBytes());
			response.getOutputStream().close();
		}  catch (BlukryptClientAbortException abortException){
			logger.trace("" + abortException);
			logger.error("Client aborted ........"+abortException.getErrMsg());
			response.setStatus(500);
		}
		catch (Exception e) {
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(500);
		} finally {
			try {
				logger.debug(restorePath+" inside finally block ..... "
						+ deviceMntPath);
				// Runs on every exit, including the early 429 return. A close that fails, for
				// example after the earlier close, is only logged.
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Client abort exception ......" + e.getMessage());
			}
		}
		logger.debug(" download completed .... ");
	}

	/**
	 * Update the device with current restore progress information
	 */
	private void updateRestoreProgress(long restoredFoldersCount,
			long foldersToRestoreCount, long restoredSize,
			RestoreElement restoreElement, String sourceDeviceUUID) {
		// Saves progress only when folders-to-restore-count is non-zero, a source device UUID is
		// present, and a restore event already exists for it. Reusing that event's id makes the
		// save update it rather than add a new one. Example: headers 3, 10 and 2048 give an event
		// with 10 total, 3 restored and size 2048.
		if (foldersToRestoreCount != 0
				&& !StringUtils
						.isEmpty(sourceDeviceUUID)) {
			logger.debug("......saving.....");

			RestoreEvents restoreEventByUUID = utilService.getRestoreEventByUUID(1,
					sourceDeviceUUID);
			if (restoreEventByUUID != null) {
				RestoreProgressEvents events = new RestoreProgressEvents();
				events.setId(restoreEventByUUID.getId());
				events.setDeviceUUID(sourceDeviceUUID);
				events.setTotalsize(restoredSize);
				events.setTotalNoOfFilesForRestore(foldersToRestoreCount);
				events.setTotalNoOfRestoreFilesForFolder(restoredFoldersCount);
				utilService.saveOrUpdateRestoreForEndPoint(1,
						events);
			}
		}
	}

	/**
	 * Recursively deletes the restore directory when restorePath is non-empty and exists. Delete
	 * failures are logged, not thrown, and only restorePath is touched.
	 */
	private void deleteDirs(String restorePath, String deviceMntPath) {
		if (!StringUtils.isEmpty(restorePath)) {
			File restoreDir = new File(restorePath);
			if (restoreDir.exists()) {
				try {
					FileUtils.forceDelete(restoreDir);
				} catch (IOException e1) {
					logger.debug(" Unable to delete ... " + e1);
					logger.error(" Unable to delete ... " + e1.getMessage());
					logger.error(" unable to delete ... " + restoreDir);
				}
			}
		}
	}
	
	/**
	 * Maps request headers onto a new RestoreElement. devicePath and fileName are Base64-decoded
	 * only when header-encoding equals "base64", ignoring case; any other value leaves them raw.
	 * downloadAllVersions uses parseBoolean, so only "true" in any case yields true.
	 */
	private RestoreElement getRestoreElementFromRequesttoFLS(
			HttpServletRequest request) {
		RestoreElement restoreElement = new RestoreElement();
		String deviceUUID = request.getHeader("deviceUUID");
		String cloudName = request.getHeader("cloudName");
		String restoreId = request.getHeader("restoreBatchId");
		String headerEncoding = request.getHeader("header-encoding");
		String devicePath = request.getHeader("devicePath");
		String fileName = request.getHeader("fileName");
		if (StringUtils.isNotEmpty(headerEncoding)) {
			if ("base64".equalsIgnoreCase(headerEncoding)&&StringUtils.isNotEmpty(devicePath)) {
				// The header is read again here; it holds the same value as devicePath.
				devicePath = decodeBase64UTFString(request.getHeader("devicePath"));
			}
			if ("base64".equalsIgnoreCase(headerEncoding)&&StringUtils.isNotEmpty(fileName)) {
				fileName = decodeBase64UTFString(request.getHeader("fileName"));
			}
		}
		String downloadAllVersions = request
				.getHeader("downloadAllVersions");
		String backupId = request
				.getHeader("backupId");
		boolean isDownloadAllVersions = false; 
		if(!StringUtils.isEmpty(downloadAllVersions)){
			isDownloadAllVersions =  Boolean.parseBoolean(request.getHeader("downloadAllVersions"));
		}
		restoreElement.setDeviceUUID(deviceUUID);
		restoreElement.setCloudName(cloudName);
		restoreElement.setRestoreBatchId(restoreId);
		restoreElement.setDevicePath(devicePath);
		restoreElement.setFileName(fileName);
		restoreElement.setDownloadAllVersions(isDownloadAllVersions);
		restoreElement.setBackupId(backupId);
		return restoreElement;
	}

	/**
	 * Returns the whole file in one byte array. It answers 204 when the path does not exist or
	 * BaseController.isInsideFolder rejects it for the mount point.
	 */
	@RequestMapping(value = "download/frompg/", method = RequestMethod.GET)
	public ResponseEntity<byte[]> downloadFromPG(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String filePath = request.getHeader("filePath");
		logger.error("start download/frompg/ path .........." + filePath);

		File file = new File(filePath);
		if (!file.exists() || !BaseController.isInsideFolder(PCHelperConstant.getPropertyFileValueParacloudMountPoint(), filePath)) {
			logger.debug(FILE_NOT_FOUND+ filePath);
			return new ResponseEntity<byte[]>(HttpStatus.NO_CONTENT);
		}
		// The entire file is loaded into memory before the response is built, so memory use grows
		// with file size.
		byte[] array = Files.readAllBytes(file.toPath());
		ResponseEntity<byte[]> entity = new ResponseEntity<byte[]>(array,
				HttpStatus.OK);
		logger.error("end of  download/frompg/ ... ...........");
		return entity;
	}
	
	/**
	 * Looks up backup file metadata by cloud and backup id, passing empty strings for the other
	 * two arguments; a null result becomes 204.
	 */
	@RequestMapping(value = "get/fileInfo/", method = RequestMethod.GET)
	public ResponseEntity<FileInfo> getFileInfo(HttpServletRequest request,HttpServletResponse response) throws IOException {
		String cloudName = request.getHeader("cloudName");
		String backupId = request.getHeader("backupId");
		
		logger.error(backupId+" get/fileInfo/  ..........." + cloudName);
		FileInfo fileInfo =  uploadService.getBackupFileInfo(cloudName,	"", "", backupId);
		if (fileInfo == null) {
			logger.debug(cloudName+ FILE_NOT_FOUND + backupId);
			return new ResponseEntity<FileInfo>(HttpStatus.NO_CONTENT);
		}
		ResponseEntity<FileInfo> entity = new ResponseEntity<FileInfo>(
				fileInfo, HttpStatus.OK);
		logger.error(" end of get/fileInfo/  ... ...........");
		return entity;
	}
	
	
	
	/**
	 * Always answers 204 with no body; the three headers are read only for logging.
	 */
	@RequestMapping(value = "get/user/fileInfo/", method = RequestMethod.GET)
	public ResponseEntity<FileInfo> getUserFileInfo(HttpServletRequest request,HttpServletResponse response) throws IOException {
		String cloudName = request.getHeader("cloudName");
		String userName = request.getHeader("userName");
		String backupId = request.getHeader("backupId");	
		logger.error(backupId+" get/fileInfo/  ..........." + cloudName+"...userName.."+userName);
		logger.debug(cloudName+ FILE_NOT_FOUND + backupId);
		return new ResponseEntity<FileInfo>(HttpStatus.NO_CONTENT);
	}
	
	/**
	 * Decodes Base64 text as UTF-8, for example "aGk=" becomes "hi". If the charset were
	 * unsupported, the input is returned unchanged.
	 */
	protected String decodeBase64UTFString(String encodedString) {
        String decodedString = encodedString;
        try{
            decodedString  = new String(Base64.decodeBase64(encodedString),"UTF-8");
        }catch(UnsupportedEncodingException e){
        	 logger.trace("" + e);
            logger.error(""+e.getMessage());
            logger.debug("UnsupportedEncodingException",e);
        }
        return decodedString;
    }

}
