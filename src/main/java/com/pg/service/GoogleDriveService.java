package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;
import java.io.File;

public interface GoogleDriveService {

	String uploadFileToGD(String tempUserName, PciAuthorizationTokenElement tokenElement, File file,
			String preferredDeviceName, String remoteFolderName, String localFileName, String deviceName);

	int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String phaseName, String oneDriveLocalPath,
			String path, String deviceName);

	BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement tokenElement, String fileId,
			boolean encryptionRemote);

	boolean deleteFromGD(PciAuthorizationTokenElement tokenElement, String fileId, boolean versionsEnabled);

}
