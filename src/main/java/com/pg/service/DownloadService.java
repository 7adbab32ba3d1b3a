package com.pg.service;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface DownloadService {
DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement tokenElement, String deviceName, String deviceNickName,
		String preferredDeviceName, String remoteFolderName, String userName, String file, boolean encryptionRemote);

long countOfFilesToDownload(int companyId, RestoreElement restoreElement, String blackListedFolders);

long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String remoteFolderName,
		HttpServletResponse response, int prevCount, long downloadedFileCount,
		long downLoadedFileSize, Map<String, Long> restoreCounts, boolean encryptionRemote, String failedFiles);

long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String remoteFolderName,
		HttpServletResponse response, int prevCount, long downloadedFileCount,
		long downLoadedFileSize, Map<String, Long> restoreCounts, String failedFiles, boolean encryptionRemote,String preferredDeviceName);

DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
																					String preferredDeviceName,
																					HttpServletResponse response, String remoteFolderName);

byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFile, Cloud cloud,
		String deviceName, String fileName);

File getDecryptedFileForPortal(String deviceName, String chunkFileName, String preferredDeviceName, String remoteFolderName,
		BufferedInputStream decryptedInputStream, String filePath, String remotePath, ChunkFile chunkFile,
		int cloudArray, ChunkDetail chunkDetail);

DownloadTO restoreFolderForPortal(Cloud cloud, String deviceName, String deviceNickName, String preferredDeviceName,
		String userName, String remoteFolderName, String fileName, String filePath, String fileHash,
		boolean encryptionRemote, HttpServletResponse response, String downloadId);

DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
		HttpServletResponse response, String deviceName);

BackupFile getBackupFileForId(int prevCount, String remoteFolderName, String userName);

void getAllFolderChildrenByDevicePath(String password, String cloudArray, String userName,
																						 Device preferredDevice, int fileCount, List<BackUpImage> allFiles);

void getAllFolderChildrenByDevicePathLatest(String password, String cloudArray, String userName,
		 Device preferredDevice, int fileCount, List<RestoreBackUpImage> allFiles);

BackUpImage getBackupImageForId(int companyId, Device preferredDevice, String file);

List<BackUpImage> getBackupFilesForBasePath(int noOfDevices, String userName, String preferredDeviceName,
		Device device, String dropboxLocalPath);

List<BackUpImage> getBaseFoldersForDevice(int noOfDevices, Device device);

FileInfo getFileFromPG(int prevCount, String remoteFolderName, String file);

List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int noOfDevices, Device device);

List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int noOfDevices, String userName, String preferredDeviceName,
		Device device, String dropboxLocalPath);

}
