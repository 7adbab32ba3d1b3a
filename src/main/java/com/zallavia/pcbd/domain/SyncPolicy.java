package com.zallavia.pcbd.domain;

import java.util.List;

public class SyncPolicy {

	private boolean contentIndexEnabled;
	private String searchFilterType;
	private List<InclusionFilter> searchInclusionFilter;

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
}
