/*
 * Declares storage operations keyed by a Cloud: counting files in a folder, uploading, downloading
 * as a BufferedInputStream, deleting, and checking folders. The download and the Cloud-based
 * upload take a Microsoft Graph client and an OkHttp client from the caller, so one pair of
 * clients can serve many calls. The Cloud-based upload also takes a Guava RateLimiter owned by the
 * caller, so one limiter can throttle uploads running in parallel.
 */
package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface CloudSupportService {

	public int getCountOfFilesInFolder(Cloud cloud, String cloudStoragePath,String deviceUUID, String userName);

	/**
	 * This provider-level overload takes raw connection settings (identity, pass key, endpoint,
	 * container) and reports its outcome only as a boolean. The Cloud-based overload below returns
	 * a FileStatusElement instead.
	 */
	public boolean uploadToCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, File file, String directoryName, boolean isSync, Cloud cloud,
			boolean isChunkDeleteProcessStarted);

	/**
	 * Takes the chunk record, the backup record, a FileStatusElement and a ChunkDetail together,
	 * so a caller must have all of them before it asks for the stream.
	 */
	public BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload, String userName,
			String deviceUUID, String containerName, ChunkFile chunkFile, boolean isSync,
			BackupFile backupFile, FileStatusElement fileStatusElement, String folderName, ChunkDetail chunkDetail,
			String driveId, GraphServiceClient<Request> graphClient, OkHttpClient httpClient);

	public FileStatusElement deleteFromCloud(Cloud cloud, String containerName, String fileName, String userName,
			boolean isSync, ChunkDetail chunkDetail);

	public void deleteFile(Cloud cloud, BackupFile backupFile);
	
	public FileStatusElement uploadToCloud(Cloud cloud, String containerName, File encryptedFile, User user,
			boolean isSync, String lastStoragePathForSameFile, RateLimiter rateLimiter,
			BackupFile backupFile, String gateWayName, boolean isChunkDeleteProcessStarted, GraphServiceClient<Request> graphClient, OkHttpClient httpClient);
	
	/**
	 * The response parameter is a mutable StringBuilder that an implementation can append to, in
	 * addition to the String it returns.
	 */
	public String checkOdbFolders(Cloud cloud,String userName, String odbLoginId,
			Map<String, Long> foldersMap, StringBuilder response);

	public void uploadToOneDrive(int companyId, String userName, File decryptedFile, BackupFile backupFile,
			String customPath, boolean inplaceRestore);
}
