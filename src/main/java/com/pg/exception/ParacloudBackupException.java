/*
 * Unchecked exception carrying a message and an int response code, fixed at construction and read
 * back through getResponseCode.
 */
package com.pg.exception;

public class ParacloudBackupException extends BaseException {

	private static final long serialVersionUID = 1L;

	private final int responseCode;

	public ParacloudBackupException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
