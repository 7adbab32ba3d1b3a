package com.pg.controller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;

/**
 * Request plumbing shared by UploadController and SyncUploadController.
 * Field names are those the agent sends, as part headers of the PARABLUEOF streams and as
 * request parameters or headers of the single-request uploads: cloudName, userName, file-name,
 * file-path, deviceUUID, file-size, gatewayName, osType, modified; for chunks chunkFileName,
 * chunkFileMD5, fileChunkNames (with file-name / fileMD5 as fallbacks).
 */
public class BaseController {

	private static Logger logger = LoggerFactory.getLogger(BaseController.class);

	private static final String CLOUD_NAME = "cloudName";
	private static final String USER_NAME = "userName";
	private static final String FILE_NAME = "file-name";
	private static final String FILE_PATH = "file-path";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String FILE_SIZE = "file-size";
	private static final String GATEWAY_NAME = "gatewayName";
	private static final String OS_TYPE = "osType";
	private static final String MODIFIED = "modified";
	private static final String CHUNK_FILE_NAME = "chunkFileName";
	private static final String CHUNK_FILE_MD5 = "chunkFileMD5";
	private static final String FILE_MD5 = "fileMD5";
	private static final String FILE_CHUNK_NAMES = "fileChunkNames";

	/** Verbose trace: info level unless brevity logging is on, then debug. */
	public static void printLogs(String message, boolean brevityLogging) {
		if (brevityLogging) {
			logger.debug(message);
		} else {
			logger.info(message);
		}
	}

	/**
	 * Parses a part's header block as read by MultipartStream.readHeaders(): one "name: value"
	 * line per field (CRLF or LF separated, split at the first ':', both sides trimmed).
	 * Names are matched case-insensitively, as HTTP header names are.
	 */
	public Map<String, String> parseHeader(String header) {
		// A name that occurs twice keeps the value of its last line.
		Map<String, String> headerMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		// With no header block, every field reads as null and file-size as 0.
		if (header == null) {
			return headerMap;
		}
		for (String line : header.split("\r?\n")) {
			int colon = line.indexOf(':');
			// Lines with no colon, or with an empty name before it, are skipped. Later colons stay
			// in the value, so "modified: 12:30" gives "12:30".
			if (colon > 0) {
				headerMap.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		return headerMap;
	}

	/**
	 * Absent fields stay null. A missing or non-numeric file-size becomes 0.
	 */
	public BluKryptElement getBluKryptElementValuesStr(Map<String, String> headerMap) {
		BluKryptElement element = new BluKryptElement();
		element.setCloudName(headerMap.get(CLOUD_NAME));
		element.setUserName(headerMap.get(USER_NAME));
		element.setFileName(headerMap.get(FILE_NAME));
		// Both paths come from file-path. getFileInfo uses the complete path only when the plain
		// path is empty.
		element.setFileCompletePath(headerMap.get(FILE_PATH));
		element.setFilePath(headerMap.get(FILE_PATH));
		element.setDeviceUUID(headerMap.get(DEVICE_UUID));
		element.setFileSize(parseLong(headerMap.get(FILE_SIZE)));
		element.setGatewayName(headerMap.get(GATEWAY_NAME));
		element.setOsType(headerMap.get(OS_TYPE));
		element.setModified(headerMap.get(MODIFIED));
		return element;
	}

	/** Same fields as getBluKryptElementValuesStr, each from the request parameter or else the header. */
	public BluKryptElement getBluKryptElementValues(HttpServletRequest request) {
		BluKryptElement element = new BluKryptElement();
		element.setCloudName(getValue(request, CLOUD_NAME));
		element.setUserName(getValue(request, USER_NAME));
		element.setFileName(getValue(request, FILE_NAME));
		element.setFileCompletePath(getValue(request, FILE_PATH));
		element.setFilePath(getValue(request, FILE_PATH));
		element.setDeviceUUID(getValue(request, DEVICE_UUID));
		element.setFileSize(parseLong(getValue(request, FILE_SIZE)));
		element.setGatewayName(getValue(request, GATEWAY_NAME));
		element.setOsType(getValue(request, OS_TYPE));
		element.setModified(getValue(request, MODIFIED));
		return element;
	}

	/** Upload-queue record of a file; chunkNames is copied into a modifiable list. */
	public FileInfo getFileInfo(BluKryptElement element, String id, List<String> chunkNames) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(id);
		// The copy keeps later edits of the queue record off the caller's list. A null list gives
		// an empty list, so chunkFiles is never null.
		fileInfo.setChunkFiles(chunkNames == null ? new ArrayList<String>() : new ArrayList<String>(chunkNames));
		fileInfo.setDeviceUUID(element.getDeviceUUID());
		fileInfo.setUserName(element.getUserName());
		fileInfo.setFileName(element.getFileName());
		fileInfo.setFilePath(StringUtils.isEmpty(element.getFilePath()) ? element.getFileCompletePath() : element.getFilePath());
		fileInfo.setGatewayName(element.getGatewayName());
		fileInfo.setSize(element.getFileSize());
		return fileInfo;
	}

	/** The chunk carried by a single-request chunk upload (/sync/upload/file/chunks/). */
	public ChunkFileElement getChunkFileElementFromRequestHeader(HttpServletRequest request) {
		ChunkFileElement element = new ChunkFileElement();
		String chunkName = getValue(request, CHUNK_FILE_NAME);
		String chunkMd5 = getValue(request, CHUNK_FILE_MD5);
		// chunkFileName wins; file-name is used only when it is empty. The MD5 follows the same
		// rule with fileMD5.
		element.setFileName(StringUtils.isEmpty(chunkName) ? getValue(request, FILE_NAME) : chunkName);
		element.setMd5checksum(StringUtils.isEmpty(chunkMd5) ? getValue(request, FILE_MD5) : chunkMd5);
		element.setFileCompletePath(getValue(request, FILE_PATH));
		element.setDeviceUUID(getValue(request, DEVICE_UUID));
		List<String> chunks = new ArrayList<String>();
		String chunkNames = getValue(request, FILE_CHUNK_NAMES);
		if (StringUtils.isNotEmpty(chunkNames)) {
			// Entries are not trimmed. "a,,b" gives three names, one of them empty, while "a,b,"
			// gives two, because String.split drops trailing empty strings.
			chunks.addAll(Arrays.asList(chunkNames.split(",")));
		}
		element.setFileChunks(chunks);
		return element;
	}

	public void closeInputStreamIfExists(HttpServletRequest request) {
		try {
			// getInputStream throws IllegalStateException once getReader has been used. Closing is
			// best effort and a failure is only logged.
			request.getInputStream().close();
		} catch (IOException | IllegalStateException e) {
			logger.debug("Request input stream not closed: " + e.getMessage());
		}
	}

	/** True if path, made canonical, lies inside the folder baseFolder. */
	public static boolean isInsideFolder(String baseFolder, String path) {
		try {
			// The separator is appended so that "/data/up2" does not count as inside "/data/up".
			// The folder itself is not inside it. Canonical paths resolve ".." and symbolic links.
			// An I/O error gives false.
			return new File(path).getCanonicalPath().startsWith(new File(baseFolder).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static String getValue(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		// An empty parameter falls back to the header. Null when neither is present.
		return StringUtils.isEmpty(value) ? request.getHeader(name) : value;
	}

	private static long parseLong(String value) {
		try {
			// Missing, empty and non-numeric values all give 0, so 0 cannot be told from absent.
			// Negative numbers pass through.
			return StringUtils.isEmpty(value) ? 0L : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
