/*
 * Serves the web portal's download, restore and folder-browsing endpoints. Most work is handed to
 * the injected download, sync-download and utility services, and every handler uses the cloud with
 * id 1. File, folder and photo downloads first build a DownloadFileTO from request parameters,
 * Base64-decoding the text fields. Zip downloads take two calls: /download/folderAsZip/ prepares a
 * file and returns its path in the "file-download-path" header, then /get/fileAsStream/ takes that
 * path Base64-encoded, streams the file and deletes it. Mail and OneDrive folder listings query
 * Microsoft Graph for the device owner's mailbox or drive.
 */
package com.pg.controller;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.paracloud.element.RestoreProgressEventsElement;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.sync.service.impl.SyncDownloadServiceImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handlers report their outcome by setting status codes on the servlet response, and most of them
 * swallow exceptions into status 500 instead of rethrowing.
 */
@Controller
public class CommonDownloadController {

	private static Logger logger = LoggerFactory
			.getLogger(CommonDownloadController.class);

	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	// URL for web service
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";

	@Autowired
	private UtilService utilService;

	@Autowired
	private DownloadService downloadService;

	/**
	 * Injected by Spring, but setSyncDownloadService can replace it later, so the zip download
	 * uses whichever instance was set last.
	 */
	@Autowired
	private SyncDownloadService syncDownloadService;

	/**
	 * This method is used to download a backup file or folder from the web portal.
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/cloud/{cloudName}/portal/download/files/", method = RequestMethod.GET)
	public void downloadFileForPortal(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// The raw user-agent header is passed unchanged to the download service.
		final String browserType = request.getHeader("user-agent");

		InputStream inputStream = null;
		try {
			boolean isSync = false;
			String isSyncFlag = request.getParameter("isSync");

			// filePath, fileName and userName come back already Base64-decoded, so they can be
			// compared with the stored values directly.
			final DownloadFileTO downloadFileTO = getRequestParameters(request,
					cloudName);

			String loginUserName = request.getParameter("loginUserName");
			String attachmentId = request.getParameter("attachmentId");
			// The login name is sent Base64-encoded, like the other text parameters, and is
			// decoded here before it is logged, used as a fallback owner or audited.
			loginUserName = decodeBase64UTFString(loginUserName);
			logger.debug(attachmentId + "...loginUserName..." + loginUserName
					+ "....");
			// When isSync is missing, status 400 is set but the request goes on as a non-sync
			// download, so a later setStatus (200 or 449) replaces the 400.
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(400);
			}
			// The device id can come from a query parameter or, if that is empty, from a header of
			// the same name.
			String deviceUUID = request.getParameter("deviceUUID");
			if (StringUtils.isEmpty(deviceUUID))
				deviceUUID = request.getHeader("deviceUUID");
			DownloadTO downloadTO = null;

			final Cloud cloud = utilService.getCloud(1);

			// Sync downloads are not served by this endpoint. They keep status 400 and skip the
			// download and audit steps below.
			if (isSync) {
				response.setStatus(400);
			} else {
				logger.debug(deviceUUID + "<<<Downloading backup file>>>"
						+ request.getParameter("backupID"));
				downloadFileTO.setDeviceUUID(deviceUUID);
				downloadFileTO.setBackupID(request.getParameter("backupID"));
				// A userName sent in the request takes precedence. The login user only fills the
				// field when no owner was given.
				if (StringUtils.isEmpty(downloadFileTO.getUserName()))
					downloadFileTO.setUserName(loginUserName);
				downloadFileTO.setAttachmentId(attachmentId);
				// When this returns, the service has already written the file or folder to the
				// response. The DownloadTO it returns only reports size, path and name.
				downloadTO = backupFileDownloadForPortal(downloadFileTO, cloud,
						cloudName, response, browserType);
			}
			if (downloadTO != null)
				logger.debug(" File size after  ...." + downloadTO.getSize());
			// A positive size counts as success. The path and name reported by the service replace
			// the request values, so the audit entry records what was actually sent.
			if (downloadTO != null && downloadTO.getSize() > 0) {
				response.setStatus(200);
				if (!StringUtils.isEmpty(downloadTO.getFilePath()))
					downloadFileTO.setFilePath(downloadTO.getFilePath());
				if (!StringUtils.isEmpty(downloadTO.getFileName()))
					downloadFileTO.setFileName(downloadTO.getFileName());
				saveAuditHistory(downloadFileTO, loginUserName, cloud);
			} else if (!isSync) {
				logger.debug("file download file input stream is null>>>>>>>>>>>$$$$$$$$$$$$ ");
				response.setStatus(449);
			}
		} catch (ParacloudBackupException pe) {
			logger.trace(pe + "");
			logger.debug(" File not found during download  ...."
					+ pe.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace(e + "");
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}

	@GetMapping("/cloud/{cloudName}/portal/download/files/photo/")
	@ResponseBody
	public ModelAndView getPhoto(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The photo bytes are rendered through the "jsonview" view and are not written to the
		// response stream.
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try {
			boolean isSync = false;
			String isSyncFlag = request.getParameter("isSync");

			final DownloadFileTO downloadFileTO = getRequestParameters(request,
					cloudName);

			String loginUserName = request.getParameter("loginUserName");
			String attachmentId = request.getParameter("attachmentId");
			loginUserName = decodeBase64UTFString(loginUserName);
			logger.debug(attachmentId + "...loginUserName..." + loginUserName
					+ "....");
			// As in the file download, a missing isSync flag only sets 400. Here the flag is not
			// checked again, so the photo is still fetched.
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(400);
			}

			DownloadTO downloadTO = null;

			final Cloud cloud = utilService.getCloud(1);

			logger.debug("<<<Downloading backup file>>>"
					+ request.getParameter("backupID"));

			downloadFileTO.setBackupID(request.getParameter("backupID"));
			if (StringUtils.isEmpty(downloadFileTO.getUserName()))
				downloadFileTO.setUserName(loginUserName);
			downloadFileTO.setAttachmentId(attachmentId);
			logger.debug(" end of  download file  Completed for portalModelAndView ....");
			// The photo bytes become the model object. If anything fails, the catch block adds a
			// fixed three-byte array in their place and sets status 500.
			byte[] out = backupFileDownloadPhotoForPortal(downloadFileTO,
					cloud, cloudName);
			modelAndView.addObject(out);
		} catch (Exception e) {
			logger.trace(e + "");
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(500);
			byte[] byteaa = { 0x00, 0x01, 0x02 };
			modelAndView.addObject(byteaa);
		}
		return modelAndView;
	}

	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/", method = RequestMethod.POST)
	public ModelAndView createRestoreActions(
			@PathVariable("cloudName") String cloudName1,
			@RequestBody RestoreEventsElement restoreEventsElement,
			HttpServletRequest request, HttpServletResponse response) {
		// The cloud name in the path is replaced by the stored cloud's name, so the URL segment
		// only selects the route.
		String cloudName = cloudName1;
		ModelAndView modelAndView = new ModelAndView();
		logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action"
				+ restoreEventsElement.getActionBy());
		try {
			final Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			logger.debug(restoreEventsElement.getActionOnDeviceUUID()
					+ "calling clouds/{cloudName}/eventHub/events/...  to edit action"
					+ restoreEventsElement.getDestinationDeviceUUID());
			// The restore must name a device registered in this cloud. An unknown UUID ends with
			// 406 and a null view.
			Device device = utilService.getDeviceForUUID(cloudId,
					restoreEventsElement.getActionOnDeviceUUID());
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			logger.debug(restoreEventsElement.getFileElement().isFolder()
					+ "..sss...backupid.. dev.. "
					+ restoreEventsElement.getFileElement().getBackupId()
					+ "....." + restoreEventsElement.getFileElement().isDevice());
			logger.debug(restoreEventsElement.isSuspendBackup() + "..sss...actionby.... "
					+ restoreEventsElement.getActionBy().toString());
			// The device owner's user name is passed with the event. A non-null result is sent
			// back to the client with status 417, and a null result leads to 200 with an empty
			// model.
			RestoreEventsElement updateRestoreEvents = utilService
					.updateRestoreEvents(cloudId, restoreEventsElement,
							device.getUserName());
			if (updateRestoreEvents != null) {
				modelAndView.addObject(updateRestoreEvents);
				response.setStatus(417);
				return modelAndView;
			}
			String restorePath = "in place restore ";
			if (!restoreEventsElement.isInPlaceRestore()) {
				restorePath = restoreEventsElement.getDestinationPath();
			}
			response.setStatus(200);
		} catch (Exception e) {
			logger.error(".....errorr trying ..." + e.getMessage());
			response.setStatus(500);
		}
		return modelAndView;
	}

	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getRestoreProgressEvents(
			@PathVariable("cloudName") String cloudName1,
			@PathVariable("deviceUUID") String deviceUUID,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = cloudName1;
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/...  to get restoreEvents of "
				+ deviceUUID);
		try {
			final Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			// The login user and batch id are read from headers, not from query parameters.
			String loginUserName = request.getHeader("loginUserName");
			String batchId = request.getHeader("batchId");
			logger.debug(batchId + ".... deviceuuid and user ..." + deviceUUID
					+ "...." + loginUserName);
			// The progress record is looked up by device UUID and login user name.
			RestoreProgressEvents restoreProgressEvents = utilService
					.getRestoreEventProgressByUUID(cloudId, deviceUUID,
							loginUserName);
			RestoreProgressEventsElement restoreProgressEventsElement = null;
			// With no progress record, a zeroed element is returned. Status is 202 only when the
			// header batch exists and has job type RESTORE, and 204 when no batch id was sent. In
			// any other case no status is set here.
			if (restoreProgressEvents == null) {
				logger.error("... restore not started ... ");
				restoreProgressEventsElement = new RestoreProgressEventsElement();
				restoreProgressEventsElement.setDeviceUUID(deviceUUID);
				restoreProgressEventsElement.setFolderName("");
				restoreProgressEventsElement.setUserName("");
				restoreProgressEventsElement.setCurrentFolderPath("");
				restoreProgressEventsElement.setRestoredFiles(0);
				restoreProgressEventsElement.setRestoredFilesForFolder(0);
				restoreProgressEventsElement.setRestoredPctForFolder(0);
				restoreProgressEventsElement.setSize(0);
				restoreProgressEventsElement.setSubject("");
				restoreProgressEventsElement.setTotalNoOfFilesForRestore(0);
				restoreProgressEventsElement.setTotalNoOfRestoreFilesForFolder(0);
				restoreProgressEventsElement.setTotalRestorePct(0);
				restoreProgressEventsElement.setBatchId(batchId);
				modelAndView.addObject(restoreProgressEventsElement);

				logger.debug("... backupbatch id ...." + batchId);
				if (!StringUtils.isEmpty(batchId)) {
					BackupBatch backupBatch = utilService.getBackupBatchById(cloudId, batchId);
					if (backupBatch != null && "RESTORE".equals(backupBatch.getJobType())) {
						response.setStatus(202);
					}
				} else {
					response.setStatus(204);
				}
			} else {
				// Matching properties are copied from the stored record, then both percentages are
				// recomputed here instead of trusting the copied values.
				restoreProgressEventsElement = new RestoreProgressEventsElement();
				BeanUtils.copyProperties(restoreProgressEvents,
						restoreProgressEventsElement);
				restoreProgressEventsElement.setBatchId(restoreProgressEvents.getBatchId());
				// Both counts must be non-zero, which keeps getPercentageCompleted from dividing
				// by zero. For example, 40 files to restore with 10 done gives 25.
				if (restoreProgressEventsElement.getTotalNoOfFilesForRestore() != 0
						&& restoreProgressEventsElement.getRestoredFiles() != 0) {
					restoreProgressEventsElement
							.setTotalRestorePct(getPercentageCompleted(
									restoreProgressEventsElement
											.getTotalNoOfFilesForRestore(),
									restoreProgressEventsElement.getRestoredFiles()));
				} else {
					restoreProgressEventsElement.setTotalRestorePct(0);
				}
				// Same guard and formula for the current folder: 8 of 32 files gives 25.
				if (restoreProgressEventsElement.getRestoredFilesForFolder() != 0
						&& restoreProgressEventsElement
								.getTotalNoOfRestoreFilesForFolder() != 0) {
					restoreProgressEventsElement
							.setRestoredPctForFolder(getPercentageCompleted(
									restoreProgressEventsElement
											.getTotalNoOfRestoreFilesForFolder(),
									restoreProgressEventsElement
											.getRestoredFilesForFolder()));
				} else {
					restoreProgressEventsElement.setRestoredPctForFolder(0);
				}
				// The batch id sent back is always the header value, replacing the one copied from
				// the record just above, even when the header is absent.
				restoreProgressEventsElement.setBatchId(batchId);
				logger.debug(batchId
						+ "....pct... "
						+ restoreProgressEventsElement.getTotalNoOfFilesForRestore()
						+ "...." + restoreProgressEventsElement.getRestoredFiles()
						+ "...." + restoreProgressEventsElement.getTotalRestorePct());
				modelAndView.addObject(restoreProgressEventsElement);
				response.setStatus(200);
			}
		} catch (Exception e) {
			// On failure the handler returns a null view with status 500.
			e.printStackTrace();
			logger.error("" + e.getMessage());
			response.setStatus(500);
			return null;
		}
		return modelAndView;
	}

	/**
	 * Callers must pass a non-zero total. The result is truncated integer division: 3 restored of
	 * 7 gives 300 / 7 = 42.
	 */
	private long getPercentageCompleted(long totalNoOfFiles,
			long noOfFilesRestored) {
		logger.debug("..calling getPercentageCompleted.." + totalNoOfFiles + "...."
				+ noOfFilesRestored);
		// Multiplying by 100 before dividing keeps small ratios from truncating to zero. 1 of 3
		// gives 33, whereas (1 / 3) * 100 would give 0.
		long percentage = ((noOfFilesRestored) * 100l) / totalNoOfFiles;
		logger.debug("..percentage.." + percentage);
		return percentage;
	}

	/**
	 * This method is used to start an in-place restore of a backed up mail or
	 * mail folder.
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/cloud/{cloudName}/inPlaceRestore/mail/", method = RequestMethod.GET)
	public void inPlaceRestoreForMail(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(" ... start of inplace restore  ....");
		final String browserType = request.getHeader("user-agent");
		try {
			final DownloadFileTO downloadFileTO = getRequestParameters(request,
					cloudName);

			// Only the login name is Base64-decoded here. The userName parameter is used as sent,
			// both for the user lookup and for the backup file lookup.
			String loginUserName = request.getParameter("loginUserName");

			String deviceUUID = request.getParameter("deviceUUID");
			String userName = request.getParameter("userName");
			// A missing userName, or the literal "undefined", falls back to a fixed mailbox name.
			if (userName == null || userName.equalsIgnoreCase("undefined")) {
				userName = "testmailsharedbox@company.example";
			}
			if (StringUtils.isEmpty(deviceUUID))
				deviceUUID = request.getHeader("deviceUUID");
			loginUserName = decodeBase64UTFString(loginUserName);
			logger.debug(deviceUUID + "..uuid ...." + "loginUserName..."
					+ loginUserName + "...." + userName);
			final Cloud cloud = utilService.getCloud(1);

			boolean isFolder = false;

			// isFolder stays false unless the parameter is present. Any value other than "true"
			// (ignoring case) also parses to false.
			if (request.getParameter("isFolder") != null)
				isFolder = Boolean.parseBoolean(request.getParameter("isFolder"));
			String backupId = request.getParameter("backupID");

			logger.debug(isFolder + " bool <<<Downloading backup file>>>" + backupId);
			downloadFileTO.setBackupID(backupId);

			if (StringUtils.isEmpty(downloadFileTO.getUserName()))
				downloadFileTO.setUserName(loginUserName);

			// The user record supplies the policy name recorded on the restore batch below.
			User user = utilService.getUserInfoByName(1, userName);
			logger.debug("....user..... " + user.getUserName());

			// The backed-up mail or folder must exist for this user and backup id. Otherwise
			// status 507 is returned.
			BackupFile backupFile = downloadService.getBackupFileForId(
					cloud.getCloudId(), userName, backupId);
			if (backupFile == null) {
				logger.error(".... mail does not exists.... ");
				response.setStatus(507);
				return;
			}
			// An existing mail batch for the source device blocks a new one with status 455, so
			// this endpoint only creates a batch when none is recorded for that device.
			MailBackupBatch backupBatch = utilService.getMailBackupBatch(
					cloud.getCloudId(), backupFile.getDeviceUUID());
			if (backupBatch != null) {
				logger.error(".... Already a restore is  running .... ");
				response.setStatus(455);
				return;
			}

			// The new batch starts in status STARTED and records the source device, backup id,
			// folder flag, owner, office policy and the user who asked for the restore.
			backupBatch = new MailBackupBatch();
			backupBatch.setStatus(MailBackupBatch.STATUS.STARTED.name());
			backupBatch.setDeviceUUID(backupFile.getDeviceUUID());
			backupBatch.setBackupId(backupFile.getBackupId().toString());
			backupBatch.setFolder(isFolder);
			backupBatch.setUserName(userName);
			backupBatch.setOfficePolicyName(user.getOdbPolicyName());
			backupBatch.setRestoreByUserName(loginUserName);

			// A RESTORE_CREATED event is saved in the same call as the batch, aimed at the owner
			// and device of the backed-up file.
			EventHub eventHub = new EventHub();
			eventHub.setActionBy(loginUserName);
			eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED
					.toString());
			eventHub.setActionToUserName(backupFile.getUserName());
			eventHub.setActionToDeviceUUID(backupFile.getDeviceUUID());
			eventHub.setOdStatus(EventHub.ODSTATUS.RESTORE_STARTED.toString());
			utilService.saveMailBackupBatch(cloud.getCloudId(), backupBatch,
					eventHub);

			// Status 200 only means the restore was queued. The restore itself is not run in this
			// request.
			response.setStatus(200);

		} catch (Exception e) {
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(500);
		}
		logger.debug(" ... end of inplace restore  ....");
	}

	/**
	 * Saves an audit entry for a portal download by the logged-in user.
	 * 
	 * @param downloadFileTO
	 * @param loginUserName
	 * @param cloud
	 */
	private void saveAuditHistory(final DownloadFileTO downloadFileTO,
			final String loginUserName, final Cloud cloud) {
		// Nothing is audited when there is no login user. Otherwise the object is recorded as
		// "path/name", for example "docs/a.txt", with the current time in milliseconds.
		if (!StringUtils.isEmpty(loginUserName)) {

			final AuditHistory auditHistory = new AuditHistory();
			final StringBuilder action = new StringBuilder("Downloaded file ");
			auditHistory.setAction(action.toString());
			auditHistory.setActionByUserName(loginUserName);
			auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/"
					+ downloadFileTO.getFileName());
			auditHistory.setTimestamp(System.currentTimeMillis());
			auditHistory.setActionUsingObject("Portal");
			auditHistory.setActionType(4);
			logger.debug("Action type" + auditHistory.getActionType());
			utilService.saveAudit(cloud.getCloudId(), auditHistory);
		}
	}

	/**
	 * This method is used to download Backup files for Portal.
	 * 
	 * @param downloadFileTO
	 * @param cloud
	 * @param cloudName
	 * @param response
	 * @param browserType
	 * @return
	 */
	private DownloadTO backupFileDownloadForPortal(
			final DownloadFileTO downloadFileTO, final Cloud cloud,
			final String cloudName, final HttpServletResponse response,
			final String browserType) {
		// The isFolder flag from the request chooses between a single-file download and a folder
		// download. The folder variant takes no cloud name.
		if (!downloadFileTO.isFolder()) {
			return downloadService.downloadBackupFileForPortal(downloadFileTO,
					cloud, cloudName, response, browserType);
		} else {
			return downloadService.downloadBackupFolderForPortal(downloadFileTO,
					cloud, response, browserType);
		}
	}

	/**
	 * This method is used to get the contact photo bytes for Portal.
	 * 
	 * @param downloadFileTO
	 * @param cloud
	 * @param cloudName
	 * @return
	 */
	private byte[] backupFileDownloadPhotoForPortal(
			final DownloadFileTO downloadFileTO, final Cloud cloud,
			final String cloudName) {
		// Only the service result is passed back. Errors propagate to getPhoto, which turns them
		// into status 500.
		return downloadService.downloadContactsPhotoForPortal(downloadFileTO,
				cloud, cloudName, "");
	}

	/**
	 * This method is used to get the request parameters.
	 * 
	 * 
	 * @param request
	 * @param cloudName
	 * 
	 * @return
	 */
	private DownloadFileTO getRequestParameters(final HttpServletRequest request,
			String cloudName) {
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		final String actionType = request.getParameter("actionType");
		String filePath = request.getParameter("filePath");
		// filePath, fileName and userName are Base64-decoded only when non-empty, so an absent
		// parameter stays null. gatewayName, actionType and isFolder are taken as sent.
		if (!StringUtils.isEmpty(filePath))
			filePath = decodeBase64UTFString(request.getParameter("filePath"));
		String userName = request.getParameter("userName");
		String fileName = request.getParameter("fileName");
		if (!StringUtils.isEmpty(fileName))
			fileName = decodeBase64UTFString(request.getParameter("fileName"));
		if (!StringUtils.isEmpty(userName))
			userName = decodeBase64UTFString(userName);
		final String gatewayName = request.getParameter("gatewayName");
		final String isFolder = request.getParameter("isFolder");
		// The folder flag is set only when the parameter is present. Otherwise the DownloadFileTO
		// keeps its default.
		if (!StringUtils.isEmpty(isFolder))
			downloadFileTO.setFolder(Boolean.parseBoolean(isFolder));

		downloadFileTO.setCloudName(cloudName);
		downloadFileTO.setFileName(fileName);
		downloadFileTO.setFilePath(filePath);
		downloadFileTO.setGatewayName(gatewayName);
		downloadFileTO.setUserName(userName);
		downloadFileTO.setActionType(actionType);
		return downloadFileTO;
	}

	/**
	 * This method is used to decode Base64 encoded string
	 * 
	 * @param encodedString
	 * @return
	 */
	protected String decodeBase64UTFString(String encodedString) {
		// The input is the fallback result. If UTF-8 decoding throws, the still-encoded string is
		// returned. For example, "aGVsbG8=" decodes to "hello".
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace(e + "");
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}

		return decodedString;
	}

	/**
	 * THis method is used to download zip file
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/folderAsZip/", method = RequestMethod.GET)
	public void downloadSyncPortalFile(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		InputStream inputStream = null;
		final String browserType = request.getHeader("user-agent");
		logger.debug(".......download folder as zip....");
		try {
			String fileName = "";
			String syncRevisionId = "";
			String filePath = "";
			String userName = "";
			String gatewayName = "";
			String sourceDeviceUUID = "";
			boolean isFolder = false;
			boolean isSync = false;
			// Parameter names are matched ignoring case. For a repeated parameter the last value
			// wins. Only userName is decoded in this loop, while fileName and filePath are used as
			// sent.
			Map<String, String[]> parameters = request.getParameterMap();
			for (String key : parameters.keySet()) {
				logger.debug("....key...." + key);
				String[] vals = parameters.get(key);
				for (String val : vals) {
					logger.debug("....val...." + val);
					if ("fileName".equalsIgnoreCase(key))
						fileName = val;
					if ("syncRevisionId".equalsIgnoreCase(key))
						syncRevisionId = val;
					if ("filePath".equalsIgnoreCase(key))
						filePath = val;
					if ("userName".equalsIgnoreCase(key)) {
						userName = val;
						userName = decodeBase64UTFString(userName);
					}
					if ("isFolder".equalsIgnoreCase(key))
						isFolder = Boolean.parseBoolean(val);
					if ("isSync".equalsIgnoreCase(key))
						isSync = Boolean.parseBoolean(val);
					if ("deviceUUID".equalsIgnoreCase(key))
						sourceDeviceUUID = val;
				}
			}
			// A second DownloadFileTO is built from the same request, so its file name and path
			// are the Base64-decoded ones. Those decoded values name the zip and are passed on.
			final DownloadFileTO downloadFileTO = getRequestParameters(request,
					cloudName);
			// The sync revision id doubles as the backup id, and the deviceUUID parameter
			// identifies the source device.
			downloadFileTO.setBackupID(syncRevisionId);
			downloadFileTO.setDeviceUUID(sourceDeviceUUID);
			logger.debug(syncRevisionId + " Filename ..."
					+ downloadFileTO.getFileName());
			logger.debug(syncRevisionId + "  DOWNLOAD FILE  STARTED for portal1 ...."
					+ fileName);
			final String deviceUUID = "Portal";
			DownloadTO downloadTO = null;
			String saltKey = utilService.getEncryptionKey(1, "sync");

			final Cloud cloud = utilService.getCloud(1);

			// The headers must be set before the service writes any bytes, because they cannot
			// change once the response is committed.
			response.addHeader("Pragma", "public");
			response.addHeader("Expires", String.valueOf(200));
			response.addHeader("Cache-Control",
					"must-revalidate, post-check=0, pre-check=0");
			// Firefox gets the RFC 5987 filename* form for UTF-8 names, Chrome an unquoted name,
			// and other browsers a quoted name. A null user-agent throws here and ends in status
			// 500.
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + downloadFileTO.getFileName() + ".zip");
			} else if (browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition", "attachment; filename=" + downloadFileTO.getFileName() + ".zip");
			} else {
				response.setHeader("Content-Disposition",
						"attachment; filename=\"" + downloadFileTO.getFileName() + ".zip" + "\"");
			}
			response.addHeader("Content-Transfer-Encoding", "binary");
			response.addHeader("filename", downloadFileTO.getFileName() + ".zip");
			response.addHeader("Content-Transfer-Encodingsdasda", "binary");

			response.setContentType("application/octet-stream");
			// The sync flag read above decides whether the sync service or the backup folder
			// download builds the zip.
			downloadTO = downloadFolderAsZip(cloud, userName,
					downloadFileTO.getFileName(), downloadFileTO.getFilePath(),
					saltKey, deviceUUID, syncRevisionId, response, browserType,
					isSync, downloadFileTO);
			// The prepared file's path is returned in this header for the follow-up
			// /get/fileAsStream/ call. A null DownloadTO fails here and ends with status 500.
			response.addHeader("file-download-path", downloadTO.getPath());
			logger.debug("header name....."
					+ response.getHeader("file-download-path"));
			logger.debug("header name....." + response.getHeader("filename"));
			response.setStatus(200);
		} catch (Exception e) {
			logger.error("error trying to download folder..." + e);
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}

	/**
	 * This method writes a prepared file into the response and deletes it
	 * afterwards.
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/cloud/{cloudName}/get/fileAsStream/", method = RequestMethod.GET)
	public void writeFileInResponse(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// Both values come from query parameters. The browser type is the caller's own value, not
		// the user-agent header.
		String fullyQualifiedPath = request.getParameter("file-download-path");
		String browserType = request.getParameter("browser-type");
		try {

			// An empty path returns at once, without setting a status.
			if (org.apache.commons.lang.StringUtils.isEmpty(fullyQualifiedPath)) {
				return;
			}
			// The path arrives Base64-encoded and must be decoded before the file is located.
			fullyQualifiedPath = decodeBase64UTFString(fullyQualifiedPath);
			logger.debug("calling the api.....get/fileAsStream dwonload path:"
					+ fullyQualifiedPath);
			File file = new File(fullyQualifiedPath);
			// Only an existing file inside the mount point's "<cloudName>/portaldownload"
			// directory is served, as checked by BaseController.isInsideFolder. Anything else
			// returns silently.
			if (!file.exists() || !BaseController.isInsideFolder(PCHelperConstant.getPropertyFileValueParacloudMountPoint()
					+ utilService.getCloud(1).getCloudName() + "/portaldownload", fullyQualifiedPath)) {
				return;
			}
			// Same browser-dependent Content-Disposition forms as the zip endpoint, based on the
			// browser-type parameter.
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + file.getName());
			} else if (browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition", "attachment; filename=" + file.getName() );
			} else {
				response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			}
			response.addHeader("Content-Transfer-Encoding", "binary");
			// Content-Length is taken from the file size before streaming, so the client knows the
			// full length in advance.
			response.addHeader("Content-Length",
					String.valueOf(file.length()));
			response.setStatus(200);

			try {
				logger.debug("beofre writng  the file.." + file.getAbsolutePath());
				// The file is deleted once it has been fully written, so each prepared path can be
				// fetched only once. A write failure sets status 500.
				writeDataToStream(file, response);
			} catch (IOException e) {
				logger.error("could not wrote file.. ", e);
				response.setStatus(500);
			}

		} catch (Exception e) {
			logger.error("exception writinr the file", e);
			response.setStatus(500);
		}
	}

	/**
	 * Creates the zip download for a sync folder or a backup folder.
	 * 
	 * @param cloud
	 * @param userName
	 * @param fileName
	 * @param filePath
	 * @param saltKey
	 * @param deviceUUID
	 * @param syncRevisionId
	 * @param response
	 * @param browserType
	 * @param isSync
	 * @param downloadFileTO
	 * @return
	 */
	private DownloadTO downloadFolderAsZip(final Cloud cloud, String userName,
			final String fileName, final String filePath, final String saltKey,
			final String deviceUUID, final String syncRevisionId,
			final HttpServletResponse response, final String browserType,
			boolean isSync, final DownloadFileTO downloadFileTO)
			{
		// For sync, the user name (from the parameter loop), file name and path are put on the TO
		// before the revision download. Otherwise this is the same folder download as in
		// backupFileDownloadForPortal.
		if (isSync) {
			downloadFileTO.setUserName(userName);
			downloadFileTO.setFileName(fileName);
			downloadFileTO.setFilePath(filePath);
			return syncDownloadService.downloadZipSyncFileForPortal(
					downloadFileTO, cloud, response, browserType, syncRevisionId);
		} else {
			return downloadService.downloadBackupFolderForPortal(downloadFileTO,
					cloud, response, browserType);
		}
	}

	/**
	 * Replaces the injected sync download service with the given implementation.
	 */
	public void setSyncDownloadService(
			SyncDownloadServiceImpl syncDownloadService2) {
		syncDownloadService = syncDownloadService2;

	}

	/**
	 * THis method is used to check whether a created zip file still exists
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/cloud/{cloudName}/delete/zipFile/", method = RequestMethod.DELETE)
	public void deleteZipFile(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// The file path comes from a request header. A missing header makes new File throw, which
		// ends in status 500.
		String filePath = request.getHeader("filePath");
		try {
			logger.debug("filePath...." + filePath);
			File file = new File(filePath);
			// The file is only checked for existence, not removed: 200 if it is present, 507 if
			// not.
			if (file.exists()) {
				response.setStatus(200);
			} else {
				logger.debug("File not presnt..." + filePath);
				response.setStatus(507);
			}
		} catch (ParacloudBackupException pe) {
			logger.trace(pe + "");
			logger.debug(" File not found during download  ...."
					+ pe.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			logger.trace(e + "");
			response.setStatus(500);
		}
		logger.debug(" end of  download file  delete for portal ....");

	}

	/**
	 * This method returns the top level mail folders of the device owner, or
	 * the child folders of the folder path given in the header.
	 * 
	 * @param cloudName1
	 * @param deviceUUID
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getMailFolders(
			@PathVariable("cloudName") String cloudName1,
			@PathVariable("deviceUUID") String deviceUUID,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = cloudName1;
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		// Without a folderpath header, the top-level folders are returned. With one, the children
		// of that folder path are returned.
		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath + " head calling versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}...  to get child folders of " + deviceUUID);
		try {
			final Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			// An unknown device UUID returns 406 with a null view. A known one leads to its
			// owner's user record.
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			User userObj = utilService.getUserInfoByName(1,
					device.getUserName());
			String userMail = userObj.getEmailId();
			if (!StringUtils.isEmpty(userObj.getOdbLoginId()))
				userMail = userObj.getOdbLoginId();
			logger.debug(".... trying to get folders..... " + device.getUserName());
			GraphServiceClient<Request> graphClient = null;
			// A Graph client is created only when the cloud has the Graph API enabled.
			if (cloud.getGraphApiEnabled() == 1) {
				graphClient = OneDriveUtil.getGraphClient();
			}
			String emailId = userObj.getEmailId();
			com.microsoft.graph.models.User userFound = null;
			List<Option> requestOptions = new ArrayList<Option>();
			// The owner is found by mail address, with quotes escaped for OData and the result
			// limited to one user by top(1).
			requestOptions.add(new QueryOption("$filter", "mail eq '" + escapeODataLiteral(emailId) + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users()
					.buildRequest(requestOptions).top(1).get();
			for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObjVal.userPrincipalName + "... vals..." + userObjVal.givenName);
				// A user whose mail and user principal name both equal the address is preferred.
				// The second loop accepts a match on mail alone.
				if (emailId.equalsIgnoreCase(userObjVal.mail) && emailId.equalsIgnoreCase(userObjVal.userPrincipalName)) {
					userFound = userObjVal;
					break;
				}
			}
			if (userFound == null) {
				for (com.microsoft.graph.models.User user : iUserCollectionPage
						.getCurrentPage()) {
					if (emailId.equalsIgnoreCase(user.mail)) {
						userFound = user;
						break;
					}
				}
			}
			// If no Graph user matches, an empty list is returned, still with status 200.
			if (userFound == null) {
				modelAndView.addObject(new ArrayList<String>());
			} else if (StringUtils.isEmpty(folderpath)) {
				List<String> folders = getParentMailFolders(graphClient, userFound.id);
				modelAndView.addObject(folders);
			} else {
				// The header path, for example "Inbox/Receipts", is looked up in the map of paths
				// to ids built by getExistingFoldersID, and that folder id is then used to list
				// its children.
				Map<String, String> exisfolderPathMap = getExistingFoldersID(
						graphClient, userFound.id);
				String folderId = exisfolderPathMap.get(folderpath);
				logger.debug("..... id ..." + folderId);
				List<String> childFolders = getExistingChildFolders(graphClient,
						userFound.id, folderId);
				modelAndView.addObject(childFolders);
				logger.debug("...size of child.." + childFolders.size());
			}
			response.setStatus(200);
			return modelAndView;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("...error trying to get folders......" + e.getMessage());
			response.setStatus(500);
			return null;
		}
	}

	/**
	 * Escapes single quotes so the value can be used inside an OData string
	 * literal.
	 */
	private static String escapeODataLiteral(String value) {
		// Null passes through. Each quote is doubled, so "o'neil" becomes "o''neil" and cannot end
		// the literal early.
		return value == null ? null : value.replace("'", "''");
	}

	private static List<String> getExistingChildFolders(
			GraphServiceClient<Request> graphClient, String userId,
			String folderId) {
		List<String> childFolderName = new ArrayList<String>();
		UserRequestBuilder users = graphClient.users(userId);
		MailFolderRequestBuilder mailFolders = users.mailFolders(folderId);
		String deltaLink = "";
		// A delta query lists the folder's direct children. The loop below follows next-page links
		// and gathers every page into listItems.
		MailFolderDeltaCollectionPage deltaPage = mailFolders.childFolders()
				.delta().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<MailFolder>();
		int i = 0;
		// Paging stops when there is no next page or when a page came back empty.
		do {
			currentPage = deltaPage.getCurrentPage();
			listItems.addAll(currentPage);
			deltaLink = deltaPage.deltaLink();
			if (deltaLink == null) {
				deltaLink = deltaPage.getNextPage().getRequestUrl()
						.replaceFirst(graphClient.getServiceRoot(), "");
			}
			if (deltaPage.getNextPage() == null) {
				break;
			}
			deltaPage = deltaPage.getNextPage().buildRequest().get();
			i++;
			if (currentPage.size() > 0)
				isNextPageExists = true;
			else
				break;
		} while (isNextPageExists);
		// A folder is skipped when its display name contains any listed word. "Project Files" is
		// dropped too, because it contains "Files".
		for (MailFolder fol : listItems) {
			String folderName = fol.displayName;
			System.out.println("...all name... " + folderName);
			if (folderName.contains("Contacts")
					|| folderName.contains("Calendar")
					|| folderName.contains("Yammer Root")
					|| folderName.contains("Outbox")
					|| folderName.contains("Journal")
					|| folderName.contains("Team Chat")
					|| folderName.contains("Files")
					|| folderName.contains("Companies")
					|| folderName.contains("PersonMetadata")
					|| folderName.contains("Feeds")
					|| folderName.contains("Inbound")
					|| folderName.contains("Outbound")
					|| folderName.contains("Recipient Cache")
					|| folderName.contains("Conversation History")) {
				continue;
			}
			childFolderName.add(fol.displayName);
		}
		System.out.println("...total folders.. " + childFolderName.size());
		return childFolderName;
	}

	/**
	 * Builds a map from slash-separated folder path to folder id for every mail folder of the
	 * user. getMailFolders uses it to resolve a folder path from a header.
	 */
	static Map<String, String> getExistingFoldersID(
			GraphServiceClient<Request> graphClient, String userId) {
		UserRequestBuilder users = graphClient.users(userId);
		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
		String deltaLink = "";
		MailFolderDeltaCollectionPage deltaPage = mailFolders.delta().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<MailFolder>();
		int i = 0;
		do {
			currentPage = deltaPage.getCurrentPage();
			listItems.addAll(currentPage);
			deltaLink = deltaPage.deltaLink();
			if (deltaLink == null) {
				deltaLink = deltaPage.getNextPage().getRequestUrl()
						.replaceFirst(graphClient.getServiceRoot(), "");
			}
			if (deltaPage.getNextPage() == null) {
				break;
			}
			deltaPage = deltaPage.getNextPage().buildRequest().get();
			i++;
			if (currentPage.size() > 0)
				isNextPageExists = true;
			else
				break;
		} while (isNextPageExists);
		Map<String, String> folderPathMap = new HashMap<String, String>();
		List<MailFolder> sublistItems = new ArrayList<MailFolder>();
		// Each folder's parent is fetched by id, one request per folder. Folders whose parent is
		// "Top of Information Store" (ignoring case) are keyed by their bare name, and any folder
		// with children is expanded through addChildFolders.
		listItems.forEach(fol -> {
			MailFolder folderval = mailFolders.byId(fol.parentFolderId).buildRequest().get();

				if (folderval.displayName.equalsIgnoreCase("Top of Information Store")) {
					folderPathMap.put(fol.displayName, fol.id);
				}
				if (fol.childFolderCount > 0) {
					addChildFolders(mailFolders, sublistItems, folderPathMap, fol);
				}

		});
		logger.debug("...total folders.. " + folderPathMap.size());
		return folderPathMap;
	}

	/**
	 * Adds the paths and ids of the child folders of the given folder to the
	 * map, recursively.
	 * 
	 * @param mailFolders
	 * @param sublistItems
	 * @param folderPathMap
	 * @param fol
	 */
	private static void addChildFolders(
			MailFolderCollectionRequestBuilder mailFolders,
			List<MailFolder> sublistItems, Map<String, String> folderPathMap,
			MailFolder fol) {
		// Only the first page of direct children is read, since no next-page link is followed.
		MailFolderCollectionPage iMailFolderCollectionPage = mailFolders.
				byId(fol.id).childFolders().buildRequest().get();
		List<MailFolder> currentPage = iMailFolderCollectionPage.getCurrentPage();
		// The longest path already mapped to this folder's id is its deepest known path. For
		// example, with keys "B" and "A/B" both mapping to the same id, "A/B" is chosen.
		String parentPath1 = folderPathMap.entrySet().stream().filter(e -> e.getValue().equals(fol.id))
				.map(Map.Entry::getKey).max((p1, p2) -> p1.length() - p2.length()).orElse(null);
		// A folder with no mapped path yet is added under its bare display name, so its children
		// have a parent path to build on.
		if (StringUtils.isEmpty(parentPath1)) {
			String pathva = fol.displayName;
			if (!StringUtils.isEmpty(parentPath1))
				pathva = parentPath1 + "/" + fol.displayName;
			folderPathMap.put(pathva,fol.id);
		}
		currentPage.forEach(chfol -> {
			// Each child's path is built from the longest path of its parent id, which is now in
			// the map, for example "Inbox" plus "2023" gives "Inbox/2023". The method then
			// recurses depth-first into children that have subfolders.
			String parentPath = folderPathMap.entrySet().stream().filter(e -> e.getValue().equals(chfol.parentFolderId))
					.map(Map.Entry::getKey).max((p1, p2) -> p1.length() - p2.length()).orElse(null);
			String path = getPath(fol, chfol, parentPath);
			folderPathMap.put(path, chfol.id);
			if (chfol.childFolderCount > 0) {
				addChildFolders(mailFolders, sublistItems, folderPathMap, chfol);
				sublistItems.addAll(currentPage);
			}
		});
		sublistItems.addAll(currentPage);
	}

	/**
	 * Builds the path of a child folder from its parent's path, or from the
	 * parent folder's name when no parent path is known.
	 * 
	 * @param fol
	 * @param chfol
	 * @param parentPath
	 * @return
	 */
	private static String getPath(MailFolder fol, MailFolder chfol,
			String parentPath) {
		// With parentPath "Inbox/2023" and child "Tax", the result is "Inbox/2023/Tax". Without a
		// parent path it is the parent's name plus the child's name, for example "Inbox/Tax".
		String path = fol.displayName + "/" + chfol.displayName;
		if (!StringUtils.isEmpty(parentPath))
			path = parentPath + "/" + chfol.displayName;
		return path;
	}

	/**
	 * Returns the names of the user's top-level mail folders, leaving out the same name-based
	 * exclusions as the child listing.
	 */
	private static List<String> getParentMailFolders(
			GraphServiceClient<Request> graphClient, String userId) {
		List<String> folderNames = new ArrayList<String>();
		UserRequestBuilder users = graphClient.users(userId);
		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
		String deltaLink = "";
		// The same delta paging as in the child-folder listing collects every mail folder of the
		// user.
		MailFolderDeltaCollectionPage deltaPage = mailFolders.delta().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<MailFolder>();
		int i = 0;
		do {
			currentPage = deltaPage.getCurrentPage();
			listItems.addAll(currentPage);
			deltaLink = deltaPage.deltaLink();
			if (deltaLink == null) {
				deltaLink = deltaPage.getNextPage().getRequestUrl()
						.replaceFirst(graphClient.getServiceRoot(), "");
			}
			if (deltaPage.getNextPage() == null) {
				break;
			}
			deltaPage = deltaPage.getNextPage().buildRequest().get();
			i++;
			if (currentPage.size() > 0)
				isNextPageExists = true;
			else
				break;
		} while (isNextPageExists);
		Map<String, String> folderPathMap = new HashMap<String, String>();
		for (MailFolder fol : listItems) {
			// The parent folder is fetched for every folder, even for those the name filter then
			// skips.
			MailFolder folderval = mailFolders.byId(fol.parentFolderId).buildRequest().get();
			String folderName = fol.displayName;
			if (folderName.contains("Contacts")
					|| folderName.contains("Calendar")
					|| folderName.contains("Yammer Root")
					|| folderName.contains("Outbox")
					|| folderName.contains("Journal")
					|| folderName.contains("Team Chat")
					|| folderName.contains("Files")
					|| folderName.contains("Companies")
					|| folderName.contains("PersonMetadata")
					|| folderName.contains("Feeds")
					|| folderName.contains("Inbound")
					|| folderName.contains("Outbound")
					|| folderName.contains("Recipient Cache")
					|| folderName.contains("Conversation History")) {
				continue;
			}
			// Only folders whose parent is "Top of Information Store" (ignoring case) count as top
			// level.
			if (folderval.displayName.equalsIgnoreCase("Top of Information Store")) {
				folderNames.add(fol.displayName);
			}
		}
		logger.debug("...total folders.. " + folderPathMap.size());
		for (String entry : folderNames) {
			logger.debug("...all paths....." + entry);
		}
		return folderNames;
	}

	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getOneDriveFolders(
			@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		// The folderpath header is a path relative to the drive root. An empty header or "/" lists
		// the root.
		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath + " head calling versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}...  to get child folders of " + deviceUUID);
		try {
			final Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			// Unlike the mail listing, the user is looked up with the cloud's own id and only the
			// email address is used.
			User user = utilService.getUserInfoByName(cloudId,
					device.getUserName());
			String emailId = user.getEmailId();

			GraphServiceClient<Request> graphClient = null;
			if (cloud.getGraphApiEnabled() == 1) {
				graphClient = OneDriveUtil.getGraphClient();
			}
			List<String> folders = getFoldersForOneDrivePath(cloudId,
					emailId, folderpath, graphClient);
			modelAndView.addObject(folders);
			response.setStatus(200);

		} catch (Exception e) {
			logger.error("...unable to get folders...." + e.getMessage());
			response.setStatus(500);
			return null;
		}
		return modelAndView;
	}

	private List<String> getFoldersForOneDrivePath(int cloudId, String userMail,
			String path, GraphServiceClient<Request> graphClient) {
		List<String> folders = new ArrayList<String>();
		try {
			// The first user returned by the mail filter is taken without comparing its address
			// again. No match gives an empty list.
			com.microsoft.graph.models.User userFound = null;
			List<Option> requestOptions = new ArrayList<Option>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" + escapeODataLiteral(userMail) + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users()
					.buildRequest(requestOptions).top(1).get();
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userFound = userObj;
				break;
			}
			if (userFound == null) {
				logger.error("... user not found ...");
				return new ArrayList<String>();
			}
			// The user's default drive id is needed for the path-based lookup below.
			Drive drive = graphClient.users(userFound.id).drive()
					.buildRequest().get();
			String driveId = drive.id;
			DriveItem item = null;
			DriveItemCollectionPage iDriveItemCollectionPage = null;
			if (!StringUtils.isEmpty(path)
					&& !path.equalsIgnoreCase("/")) {
				// The folder is resolved with the path-addressed form "/drives/{id}/root:/{path}",
				// and its children are then listed by item id.
				item = graphClient
						.customRequest("/drives/" + driveId + "/root:/" + path, DriveItem.class)
						.buildRequest().get();
				iDriveItemCollectionPage = graphClient.users(userFound.id).drive()
						.items(item.id).children().buildRequest().get();
			} else {
				iDriveItemCollectionPage = graphClient.drives(driveId)
						.root().children().buildRequest().get();
			}
			// Only the first page of children is read, and only items with a folder facet are
			// kept, so files never appear in the result.
			if (iDriveItemCollectionPage != null) {
				List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
				for (DriveItem driveItem : currentPage) {
					if (driveItem.folder != null) {
						logger.debug("..... items... " + driveItem.name);
						folders.add(driveItem.name);
					}
				}
			}

		} catch (GraphServiceException gse) {
			logger.error(".... error trying to get folders... " + gse.getMessage());
		}
		return folders;
	}

	/**
	 * Builds an app-only Graph client from a client-secret credential with the ".default" scope.
	 * Without a proxy host, or with port 0, the default HTTP client is used.
	 */
	private GraphServiceClient<Request> getGraphClient() {
		final String authorityHost = "https://login.microsoftonline.com";
		logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());
		GraphServiceClient<Request> graphClient = null;
		if (StringUtils.isEmpty(PCHelperConstant.getProxyHost())
				|| PCHelperConstant.getProxyPort() == 0) {
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId())
					.clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.authorityHost(authorityHost).build();
			final List<String> scopes = new ArrayList<String>();
			scopes.add("https://graph.microsoft.com/.default");

			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(
					scopes, clientSecretCredential);

			graphClient = GraphServiceClient.builder()
					.authenticationProvider(tokenCredAuthProvider).buildClient();
		} else {
			logger.debug("....using proxy latest......");
			final InetSocketAddress proxyInetAddress = new InetSocketAddress(
					PCHelperConstant.getProxyHost(),
					PCHelperConstant.getProxyPort());
			OkHttpClient httpClient = null;
			logger.debug("....using proxy latest before createDefault 1bb......"
					+ PCHelperConstant.getProxyHost() + "..pwd..."
					+ PCHelperConstant.getProxyPort() + "");
			// ProxyOptions route the credential's token requests through the proxy, while the
			// OkHttp proxy set below covers the Graph calls themselves. Both are needed.
			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(),
					PCHelperConstant.getProxyPort()));
			HttpClientOptions clientOptions = new HttpClientOptions();
			clientOptions.setProxyOptions(proxyOptions);
			logger.debug("....using proxy latest before createDefault 2a with host latest");
					ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId())
					.clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.proxyOptions(proxyOptions)
					.authorityHost(authorityHost).build();
			final List<String> scopes = new ArrayList<String>();
			scopes.add("https://graph.microsoft.com/.default");

			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(
					scopes, clientSecretCredential);
			Proxy proxy = new Proxy(java.net.Proxy.Type.HTTP, proxyInetAddress);
			logger.debug("....using proxy latest before createDefault 3a");
			// The default client already carries the Graph authentication middleware. newBuilder
			// keeps it and only adds the proxy.
			httpClient = HttpClients.createDefault(tokenCredAuthProvider)
					.newBuilder().proxy(proxy).build();
			logger.debug("....using proxy latest before createDefault 4");

			graphClient = GraphServiceClient.builder()
					.authenticationProvider(tokenCredAuthProvider)
					.httpClient(httpClient).buildClient();

			logger.debug("....using proxy latest before createDefault 5");
		}

		// The service root is replaced with the configured base URL, so every request built from
		// this client goes to that host.
		graphClient.setServiceRoot(PCHelperConstant.getGraphBaseUrl());
		return graphClient;
	}

	/**
	 * This method is used to write the file to the response stream and delete
	 * it afterwards.
	 *
	 * @param file
	 * @param response
	 *
	 * @throws IOException
	 */
	private void writeDataToStream(File file, HttpServletResponse response)
			throws IOException {
		// Copies the file in 4 KB chunks, flushing after each chunk so the client receives data
		// while the file is still being read.
		InputStream fif = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			fif = new BufferedInputStream(fis);
			byte[] b = new byte[4096];
			int buff;
			while ((buff = fif.read(b)) != -1) {
				response.getOutputStream().write(b, 0, buff);
				response.getOutputStream().flush();
			}
			fif.close();
			logger.debug("finished writing to stream file...." + file.getName());
			// The file is deleted only after the whole copy succeeded. Any failure is rethrown as
			// an IOException before this line, so the file stays on disk.
			file.delete();
			logger.debug("deleting  file  under path ....." + file.getPath());
		} catch (Exception flne) {
			logger.debug("Exception   " + flne);
			logger.error("Exception   " + flne.getMessage());
			throw new IOException(flne);
		} finally {
			// Closing the buffered stream also closes the underlying FileInputStream. A second
			// close after the one above has no effect.
			IOUtils.closeQuietly(fif);
		}
	}

}
