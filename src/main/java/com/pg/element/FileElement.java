/*
 * Mutable holder for a backup id and two flags, device and folder, which read false until set;
 * accessors do no checking.
 */
package com.pg.element;

public class FileElement {

	private String backupId;
	private boolean device;
	private boolean folder;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}
}
