/*
 * Describes one cloud configuration: an int id and a name, four int-valued feature settings, and
 * two lists, one of credential entries and one of customisable details. It is a mutable bean with
 * no logic.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class Cloud {

	/**
	 * These four settings are ints rather than booleans, and the class accepts any int value; the
	 * code that reads them decides which values count as enabled.
	 */
	private int blukryptStorageEnabled;
	/**
	 * Both lists are stored and returned by reference, without copying, and are null until set, so
	 * readers must handle null as well as an empty list.
	 */
	private List<CloudCredentials> cloudCredentials;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;
	private int cloudId;
	private String cloudName;
	private int contentSearchEnabled;
	private int graphApiEnabled;
	private int versioningEnabled;

	public int getBlukryptStorageEnabled() {
		return blukryptStorageEnabled;
	}

	public void setBlukryptStorageEnabled(int blukryptStorageEnabled) {
		this.blukryptStorageEnabled = blukryptStorageEnabled;
	}

	public List<CloudCredentials> getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(List<CloudCredentials> cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public int getContentSearchEnabled() {
		return contentSearchEnabled;
	}

	public void setContentSearchEnabled(int contentSearchEnabled) {
		this.contentSearchEnabled = contentSearchEnabled;
	}

	public int getGraphApiEnabled() {
		return graphApiEnabled;
	}

	public void setGraphApiEnabled(int graphApiEnabled) {
		this.graphApiEnabled = graphApiEnabled;
	}

	public int getVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersioningEnabled(int versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}
}
