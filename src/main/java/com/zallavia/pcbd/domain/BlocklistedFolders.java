/*
 * Pairs a user name with a cloud storage path in a plain mutable bean; both start null and nothing
 * checks them.
 */
package com.zallavia.pcbd.domain;

public class BlocklistedFolders {

	private String cloudStoragePath;
	private String userName;

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
