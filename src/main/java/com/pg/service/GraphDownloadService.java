/*
 * Declares OneDrive downloads over Microsoft Graph that return a BufferedInputStream, with the
 * GraphServiceClient and OkHttpClient supplied by the caller so they can be reused.
 */
package com.pg.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface GraphDownloadService {
	
	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement tokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, String userName,
			String driveId, User user, GraphServiceClient<Request> graphClient, OkHttpClient httpClient);
	
	/**
	 * Takes the same parameters as downloadFileFromOneDrive plus a FileStatusElement, which is
	 * inserted just before the two clients.
	 */
	public BufferedInputStream downloadFileFromOneDriveWithPriority(PciAuthorizationTokenElement tokenElement, String fileName,
			ChunkFile chunkFile, String deviceUUID, String userName, String driveId,
			User user, FileStatusElement fileStatusElement, GraphServiceClient<Request> graphClient, OkHttpClient httpClient);
}
