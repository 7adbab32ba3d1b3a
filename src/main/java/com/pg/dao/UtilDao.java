/*
 * Data access for per-cloud records, each call keyed by an int cloudId: users, devices, backup
 * policies, storage mapping, authorization tokens, backup jobs, event hubs, encryption keys,
 * backup files and image versions.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;

public interface UtilDao {

	public List<User> getAllUsers(int cloudId);

	public User getUserForName(int cloudId, String userName);

	/**
	 * Takes both a name and an id for the user; which one the match relies on is left to the
	 * implementation.
	 */
	public User getUserInfo(int cloudId, String userName, String userId);

	public void saveUser(int cloudId, User user);

	public void updateAzureProperties(int cloudId, String userName, String driveId);

	public void updateBkpTargetStatus(int cloudId, String userName);

	public List<Device> getAllDevicesForUser(int cloudId, String userName);

	public BackupPolicy getBackupPolicy(int cloudId, String policyName);

	public OfficeBackupPolicy getODBBackupPolicy(int cloudId, String policyName);

	public BluKryptStorageMapping getBluKryptStorageMapping(int cloudId);

	public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId);

	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName);

	public DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, ObjectId jobId);

	/**
	 * Unlike the other methods, registerJob takes cloudId as its last argument.
	 */
	public void registerJob(DeviceBackupJob deviceBackupJob, int cloudId);

	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

	/**
	 * Chooses a key by a timestamp and a key type.
	 */
	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String keyType);

	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName);

	/**
	 * Versions of one file are selected by file name, device path and device together.
	 */
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath,
			Device device);
}
