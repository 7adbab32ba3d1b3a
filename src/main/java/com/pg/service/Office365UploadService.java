package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

public interface Office365UploadService {
	
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement);

	public long getThreadSize(String highestFileSize);

	public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String remoteFolderName,
			String deleteLocalPath);

	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement tokenElement, String oneDriveToken,
			String deleteLocalPath, String oneDriveLocalPath);

	public FileStatusElement uploadFileToODB(String preferredDeviceName, PciAuthorizationTokenElement tokenElement2,
			File localFileName2, String preferredDeviceName2, String pgLandingFolder, String oneDriveLocalPath, String localPath,
			FileStatusElement status, boolean encryptionRemote);

	String checkOdbFolders(PciAuthorizationTokenElement tokenElement2, String phaseName, Map<String, Long> onedrivemap,
			StringBuilder status);
	
	

}
