/*
 * Turns JSON text into BackupMessageItemTO or BackupMessageResponseItemTO through one shared
 * ObjectMapper and JsonFactory held by the single GETINST instance. Both methods return null when
 * parsing or mapping throws an IOException, so callers must check for null rather than catch.
 */
package com.zallavia.cloudcontroller.backupengine.message;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public enum TranslateBackupMessage {

	GETINST;

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonFactory jsonFactory = new JsonFactory();

	public BackupMessageItemTO translateStringToItem(String messageText) {
		BackupMessageItemTO message;
		try {
			// The parser comes from a separate JsonFactory, not the mapper's own; readValue still
			// binds with the mapper's settings.
			JsonParser parse = this.jsonFactory.createParser(messageText);
			message = mapper.readValue(parse, BackupMessageItemTO.class);
		} catch (IOException e) {
			return null;
		}
		return message;
	}

	public BackupMessageResponseItemTO translateStringToResponseItem(String messageText) {
		BackupMessageResponseItemTO message;
		try {
			JsonParser parse = this.jsonFactory.createParser(messageText);
			message = mapper.readValue(parse, BackupMessageResponseItemTO.class);
		} catch (IOException e) {
			return null;
		}
		return message;
	}

}
