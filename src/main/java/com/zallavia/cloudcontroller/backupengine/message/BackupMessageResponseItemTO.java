/*
 * Carries the reply for one backup item: batch id, item id and name, and an error flag with
 * message and status. Jackson fills it through the no-argument constructor, ignoring unknown keys,
 * while code builds one through Builder.build, the only caller of the private copying constructor.
 */
package com.zallavia.cloudcontroller.backupengine.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupMessageResponseItemTO {

	/**
	 * The JSON key is backupBatchId even though the field, builder setter and getter all use the
	 * name backupupBatchId.
	 */
	@JsonProperty("backupBatchId")
	private String backupupBatchId;

	@JsonProperty("itemId")
	private String itemId;

	@JsonProperty("itemName")
	private String itemName;

	@JsonProperty("error")
	private boolean error;

	@JsonProperty("errorMessage")
	private String errorMessage;

	@JsonProperty("errorStatus")
	private int errorStatus;

	public BackupMessageResponseItemTO() {
	}

	private BackupMessageResponseItemTO(Builder value) {
		this.backupupBatchId = value.backupupBatchId;
		this.itemId = value.itemId;
		this.itemName = value.itemName;
		this.error = value.error;
		this.errorMessage = value.errorMessage;
		this.errorStatus = value.errorStatus;
	}

	public static class Builder {
		
		private String backupupBatchId;

		private String itemId;
		
		private String itemName;
		
		/**
		 * Unset builder fields stay at Java defaults: error false, errorStatus 0 and the strings
		 * null, so build() with no setters gives a non-error reply.
		 */
		private boolean error;
		
		private String errorMessage;
		
		private int errorStatus;

		public Builder backupupBatchId(String backupupBatchId) {
			this.backupupBatchId = backupupBatchId;
			return this;
		}
		
		public Builder itemId(String itemId) {
			this.itemId = itemId;
			return this;
		}
		
		public Builder itemName(String itemName) {
			this.itemName = itemName;
			return this;
		}
		
		public Builder error(boolean error) {
			this.error = error;
			return this;
		}
		
		public Builder errorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
			return this;
		}
		
		public Builder errorStatus(int errorStatus) {
			this.errorStatus = errorStatus;
			return this;
		}
		
		public BackupMessageResponseItemTO build() {
			return new BackupMessageResponseItemTO(this);
		}
	}

	public String getBackupupBatchId() {
		return backupupBatchId;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public boolean isError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorStatus() {
		return errorStatus;
	}
	
	
}
