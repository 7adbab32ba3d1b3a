package com.pg.service.impl;

import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.GraphUploadService;
import com.pg.service.Office365UploadService;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OneDrive for Business through the stored (service account or per user) token: folder item counts and the
 * folder check go to the SharePoint REST API of the user's personal site (sharePointUrl of the token); uploads
 * and deletes of chunks go to the user's "PB" drive through GraphUploadService.
 */
public class Office365UploadServiceImpl implements Office365UploadService {

	private static Logger logger = LoggerFactory.getLogger(Office365UploadServiceImpl.class);

	private static final String BEARER = "Bearer ";

	private static final String VERBOSE_JSON = "application/json;odata=verbose";

	private static final int DEFAULT_ODB_FILES_LIMIT = 4500;

	private Office365Dao office365Dao;

	private GraphUploadService graphUploadService;

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setGraphUploadService(GraphUploadService graphUploadService) {
		this.graphUploadService = graphUploadService;
	}

	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getThreadSize(String highestFileSize) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Number of items in the folder {PB}/{device folder}/{cloudStoragePath} of the user's personal site; 0 when the
	 * folder does not exist (yet) or cannot be read.
	 */
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String cloudStoragePath,
			String deviceUUID) {
		String folderUrl = PCHelperConstant.getZallaviaLibraryUrl(tokenElement.getSharePointUrl(),
				tokenElement.getAccountId(), getUniqueODUserFolder(deviceUUID), cloudStoragePath, getPbFolderName());
		JSONObject folder = getVerbose(folderUrl + "/ItemCount", tokenElement);
		// A missing folder and a failed request both count 0.
		int count = folder == null ? 0 : folder.optInt("ItemCount");
		logger.debug(folderUrl + " item count " + count);
		return count;
	}

	/**
	 * Deletes the chunk file from the user's PB drive; deleteStatus is true when it was deleted.
	 */
	@Override
	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement tokenElement, String fileName,
			String cloudStoragePath, String deviceUUID) {
		String driveId = getPBDriveId(tokenElement.getAccountId());
		if (driveId == null) {
			return new FileStatusElement();
		}
		return graphUploadService.deleteFileFromODB(tokenElement, fileName, cloudStoragePath, deviceUUID, driveId);
	}

	/**
	 * Uploads the chunk to {PB drive}/{device folder}/{cloudStoragePath}/{encoded name}; the returned element carries
	 * the encoded name (empty when the upload failed), the response code and the account the chunk went to.
	 */
	@Override
	public FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement tokenElement, File file,
			String cloudStoragePath, String deviceUUID, String gatewayName, String uploadingFileName,
			FileStatusElement fileStatusElement, boolean isChunkDeleteProcessStarted) {
		String driveId = getPBDriveId(tokenElement.getAccountId());
		// No PB drive gives an empty encoded name with status 404, the same shape as a failed
		// upload.
		if (driveId == null) {
			FileStatusElement element = new FileStatusElement();
			element.setEncodedFileName("");
			element.setUploadStatuscode(404);
			return element;
		}
		FileStatusElement element = graphUploadService.uploadFileToODB(accessToken, tokenElement, file,
				cloudStoragePath, deviceUUID, gatewayName, uploadingFileName, fileStatusElement, driveId,
				OneDriveUtil.getGraphClient(), GraphUploadServiceImpl.getOkHttpClient());
		// The account is recorded only for a chunk that was actually stored.
		if (!StringUtils.isEmpty(element.getEncodedFileName())) {
			element.setOdbLoginId(tokenElement.getAccountId());
		}
		return element;
	}

	/**
	 * Walks the folders under folderUrl (a SharePoint REST folder resource) depth first; every folder holding more
	 * items than the limit (countOfODBFiles, default 4500) is appended to response as
	 * "{account} Path {server relative url} count {n}". foldersMap keeps the item count of each folder seen.
	 */
	@Override
	public String checkOdbFolders(PciAuthorizationTokenElement tokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response) {
		// A setting of 0 means the default of 4500.
		int limit = PCHelperConstant.getCountOfODBFiles() == 0 ? DEFAULT_ODB_FILES_LIMIT
				: PCHelperConstant.getCountOfODBFiles();
		JSONObject folder = getVerbose(folderUrl + "?$select=ItemCount,ServerRelativeUrl&$expand=Folders",
				tokenElement);
		if (folder == null || folder.optJSONObject("Folders") == null) {
			return response.toString();
		}
		JSONArray children = folder.getJSONObject("Folders").optJSONArray("results");
		for (int i = 0; children != null && i < children.length(); i++) {
			JSONObject child = children.getJSONObject(i);
			String path = child.optString("ServerRelativeUrl");
			// A path already in the map is not walked again, so each folder is counted and
			// reported once per map.
			if (foldersMap.containsKey(path)) {
				continue;
			}
			long itemCount = child.optLong("ItemCount");
			// Recorded before descending, so the child is already marked when its own subfolders
			// are walked.
			foldersMap.put(path, itemCount);
			// Strictly greater: with the default limit, a folder of exactly 4500 items is not
			// reported.
			if (itemCount > limit) {
				response.append(tokenElement.getAccountId() + " Path " + path + " count " + itemCount + "\n");
			}
			// Descends through the child's own resource uri; recursion depth equals folder depth.
			checkOdbFolders(tokenElement, child.getJSONObject("__metadata").getString("uri"), foldersMap, response);
		}
		// The whole builder is returned, including lines the caller put in before this call.
		return response.toString();
	}

	/**
	 * GET with the bearer token, odata=verbose (through the proxy when one is set); the "d" object of the answer, or
	 * null if the answer is not 200. On 401 the token is read again from the stored tokens and the request made once
	 * more.
	 */
	private JSONObject getVerbose(String url, PciAuthorizationTokenElement tokenElement) {
		HttpClient httpClient = getHttpClient();
		try {
			HttpResponse result = httpClient.execute(newGet(url, tokenElement.getAccessToken()));
			// Retried once only. A second 401 falls through to the status check and gives null,
			// and a null fresh token element ends in the catch with null.
			if (result.getStatusLine().getStatusCode() == 401) {
				// The first response is consumed so its connection can be reused for the retry.
				EntityUtils.consumeQuietly(result.getEntity());
				PciAuthorizationTokenElement fresh = office365Dao.getMSGTokenElement(1, tokenElement.getUserName());
				result = httpClient.execute(newGet(url, fresh.getAccessToken()));
			}
			int statusCode = result.getStatusLine().getStatusCode();
			// The body is read before the status check so that the entity is consumed on every
			// path.
			String body = EntityUtils.toString(result.getEntity());
			if (statusCode != 200) {
				logger.error(url + " answered " + statusCode);
				return null;
			}
			// Verbose OData wraps the payload in a "d" object.
			return new JSONObject(body).getJSONObject("d");
		} catch (Exception e) {
			logger.error("SharePoint request " + url + " failed: " + e.getMessage());
			return null;
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}

	private static HttpGet newGet(String url, String accessToken) {
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Authorization", BEARER + accessToken);
		httpGet.addHeader("Accept", VERBOSE_JSON);
		if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
		}
		return httpGet;
	}

	private static HttpClient getHttpClient() {
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		// The proxy is used only when a host and a positive port are both set.
		if (StringUtils.isEmpty(host) || port <= 0) {
			return HttpClientUtil.getSSlConnection();
		}
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// Proxy credentials are set only when a user name is configured, and only for that proxy's
		// host and port.
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyUserName())) {
			credentialsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(
					PCHelperConstant.getProxyUserName(), PCHelperConstant.getProxyPassword()));
		}
		return HttpClients.custom().setProxy(new HttpHost(host, port))
				.setDefaultCredentialsProvider(credentialsProvider).build();
	}

	/** id of the account's PB drive, or null when Graph answers with an error code instead */
	private static String getPBDriveId(String accountId) {
		String driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(accountId);
		// An empty or all-digit answer is read as an error code rather than a drive id.
		if (StringUtils.isEmpty(driveId) || StringUtils.isNumeric(driveId)) {
			logger.error("no PB drive for " + accountId + ": " + driveId);
			return null;
		}
		return driveId;
	}

	private String getPbFolderName() {
		String pbFolderName = office365Dao.getOdbFolderName(1);
		// Falls back to "PB" when no folder name is stored.
		return StringUtils.isEmpty(pbFolderName) ? "PB" : pbFolderName;
	}

	/** the device folder: base 36 of the first 8 bytes of the MD5 of the device UUID (as the Graph services name it) */
	private static String getUniqueODUserFolder(String deviceUUID) {
		// An empty device UUID means no device folder segment.
		if (StringUtils.isEmpty(deviceUUID)) {
			return "";
		}
		String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
		// Reads the first 8 bytes of md5Val's default-charset bytes as a signed big-endian long,
		// so the folder name can start with "-". A string shorter than 8 bytes throws
		// BufferUnderflowException.
		return Long.toString(ByteBuffer.wrap(md5Val.getBytes()).getLong(), 36);
	}
}
