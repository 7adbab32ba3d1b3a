/*
 * Declares OneDrive operations through Microsoft Graph: token retrieval, thread sizing, file
 * counts, deletes, uploads and folder checks, with deletes and uploads reporting through
 * FileStatusElement. Six of its method names also appear in Office365UploadService, but here the
 * main upload takes the Graph and OkHttp clients from the caller.
 */
package com.pg.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface GraphUploadService {
	
	/**
	 * Takes a PciAuthorizationTokenElement and returns one, rather than a bare token string.
	 */
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement);

	public long getThreadSize(String cloudName);

	public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String cloudStoragePath,
			String deviceUUID);

	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement tokenElement, String fileName,
			String cloudStoragePath, String deviceUUID, String driveId);

	/**
	 * Takes both an access token string and the token element, plus a FileStatusElement, which is
	 * also the return type.
	 */
	public FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement tokenElement,
											 File encryptedFile, String cloudStoragePath,
											 String deviceUUID, String gateWayName, String uploadingFileName, FileStatusElement fileStatusElement,
											 String driveId, GraphServiceClient<Request> graphClient, OkHttpClient httpClient);

	String checkOdbFolders(PciAuthorizationTokenElement tokenElement, String folderUrl, Map<String, Long> foldersMap,
			StringBuilder response);

	/**
	 * Unlike uploadFileToODB, this takes accountId and userName, and takes only the OkHttpClient
	 * with no GraphServiceClient.
	 */
	public FileStatusElement uploadToOneDriveUsingGraph(String accessToken, PciAuthorizationTokenElement tokenElement,
	                                                    File file, String uploadingFileName, String accountId,
	                                                    String userName, String cloudStoragePath, OkHttpClient httpClient);

}
