/*
 * Contract for user lookups by name and backup policy lookup by policy name. getUserInfoByName
 * also takes the cloud name, and updateUserStoragePath carries an isSync flag alongside the new
 * path.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.User;

public interface UserDao {

	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName);

	public User getUserByName(int cloudId, String userName);

	public User getUserInfoByName(int cloudId, String cloudName, String userName);

	public void updateUserStoragePath(int cloudId, String userName, String storagePath, boolean isSync);
}
