/*
 * Holds one backup policy's settings as mutable fields with bean-style getters and setters,
 * without logic or validation. The settings are a policy name, numeric sizes, a version limit, a
 * string-valued dedup and filter type, two boolean switches, the cloud credentials to use and a
 * list of inclusion filters.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class BackupPolicy {

	private CloudCredentials cloudCredentials;
	private boolean contentIndexEnabled;
	/**
	 * Kept as a free-form String; this class enforces no set of allowed values.
	 */
	private String dedup;
	/**
	 * The int fields default to 0 until set, and negative values are accepted as given.
	 */
	private int fileChunkableSize;
	private String filterType;
	private boolean legalHoldEnabled;
	private int maxVersions;
	private int pftSize;
	/**
	 * The list is stored and returned by reference, not copied, so edits through either side
	 * change this policy; it is null until set.
	 */
	private List<InclusionFilter> searchInclusionFilter;
	private String policyName;

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(CloudCredentials cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public int getFileChunkableSize() {
		return fileChunkableSize;
	}

	public void setFileChunkableSize(int fileChunkableSize) {
		this.fileChunkableSize = fileChunkableSize;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	public void setMaxVersions(int maxVersions) {
		this.maxVersions = maxVersions;
	}

	public int getPftSize() {
		return pftSize;
	}

	public void setPftSize(int pftSize) {
		this.pftSize = pftSize;
	}

	public List<InclusionFilter> getSearchInclusionFilter() {
		return searchInclusionFilter;
	}

	public void setSearchInclusionFilter(List<InclusionFilter> searchInclusionFilter) {
		this.searchInclusionFilter = searchInclusionFilter;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
}
