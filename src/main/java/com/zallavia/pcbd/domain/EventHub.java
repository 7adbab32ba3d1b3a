/*
 * Records one action event: what was done, by whom, its status, the target user and device, and a
 * separate odStatus string. A nested enum supplies a constant for that status, but the field stays
 * a String.
 */
package com.zallavia.pcbd.domain;

public class EventHub {

	private String action;
	private String actionBy;
	private String actionStatus;
	private String actionToDeviceUUID;
	private String actionToUserName;
	private String odStatus;

	/**
	 * RESTORE_STARTED is the only constant, so storing it means passing its name() or toString()
	 * to setOdStatus.
	 */
	public enum ODSTATUS {
		RESTORE_STARTED
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}
}
