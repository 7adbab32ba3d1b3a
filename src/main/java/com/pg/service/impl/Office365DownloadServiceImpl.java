package com.pg.service.impl;

import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.GraphDownloadService;
import com.pg.service.Office365DownloadService;
import com.zallavia.pcbd.domain.User;

import java.io.BufferedInputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Chunk download from OneDrive for Business for the stored-token path: finds the PB drive of the token's account
 * and hands the download on to GraphDownloadService (same folder layout and retries as the Graph path).
 */
public class Office365DownloadServiceImpl implements Office365DownloadService {

	private static Logger logger = LoggerFactory.getLogger(Office365DownloadServiceImpl.class);

	@Autowired
	private GraphDownloadService graphDownloadService;

	public void setGraphDownloadService(GraphDownloadService graphDownloadService) {
		this.graphDownloadService = graphDownloadService;
	}

	/**
	 * The chunk fileName under {PB drive}/{device folder}/{chunk's cloud storage path}; null when the account has no
	 * PB drive or the chunk is not found.
	 */
	@Override
	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement tokenElement, String fileName,
			ChunkFile chunkFile, String deviceUUID, User user, long uploadedTimeStamp) {
		String driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(tokenElement.getAccountId());
		// An empty or all-digit answer is an error code, not a drive id, and ends the download.
		if (StringUtils.isEmpty(driveId) || StringUtils.isNumeric(driveId)) {
			logger.error("no PB drive for " + tokenElement.getAccountId() + ": " + driveId);
			return null;
		}
		// A passed-in user is changed in place: the caller's object gets the login id and user
		// name filled in below.
		User owner = user == null ? new User() : user;
		// The account id only becomes the ODB login when the user has neither an email nor a login
		// id.
		if (StringUtils.isEmpty(owner.getEmailId()) && StringUtils.isEmpty(owner.getOdbLoginId())) {
			owner.setOdbLoginId(tokenElement.getAccountId());
		}
		if (StringUtils.isEmpty(owner.getUserName())) {
			owner.setUserName(tokenElement.getUserName());
		}
		FileStatusElement fileStatusElement = new FileStatusElement();
		fileStatusElement.setDriveId(driveId);
		logger.debug(fileName + " from drive " + driveId + ", uploaded at " + uploadedTimeStamp);
		return graphDownloadService.downloadFileFromOneDriveWithPriority(tokenElement, fileName, chunkFile,
				deviceUUID, owner.getUserName(), driveId, owner, fileStatusElement, OneDriveUtil.getGraphClient(),
				Office365DownloadServiceImplData.getOkHttpClient());
	}
}
