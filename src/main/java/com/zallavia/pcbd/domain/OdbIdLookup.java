/*
 * Pairs an odbLoginId with a userName; ChunkDetail and ChunkFile carry the same odbLoginId field.
 */
package com.zallavia.pcbd.domain;

public class OdbIdLookup {

	private String odbLoginId;
	private String userName;

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
