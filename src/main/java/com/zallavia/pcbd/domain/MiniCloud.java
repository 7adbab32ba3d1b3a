/*
 * Pairs a mini cloud name with an owner String in a mutable bean; ConsolidatedImage has a matching
 * miniCloudName field.
 */
package com.zallavia.pcbd.domain;

public class MiniCloud {

	private String miniCloudName;
	private String owner;

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
