package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class FileRevision {

	private boolean compressed;
	private ConsolidatedImage consolidatedImage;
	private ObjectId id;

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public ConsolidatedImage getConsolidatedImage() {
		return consolidatedImage;
	}

	public void setConsolidatedImage(ConsolidatedImage consolidatedImage) {
		this.consolidatedImage = consolidatedImage;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}
}
