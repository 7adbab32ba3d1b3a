/*
 * Contract for loading the CloudProperties record by cloud id.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.CloudProperties;

public interface CloudDao {

	public CloudProperties getCloudProperties(int cloudId);
}
