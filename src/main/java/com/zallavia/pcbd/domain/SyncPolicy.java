/*
 * Holds one named sync policy: whether content indexing is on, a search filter type with its list
 * of inclusion filters, and a chunkable file size.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class SyncPolicy {

	private boolean contentIndexEnabled;
	private String searchFilterType;
	/**
	 * The setter stores the given list itself, so later changes to that list show through the
	 * getter; it stays null until set.
	 */
	private List<InclusionFilter> searchInclusionFilter;
	private String policyName;
	/**
	 * An int, so it reads as 0 when unset; no unit is stated in this class.
	 */
	private int fileChunkableSize;

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}

	public String getSearchFilterType() {
		return searchFilterType;
	}

	public void setSearchFilterType(String searchFilterType) {
		this.searchFilterType = searchFilterType;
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

	public int getFileChunkableSize() {
		return fileChunkableSize;
	}

	public void setFileChunkableSize(int fileChunkableSize) {
		this.fileChunkableSize = fileChunkableSize;
	}
}
