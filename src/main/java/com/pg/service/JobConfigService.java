/*
 * Declares lookups of named boolean job flags for a company, optionally narrowed to one server
 * name.
 */
package com.pg.service;

import java.util.Map;

public interface JobConfigService {

	public Map<String, Boolean> getJobConfig(int companyId);
	
	public Map<String, Boolean> getJobConfigByServerName(int companyId, String serverName);
}
