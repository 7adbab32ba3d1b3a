/*
 * Returns the job name to flag map taken from the cloud's job configuration, optionally narrowed
 * to a server name. The DAO is injected through the setter and must be set before either call.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.JobConfigDao;
import com.pg.service.JobConfigService;

import java.util.Map;

public class JobConfigServiceImpl implements JobConfigService {
	private JobConfigDao jobConfigDao;

	public JobConfigDao getJobConfigDao() {
		return jobConfigDao;
	}

	public void setJobConfigDao(JobConfigDao jobConfigDao) {
		this.jobConfigDao = jobConfigDao;
	}

	@Override
	public Map<String, Boolean> getJobConfigByServerName(int cloudId,String serverName) {
		return jobConfigDao.getJobConfigByServerName(cloudId,serverName).getJob();
	}

	@Override
	public Map<String, Boolean> getJobConfig(int cloudId) {
		return jobConfigDao.getJobConfig(cloudId).getJob();
	}
}
