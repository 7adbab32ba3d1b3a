/*
 * Pairs a device UUID with a policy name; both stay null until set.
 */
package com.pg.domain;

public class DriveFileInfo {

	private String deviceUUID;
	private String policyName;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
}
