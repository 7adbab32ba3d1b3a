/*
 * Carries one restore request as a mutable bean: who asked for it, the source and destination
 * device UUIDs, the destination path, the file to restore and two flags. The flags default to
 * false and the other fields to null until set.
 */
package com.zallavia.paracloud.element;

import com.pg.element.FileElement;

public class RestoreEventsElement {

	private String actionBy;
	private String actionOnDeviceUUID;
	private String destinationDeviceUUID;
	private String destinationPath;
	/**
	 * The setter stores the given FileElement reference and the getter returns that same
	 * reference, with no copy made. A change made through either side is therefore seen by both.
	 */
	private FileElement fileElement;
	private boolean inPlaceRestore;
	private boolean suspendBackup;

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOnDeviceUUID() {
		return actionOnDeviceUUID;
	}

	public void setActionOnDeviceUUID(String actionOnDeviceUUID) {
		this.actionOnDeviceUUID = actionOnDeviceUUID;
	}

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public void setDestinationDeviceUUID(String destinationDeviceUUID) {
		this.destinationDeviceUUID = destinationDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public FileElement getFileElement() {
		return fileElement;
	}

	public void setFileElement(FileElement fileElement) {
		this.fileElement = fileElement;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public boolean isSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
	}
}
