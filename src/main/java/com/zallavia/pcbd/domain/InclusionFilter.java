/*
 * Wraps one extension name String; BackupPolicy keeps a list of these.
 */
package com.zallavia.pcbd.domain;

public class InclusionFilter {

	private String extensionName;

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
}
