/*
 * Declares the restore and download operations for synced data, whether it comes from a Cloud or
 * from PG. Results come back in three ways: returned as a DownloadTO, returned as a byte array, or
 * through the HttpServletResponse that the caller passes in. The portal methods take that response
 * so that implementations can send data back on it. The in-place restore methods return nothing,
 * so callers get their outcome only by side effects or exceptions.
 */
package com.pg.sync.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MailAttachment;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface SyncDownloadService {

	/**
	 * This is the only restore method that takes a sync prefix without a servlet response.
	 */
	public DownloadTO restoreFile(Cloud cloud, String customerId, String syncPrefix,
			String sourcePath, String userName, String destinationPath, String revisionId,
			String sourchPathForCloud, String rootPath, boolean inPlaceFlag);

	/**
	 * This differs from restoreFolderForPortal below only in taking a file name where that method
	 * takes directory names.
	 */
	public DownloadTO restoreFileForPortal(Cloud cloud, String customerId, String sourcePath,
			String userName, String destinationPath, String fileName, String revisionId,
			String sourcePathForCloud, String rootPath, boolean inPlaceFlag,
			HttpServletResponse response, String odbCsId, String deviceUid);

	public void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response,
			FileInfo fileFromPG, String customerId, String syncPrefix, String filePath,
			BackupFile activeBackupFile);

	/**
	 * The isPgAvailable and fileWithSuffix flags let the caller choose the path inside one call.
	 * The boolean result reports back to the caller.
	 */
	public boolean downloadFileFromCloudForPortal(Cloud cloud, String syncPrefix,
			String customerId, BackupFile file, List<String> folderNames, String fileName,
			HttpServletResponse response, boolean isPgAvailable, boolean fileWithSuffix);

	public void downloadFolderFromCloudForPortal(Cloud cloud, String syncPrefix,
			String customerId, HttpServletResponse response, boolean isDirectory,
			DownloadFileTO downloadFile, DownloadTO downloadTO);

	public DownloadTO restoreFolderForPortal(Cloud cloud, String customerId, String sourcePath,
			String userName, String destinationPath, String directoryNames, String revisionId,
			String sourcePathForCloud, String rootPath, boolean inPlaceFlag,
			HttpServletResponse response, String odbCsId, String deviceUid);

	/**
	 * The threadSize, startIndex and endIndex values let callers split one RestoreElement across
	 * several calls. The map of current revision sizes and the folder node list are passed in by
	 * the caller.
	 */
	public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement,
			String customerId, HttpServletResponse response, int threadSize, long startIndex,
			long endIndex, Map<String, Long> currentRevisionSizes, List<FileElement> folderNodes);

	/**
	 * The browser type and sync revision id are final parameters, so implementations can capture
	 * them in lambdas or inner classes.
	 */
	public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
			HttpServletResponse response, final String browserType, final String syncRevisionId);

	/**
	 * Takes a Graph client and an OkHttp client from the caller, so this interface itself holds no
	 * client.
	 */
	public void downloadFileFromCloudForPortalForAttachment(Cloud cloud, final String customerId, final String odbCsId,
			BackUpImage image, List<String> folderNames, String fileName, HttpServletResponse response,
			boolean isPgAvailable, MailAttachment attachment, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient);

	/**
	 * The Exchange, contact and tasks variants share one parameter shape. Only the tasks variant
	 * adds the fileNameEmpty flag.
	 */
	public void inPlaceRestoreForExchangeFromCloud(Cloud cloud, String customerId, String cloudServicePrefix,
			BackupFile backupFile, String workfKeyId, String odbCsId);

	public void inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile, String userName,
			String deviceUid);

	/**
	 * Unlike the attachment variant, this returns the downloaded content as bytes instead of
	 * taking a servlet response.
	 */
	public byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String customerId, String sourcePath,
			BackUpImage image, List<String> folderNames, String fileName, boolean isPgAvailable,
			MailAttachment attachment, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient);

	/**
	 * This is the PG-sourced counterpart of the cloud-sourced OneDrive restore above, and it takes
	 * the FileInfo already read from PG.
	 */
	public void inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileFromPG,
			String customerId, String deviceUid);

	public void inPlaceRestoreForContactFromCloud(Cloud cloud, String customerId, String cloudServicePrefix,
			BackupFile backupFile, String workfKeyId, String odbCsId);

	public void inPlaceRestoreForTasksFromCloud(Cloud cloud, String customerId, String cloudServicePrefix,
			BackupFile backupFile, String workfKeyId, String odbCsId, boolean fileNameEmpty);

}
