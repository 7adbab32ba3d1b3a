/*
 * Contract for reading, saving and deleting a device's file revisions. BackUpImageDaoImpl
 * implements it, resolving the collection per device and ignoring cloudId and cloudName.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

public interface BackUpImageDao {

	public void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage, Device device);

	/**
	 * readFromSecondary lets a caller accept a possibly stale replica read in exchange for taking
	 * load off the primary.
	 */
	public BackUpImage getBackUpImageForFile(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, boolean readFromSecondary);

	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName, Device device);

	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath,
			Device device);

	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device);

	public void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage, Device device);
}
