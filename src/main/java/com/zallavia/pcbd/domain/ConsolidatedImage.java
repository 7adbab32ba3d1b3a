package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class ConsolidatedImage {

	private ObjectId id;
	private boolean miniCloud;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}
}
