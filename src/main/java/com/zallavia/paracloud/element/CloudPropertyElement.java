/*
 * Holds seven cloud-wide settings as a mutable bean: four boolean switches and three strings. It
 * does no checking, so strings stay null and booleans stay false until a setter is called.
 */
package com.zallavia.paracloud.element;

public class CloudPropertyElement {

	private String adfsUrl;
	private boolean brevityLogging;
	private boolean globalCheckForLocalStorage;
	private String mntParacloudPath;
	private boolean muxedEnabled;
	private String searchExclusionExtName;
	private boolean sslAuthEnabled;

	public String getAdfsUrl() {
		return adfsUrl;
	}

	public void setAdfsUrl(String adfsUrl) {
		this.adfsUrl = adfsUrl;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public void setBrevityLogging(boolean brevityLogging) {
		this.brevityLogging = brevityLogging;
	}

	public boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		this.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public void setMntParacloudPath(String mntParacloudPath) {
		this.mntParacloudPath = mntParacloudPath;
	}

	public boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public void setMuxedEnabled(boolean muxedEnabled) {
		this.muxedEnabled = muxedEnabled;
	}

	public String getSearchExclusionExtName() {
		return searchExclusionExtName;
	}

	public void setSearchExclusionExtName(String searchExclusionExtName) {
		this.searchExclusionExtName = searchExclusionExtName;
	}

	/**
	 * The boolean accessor here uses the get prefix instead of is. JavaBeans still accepts getX
	 * for a primitive boolean, so tools that introspect getters see the property as sslAuthEnabled
	 * either way.
	 */
	public boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public void setSslAuthEnabled(boolean sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
	}
}
