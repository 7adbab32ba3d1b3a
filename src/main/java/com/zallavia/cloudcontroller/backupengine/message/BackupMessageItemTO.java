/*
 * Carries one backup item message in JSON form. Jackson fills it through the no-argument
 * constructor and the field-level @JsonProperty names, skipping unknown keys, while code can
 * assemble one with the nested Builder, whose values the Builder constructor copies field by
 * field.
 */
package com.zallavia.cloudcontroller.backupengine.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupMessageItemTO {

	@JsonProperty("itemId")
	private String itemId;

	@JsonProperty("itemName")
	private String itemName;

	@JsonProperty("operation")
	private String operation;

	@JsonProperty("itemPath")
	private String itemPath;

	@JsonProperty("backupBatchId")
	private String backupBatchId;

	@JsonProperty("userName")
	private String userName;

	
	@JsonProperty("deviceUUID")
	private String deviceUUID;

	/**
	 * The three flags have no getters and are package-private, so only code in this package reads
	 * them; each stays false when its key is absent from the JSON.
	 */
	@JsonProperty("isBaseFolder")
	boolean isBaseFolder;

	@JsonProperty("isFilePresent")
	boolean isFilePresent;

	/**
	 * The JSON key is spelled "Isfolder" and must match exactly, unlike the camel-case keys around
	 * it.
	 */
	@JsonProperty("Isfolder")
	boolean isFolder;

	public BackupMessageItemTO() {
	}

	public BackupMessageItemTO(Builder value) {
		this.itemId = value.itemId;
		this.itemName = value.itemName;
		this.operation = value.operation;
		this.itemPath = value.itemPath;
		this.backupBatchId = value.backupBatchId;
		this.userName = value.userName;
		this.isBaseFolder = value.isBasefolder;
		this.isFilePresent = value.isFilePresent;
		this.isFolder = value.isFolder;
		this.deviceUUID = value.deviceUUID;
	}
	
	

	public static class Builder {
		private String itemId;

		private String itemName;

		private String operation;

		private String itemPath;

		private String backupBatchId;

		private String userName;
		
		private String deviceUUID;

		/**
		 * Flags start false, so a Builder that never calls their setters yields an item with all
		 * three false.
		 */
		private boolean isBasefolder = false;

		private boolean isFilePresent = false;

		private boolean isFolder = false;

		public Builder itemId(String itemId) {
			this.itemId = itemId;
			return this;
		}

		public Builder itemName(String itemName) {
			this.itemName = itemName;
			return this;
		}

		public Builder operation(String operation) {
			this.operation = operation;
			return this;
		}

		public Builder itemPath(String itemPath) {
			this.itemPath = itemPath;
			return this;
		}

		public Builder backupBatchId(String backupBatchId) {
			this.backupBatchId = backupBatchId;
			return this;
		}

		public Builder userName(String userName) {
			this.userName = userName;
			return this;
		}

		
		

		public Builder isBaseFolder(boolean value) {
			this.isBasefolder = value;
			return this;
		}

		/**
		 * Sets isFilePresent; the setter name differs from both the field and the JSON key
		 * isFilePresent.
		 */
		public Builder FileExists(boolean isFilePresent) {
			this.isFilePresent = isFilePresent;
			return this;
		}

		public Builder isFolder(boolean isFolder) {
			this.isFolder = isFolder;
			return this;
		}

		
		public Builder deviceUUID(String deviceUUID) {
			this.deviceUUID = deviceUUID;
			return this;
		}

		
		/**
		 * Package-private, so code outside this package must call the public
		 * BackupMessageItemTO(Builder) constructor instead.
		 */
		BackupMessageItemTO build() {
			return new BackupMessageItemTO(this);
		}
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public String getOperation() {
		return operation;
	}

	public String getItemPath() {
		return itemPath;
	}

	public String getBackupBatchId() {
		return backupBatchId;
	}

	public String getUserName() {
		return userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	
	
}
