/*
 * Declares Google Drive operations, each addressed through a PciAuthorizationTokenElement: an
 * upload returning a String, a folder file count, a download as a BufferedInputStream, and a
 * delete returning a boolean.
 */
package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;
import java.io.File;

public interface GoogleDriveService {

	String uploadFileToGD(String accessToken, PciAuthorizationTokenElement tokenElement, File file,
			String storagePath, String cloudChunkName, String deviceUUID, String gdParentFolderId);

	int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String storagePath, String deviceUUID,
			String userName, String gdParentFolderId);

	/**
	 * Download and delete identify the item by fileId and take an isGDServiceAcctEnabled flag,
	 * which the upload and count methods do not take.
	 */
	BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement tokenElement, String fileId,
			boolean isGDServiceAcctEnabled);

	boolean deleteFromGD(PciAuthorizationTokenElement tokenElement, String fileId, boolean isGDServiceAcctEnabled);

}
