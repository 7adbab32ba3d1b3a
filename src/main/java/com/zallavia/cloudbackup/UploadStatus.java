/*
 * Holds the outcome of one upload as a message id, a success flag, a numeric status and a file
 * size, all fixed by the constructor and exposed only through getters.
 */
package com.zallavia.cloudbackup;

public class UploadStatus {

	private final String messageID;

	private final boolean success;

	private final int status;
	private final long fileSize;

	public long getFileSize() {
		return fileSize;
	}

	public UploadStatus(String messageID, boolean success, int status, long fileSize) {
		this.messageID = messageID;
		this.success = success;
		this.status = status;
		this.fileSize = fileSize;
	}

	public String getMessageID() {
		return messageID;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getStatus() {
		return status;
	}

}
