/*
 * Plain bean for a portal download or photo request. DownloadServiceImpl.locate reads backupID,
 * deviceUUID, userName, fileName and filePath from it. The folder download also uses fileName and
 * filePath to build the folder path when no folder image is found.
 */
package com.pg.paracloud.to;

public class DownloadFileTO {

	private String actionType;
	private String attachmentId;
	/**
	 * Hex ObjectId text; a value that is not a valid ObjectId makes the id lookup give nothing,
	 * and the path lookup is tried.
	 */
	private String backupID;
	private String cloudName;
	/**
	 * When empty or unknown, every device of userName is searched instead.
	 */
	private String deviceUUID;
	private String fileName;
	/**
	 * Used as the stored device path, without conversion to the server form.
	 */
	private String filePath;
	private boolean folder;
	private String gatewayName;
	private boolean sync;
	private String userName;

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getBackupID() {
		return backupID;
	}

	public void setBackupID(String backupID) {
		this.backupID = backupID;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
