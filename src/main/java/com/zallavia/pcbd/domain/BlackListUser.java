/*
 * Carries a user name, a local host, a response code and a wait time as plain mutable fields with
 * getters and setters.
 */
package com.zallavia.pcbd.domain;

public class BlackListUser {

	private String localHost;
	private String responseCode;
	private String userName;
	/**
	 * A long that defaults to 0; this class fixes no unit for it.
	 */
	private long waitTime;

	public String getLocalHost() {
		return localHost;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}
}
