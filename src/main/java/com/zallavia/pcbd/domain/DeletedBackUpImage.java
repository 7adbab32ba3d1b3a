/*
 * Records a file name, a user name and an MD5 String as a mutable bean with no logic; all three
 * start null.
 */
package com.zallavia.pcbd.domain;

public class DeletedBackUpImage {

	private String fileName;
	private String userName;
	private String md5;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
