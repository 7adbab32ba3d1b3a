/*
 * Declares one OneDrive download that returns a BufferedInputStream. Because it is a functional
 * interface, an implementation can be supplied as a lambda.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.User;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

@FunctionalInterface
public interface Office365DownloadService {
	
	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement tokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, User user, long uploadedTimeStamp);
	

}
