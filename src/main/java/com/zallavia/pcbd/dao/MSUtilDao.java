/*
 * Contract for looking up the item id stored for a folder path on a device.
 */
package com.zallavia.pcbd.dao;

public interface MSUtilDao {

	public String getFolderItemId(String folderPath, String deviceUUID);
}
