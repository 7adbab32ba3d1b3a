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

	public int getCountOfFilesInFolder(Cloud cloud, String folderName,String remoteFolderName, String folderName2);

	public boolean uploadToCloud(String userName, String preferredDevice, String deviceId, String folderName,
			String filePath, File file, String localFileName, boolean migrationEnabled, Cloud cloud,
			boolean fileFromSync);

	public BufferedInputStream downloadFile(Cloud cloud, String clientRemotePath, String userName, String deviceId,
			String preferredDeviceName, String remoteFolderName, ChunkFile chunkFile, boolean encryptionRemote,
			BackupFile backupFile, FileStatusElement fileStatusElement, String fileHash, ChunkDetail chunkDetail,
			String chunkFileName, GraphServiceClient<Request> graphClient, OkHttpClient httpClient);

	public FileStatusElement deleteFromCloud(Cloud cloud, String fileName, String fileHash, String userPath,
			boolean versionsEnabled, ChunkDetail chunkDetail);

	public void deleteFile(Cloud cloud, BackupFile backupFile);
	
	public FileStatusElement uploadToCloud(Cloud cloud, String folderName, File file, User user,
			boolean fileFromSync, String oneDriveDownloadLocalPath, RateLimiter rateLimiter,
			BackupFile backupFile, String uploadOrRemove, boolean isMigrationEnabled, GraphServiceClient<Request> graphClient, OkHttpClient httpClient);
	
	public String checkOdbFolders(Cloud cloud,String phaseName, String oneDriveLocalPath,
			Map<String, Long> onedrivemap, StringBuilder status);

	public void uploadToOneDrive(int companyId, String deviceName, File file, BackupFile backupFile,
			String remoteFolderName, boolean fileFromSync);
}
