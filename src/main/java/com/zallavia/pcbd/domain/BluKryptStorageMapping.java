/*
 * Records two boolean enablement flags and a list of credential strings, with plain getters and
 * setters.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class BluKryptStorageMapping {

	private boolean GDEnabled;
	private boolean ODBEnabled;
	/**
	 * The list is held by reference and not copied, so callers share it.
	 */
	private List<String> cloudCredentials;

	public boolean isGDEnabled() {
		return GDEnabled;
	}

	public void setGDEnabled(boolean GDEnabled) {
		this.GDEnabled = GDEnabled;
	}

	public boolean isODBEnabled() {
		return ODBEnabled;
	}

	public void setODBEnabled(boolean ODBEnabled) {
		this.ODBEnabled = ODBEnabled;
	}

	public List<String> getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(List<String> cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}
}
