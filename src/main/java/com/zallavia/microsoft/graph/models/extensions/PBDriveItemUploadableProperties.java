package com.zallavia.microsoft.graph.models.extensions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.models.DriveItemUploadableProperties;

/**
 * Upload-session item properties with the conflict behaviour ("fail", "replace", "rename").
 */
public class PBDriveItemUploadableProperties extends DriveItemUploadableProperties {

	@SerializedName("@microsoft.graph.conflictBehavior")
	@Expose
	public String conflictBehavior;
}
