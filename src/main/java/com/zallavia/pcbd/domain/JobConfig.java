/*
 * Maps job names to Boolean switches for one server name; the map values are boxed, so a lookup
 * may return null.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

public class JobConfig {

	private String serverName;
	private Map<String,Boolean> job;

	public Map<String,Boolean> getJob() {
		return job;
	}

	public void setJob(Map<String,Boolean> job) {
		this.job = job;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
