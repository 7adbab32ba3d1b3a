/*
 * Contract for listing the devices stored under a user name in a cloud.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import com.zallavia.pcbd.domain.Device;

public interface DeviceDao {

	public List<Device> getAllDeviceByUserName(int cloudId, String userName);
}
