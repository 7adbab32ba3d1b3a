/*
 * Holds only a policy name, unlike BackupPolicy, which adds storage settings.
 */
package com.zallavia.pcbd.domain;

public class OfficeBackupPolicy {

	private String policyName;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
}
