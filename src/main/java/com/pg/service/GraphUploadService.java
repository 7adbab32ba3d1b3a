package com.pg.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface GraphUploadService {
	
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement);

	public long getThreadSize(String highestFileSize);

	public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String remoteFolderName,
			String deleteLocalPath);

	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement tokenElement, String oneDriveToken,
			String deleteLocalPath, String oneDriveLocalPath, String localFileName);

	public FileStatusElement uploadFileToODB(String preferredDeviceName, PciAuthorizationTokenElement tokenElement2,
											 File localFileName2, String oneDriveLocalPath,
											 String localPath, String filePath, String deviceName, FileStatusElement status,
											 String deleteLocalPath, GraphServiceClient<Request> graphClient, OkHttpClient httpClient);

	String checkOdbFolders(PciAuthorizationTokenElement tokenElement2, String phaseName, Map<String, Long> onedrivemap,
			StringBuilder status);

	public FileStatusElement uploadToOneDriveUsingGraph(String userName, PciAuthorizationTokenElement tokenElement,
	                                                    File localFile, String remoteFile, String localPath,
	                                                    String oneDriveLocalPath, String localFileName, OkHttpClient httpClient);

}
