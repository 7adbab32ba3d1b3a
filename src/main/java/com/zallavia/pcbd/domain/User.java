/*
 * Holds one user's account settings as a mutable bean: login and e-mail identifiers, assigned
 * policy names, backup and sync storage paths, storage limits, and backup-target status. Every
 * field has a plain getter and setter with no checks, so the numbers default to 0, the boolean to
 * false, and the Strings and id to null until set. The upload tests in this document create a user
 * with only userName, policyName and userStorageLimit set, and read or change cloudBkpStoragePath.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class User {

	private String azureUniqueId;
	/**
	 * The flag and the error code are separate fields; nothing here ties a code to the flag, and
	 * an unset code reads as 0.
	 */
	private boolean backupTargetAssigned;
	private int backupTargetErrorCode;
	/**
	 * Holds a folder name, not a full path: the upload test sets it to "1" and expects
	 * getNextFolderPath to change it to "2" in MongoDB once folder 1 holds the maximum number of
	 * files.
	 */
	private String cloudBkpStoragePath;
	/**
	 * The sync path is stored separately from the backup path and is not derived from it.
	 */
	private String cloudSyncStoragePath;
	private String destOdbLoginId;
	private String emailId;
	private String gdParentFolderId;
	private String migratedFolderName;
	private String odbDriveid;
	private String odbLoginId;
	/**
	 * Three separate policy names are kept: this one, policyName and syncPolicyName; the class
	 * does not check that any of them names an existing policy.
	 */
	private String odbPolicyName;
	/**
	 * The upload tests set this to the policyName of the BackupPolicy they save, so the two must
	 * match by name for a user to get that policy.
	 */
	private String policyName;
	private String userName;
	/**
	 * Both limits are doubles; the test sets userStorageLimit to 1000, and no unit is stated here.
	 */
	private double userStorageLimit;
	private double syncStorageLimit;
	/**
	 * A bson ObjectId, null until set; the tests look users up by userName and re-save a found
	 * User to restore a removed one.
	 */
	private ObjectId id;
	private String syncPolicyName;

	public String getAzureUniqueId() {
		return azureUniqueId;
	}

	public void setAzureUniqueId(String azureUniqueId) {
		this.azureUniqueId = azureUniqueId;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public void setBackupTargetAssigned(boolean backupTargetAssigned) {
		this.backupTargetAssigned = backupTargetAssigned;
	}

	public int getBackupTargetErrorCode() {
		return backupTargetErrorCode;
	}

	public void setBackupTargetErrorCode(int backupTargetErrorCode) {
		this.backupTargetErrorCode = backupTargetErrorCode;
	}

	public String getCloudBkpStoragePath() {
		return cloudBkpStoragePath;
	}

	public void setCloudBkpStoragePath(String cloudBkpStoragePath) {
		this.cloudBkpStoragePath = cloudBkpStoragePath;
	}

	public String getCloudSyncStoragePath() {
		return cloudSyncStoragePath;
	}

	public void setCloudSyncStoragePath(String cloudSyncStoragePath) {
		this.cloudSyncStoragePath = cloudSyncStoragePath;
	}

	public String getDestOdbLoginId() {
		return destOdbLoginId;
	}

	public void setDestOdbLoginId(String destOdbLoginId) {
		this.destOdbLoginId = destOdbLoginId;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getGdParentFolderId() {
		return gdParentFolderId;
	}

	public void setGdParentFolderId(String gdParentFolderId) {
		this.gdParentFolderId = gdParentFolderId;
	}

	public String getMigratedFolderName() {
		return migratedFolderName;
	}

	public void setMigratedFolderName(String migratedFolderName) {
		this.migratedFolderName = migratedFolderName;
	}

	public String getOdbDriveid() {
		return odbDriveid;
	}

	public void setOdbDriveid(String odbDriveid) {
		this.odbDriveid = odbDriveid;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getOdbPolicyName() {
		return odbPolicyName;
	}

	public void setOdbPolicyName(String odbPolicyName) {
		this.odbPolicyName = odbPolicyName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public double getUserStorageLimit() {
		return userStorageLimit;
	}

	public void setUserStorageLimit(double userStorageLimit) {
		this.userStorageLimit = userStorageLimit;
	}

	public double getSyncStorageLimit() {
		return syncStorageLimit;
	}

	public void setSyncStorageLimit(double syncStorageLimit) {
		this.syncStorageLimit = syncStorageLimit;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

	public void setSyncPolicyName(String syncPolicyName) {
		this.syncPolicyName = syncPolicyName;
	}
}
