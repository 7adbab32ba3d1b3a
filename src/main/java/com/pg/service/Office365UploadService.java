/*
 * Declares OneDrive token, count, delete, upload and folder-check operations whose signatures take
 * no Graph or OkHttp client. It shares six method names with GraphUploadService, with these
 * differences: getThreadSize here takes a highestFileSize string instead of a cloud name,
 * deleteFileFromODB takes no driveId, and the upload adds an isChunkDeleteProcessStarted flag.
 */
package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

public interface Office365UploadService {
	
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement);

	public long getThreadSize(String highestFileSize);

	public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String cloudStoragePath,
			String deviceUUID);

	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement tokenElement, String fileName,
			String cloudStoragePath, String deviceUUID);

	public FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement tokenElement,
			File file, String cloudStoragePath, String deviceUUID, String gatewayName, String uploadingFileName,
			FileStatusElement fileStatusElement, boolean isChunkDeleteProcessStarted);

	String checkOdbFolders(PciAuthorizationTokenElement tokenElement, String folderUrl, Map<String, Long> foldersMap,
			StringBuilder response);
	
	

}
