/*
 * Contract for loading a cloud's job configuration, either generally or for one named server.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.JobConfig;

public interface JobConfigDao {

	public JobConfig getJobConfig(int cloudId);

	public JobConfig getJobConfigByServerName(int cloudId, String serverName);
}
