/*
 * Declares restore and download operations for backed-up files and folders, serving external
 * storage, the portal and device browsing. Several methods write into an HttpServletResponse and
 * return a DownloadTO or a long count. Paged restores take a skip value, a total count and the
 * running downloaded count as arguments. The browsing methods come in pairs, one returning
 * BackUpImage entries and a Latest variant returning RestoreBackUpImage entries, with matching
 * parameters.
 */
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
DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement tokenElement, String fileName, String folderPath,
		String saltKey, String deviceUUID, String backupId, String gatewayName, boolean encryptionRemote);

/**
 * blackListedFolders is passed as a single String, not as a list.
 */
long countOfFilesToDownload(int companyId, RestoreElement restoreElement, String blackListedFolders);

/**
 * Returns a long and also takes the count downloaded so far. fileVersionMap is a String-to-Long
 * map that the caller passes in, so one instance can be carried across successive calls.
 */
long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName,
		HttpServletResponse response, int skipValue, long count,
		long downloadedCount, Map<String, Long> fileVersionMap, boolean isEncodeEnable, String serverModifiedTime);

/**
 * Takes the same parameters as restoreFilesFromCloud plus isImmediateFolderLevel, which is a
 * String rather than a boolean and sits just before isEncodeEnable.
 */
long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String userName,
		HttpServletResponse response, int skipValue, long count,
		long downloadedCount, Map<String, Long> fileVersionMap, String isImmediateFolderLevel, boolean isEncodeEnable,String serverModifiedTime);

DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
																					String cloudName,
																					HttpServletResponse response, String browserType);

/**
 * Returns a byte array instead of writing through an HttpServletResponse, so the caller decides
 * how to send the result.
 */
byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFile, Cloud cloud,
		String cloudName, String fileName);

/**
 * Takes an input stream the caller has already opened and returns a File. Here cloudArray is an
 * int, while the folder-children methods below take it as a String.
 */
File getDecryptedFileForPortal(String deviceName, String chunkFileName, String preferredDeviceName, String remoteFolderName,
		BufferedInputStream decryptedInputStream, String filePath, String remotePath, ChunkFile chunkFile,
		int cloudArray, ChunkDetail chunkDetail);

DownloadTO restoreFolderForPortal(Cloud cloud, String deviceName, String deviceNickName, String preferredDeviceName,
		String userName, String remoteFolderName, String fileName, String filePath, String fileHash,
		boolean encryptionRemote, HttpServletResponse response, String downloadId);

DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
		HttpServletResponse response, String browserType);

BackupFile getBackupFileForId(int cloudId, String userName, String backupId);

/**
 * Fills the allFiles list the caller supplies instead of returning a new one. The Latest variant
 * below does the same with RestoreBackUpImage entries.
 */
void getAllFolderChildrenByDevicePath(String password, String cloudArray, String userName,
																						 Device preferredDevice, int fileCount, List<BackUpImage> allFiles);

void getAllFolderChildrenByDevicePathLatest(String password, String cloudArray, String userName,
		 Device preferredDevice, int fileCount, List<RestoreBackUpImage> allFiles);

BackUpImage getBackupImageForId(int companyId, Device preferredDevice, String file);

List<BackUpImage> getBackupFilesForBasePath(int noOfDevices, String userName, String preferredDeviceName,
		Device device, String dropboxLocalPath);

List<BackUpImage> getBaseFoldersForDevice(int noOfDevices, Device device);

/**
 * Shares its name with the getFileFromPG methods in UploadService but takes different parameters:
 * a previous count, a folder name and a file.
 */
FileInfo getFileFromPG(int prevCount, String remoteFolderName, String file);

/**
 * The Latest counterpart of getBaseFoldersForDevice, with the same parameters, returning
 * RestoreBackUpImage entries.
 */
List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int noOfDevices, Device device);

/**
 * The Latest counterpart of getBackupFilesForBasePath, with identical parameters.
 */
List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int noOfDevices, String userName, String preferredDeviceName,
		Device device, String dropboxLocalPath);

}
