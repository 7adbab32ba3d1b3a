/*
 * Holds one audit entry: who acted, what was done and its type code, the object acted on and the
 * object used, and a timestamp. It is a plain bean with a getter and setter per field and no
 * logic.
 */
package com.zallavia.pcbd.domain;

public class AuditHistory {

	private String action;
	private String actionByUserName;
	private String actionOnObject;
	private int actionType;
	private String actionUsingObject;
	/**
	 * The timestamp is a primitive long that reads 0 until set, and this class enforces no unit or
	 * range.
	 */
	private long timestamp;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionByUserName() {
		return actionByUserName;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public String getActionOnObject() {
		return actionOnObject;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getActionUsingObject() {
		return actionUsingObject;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
