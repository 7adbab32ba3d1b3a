/*
 * Uploads files to OneDrive drives through Microsoft Graph and turns each HTTP status into a
 * retry, folder creation or a temporary block on the user. uploadFileToODB hashes the file name
 * and calls write. write PUTs proxied or small files, uses an upload session above 4,000,000
 * bytes, and passes failures to retryWrite, the existence check or folder creation. Blocks are
 * shared through MemoryStore keys and through BlackListUser records saved via utilService. Other
 * methods delete items, probe numbered folders for an item id, count folder items and walk folder
 * trees, and Graph and OkHttp clients are built on each call.
 */
package com.pg.service.impl;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.google.gson.JsonPrimitive;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveSearchParameterSet;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.models.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.DriveSearchCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.microsoft.graph.serializer.DefaultSerializer;
import com.microsoft.graph.tasks.IProgressCallback;
import com.microsoft.graph.tasks.LargeFileUploadTask;
import com.zallavia.microsoft.graph.models.extensions.PBDriveItemUploadableProperties;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.MSGTokens;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.GraphUploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GraphUploadServiceImpl implements GraphUploadService {

	private static Logger logger = LoggerFactory.getLogger(GraphUploadServiceImpl.class);

	/**
	 * Set through setFileDao; only getThreadSize reads it.
	 */
	private FileDao fileDao;

	/**
	 * Set through setOffice365Dao; supplies the folder name, access tokens and refreshed token
	 * elements used below.
	 */
	private Office365Dao office365Dao;

	/**
	 * Injected by Spring and also settable through setUtilService; used for the persisted
	 * blacklist records and the backup-target status of users.
	 */
	@Autowired
	private UtilService utilService;

	/**
	 * Only getCountOfFilesInFolder uses it, to reload the stored token set after a 401.
	 */
	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;

	/**
	 * Prefix of the Authorization header values; the trailing space separates it from the token.
	 */
	private static final String BEARER = "Bearer ";

	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";

	/**
	 * MemoryStore key of a Set of lower-cased user names. write and uploadToOneDriveUsingGraph add
	 * to it on failure and store it with 1,800,000 ms (30 minutes), and write checks it before
	 * uploading.
	 */
	private static final String BLACK_LIST_USERS = "BlackListUsers";

	/**
	 * MemoryStore key of an Integer counting 429 responses seen by write; remove429Count deletes
	 * it after any successful upload.
	 */
	private static final String COUNT_429 = "CountOf429";

	/** Answers the proxy's challenge with the configured proxy user and password. */
	static final Authenticator PROXY_AUTHENTICATOR = new Authenticator() {

		@Override
		public Request authenticate(Route route, Response response) throws IOException {
			// The credential is read from configuration each time OkHttp calls this authenticator,
			// rather than once when the class loads.
			String credential = Credentials.basic(PCHelperConstant.getProxyUserName(), PCHelperConstant.getProxyPassword());
			return response.request().newBuilder().header("Proxy-Authorization", credential).build();
		}
	};

	public static DefaultSerializer serializer;

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Decodes the Base64 text and reads the bytes as UTF-8; if that charset raises
	 * UnsupportedEncodingException, the original string is returned unchanged.
	 */
	protected String decodeBase64UTFString(String encodedString) {

		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}

		return decodedString;
	}

	/**
	 * The returned element carries only the status code from write and the encoded file name,
	 * which is reset to "" on failure, so callers can tell success by a non-empty name. With a
	 * null token element nothing is uploaded and a new, empty element is returned.
	 */
	@Override
	public FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciTokenElement,
			File encryptedFile, String cloudStoragePath, String deviceUUID, String gateWayName,
			String uploadingFileName, FileStatusElement fileStatusElement, String driveId,
			GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient) {

		String encodedFileName = "";

		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;

		FileStatusElement element = new FileStatusElement();

		logger.debug("...inside uploade..." + (pciTokenElementTemp != null ? pciTokenElementTemp.getUserName() : null));

		if (pciTokenElementTemp != null) {
			String userName = pciTokenElementTemp.getUserName();
			String accountId = pciTokenElementTemp.getAccountId();
			// Folder name row 1 is fetched and falls back to "PB" when empty; write only passes it
			// on to the existence check and retryWrite.
			String pbFolderName = office365Dao.getOdbFolderName(1);
			if (StringUtils.isEmpty(pbFolderName)) {
				pbFolderName = "PB";
			}
			logger.debug("%^%^%^%^%^%^%^ AFTER...." + uploadingFileName);
			// The name becomes the Base64 MD5 of the original name without padding, 22 characters,
			// with any "/" turned into "_" so it cannot split the drive path into extra folders.
			encodedFileName = convertStringTOBase64(uploadingFileName).replaceAll("/", "_");

			// write is called with uploadAdminAcc false, so the first path segment is the hashed
			// device folder or empty.
			FileStatusElement writeElement = write(pciTokenElementTemp.getSharePointUrl(), encryptedFile, accountId,
					userName, cloudStoragePath, encodedFileName, false, pbFolderName, deviceUUID, gateWayName,
					fileStatusElement, driveId, graphClient, okHttpClient);

			boolean uploadSuccess = writeElement.isUploadStatus();

			element.setUploadStatuscode(writeElement.getUploadStatuscode());

			if (!uploadSuccess) {
				encodedFileName = "";
			}
			element.setEncodedFileName(encodedFileName);
		}

		return element;
	}

	/**
	 * Turns a device id into a short folder name: MD5Generator's string for the id, its first
	 * eight bytes read big-endian as a long, then written in base 36, keeping a leading "-" for
	 * negative longs. For example, a long of 1,295 would be written as "zz". An empty or null id
	 * gives "", and callers then build paths with no device folder.
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {

		String convertedString = "";

		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			convertedString = Long.toString(l, 36);
		}

		return convertedString;
	}

	/**
	 * Finds the user whose mail equals userName and fetches that user's default drive; cloudId is
	 * only passed along to the retry. Exceptions other than the handled codes are logged and
	 * return null.
	 */
	private Drive getDriveForUser(int cloudId, String userName) {
		Drive drive = null;
		try {

			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();

			List<Option> requestOptions = new ArrayList<>();
			// single quotes are doubled so the value stays a literal inside the OData filter
			requestOptions.add(new QueryOption("$filter", "mail eq '" + StringUtils.replace(userName, "'", "''") + "'"));

			// top(1) limits the page to one user, so the loop below keeps at most one id; with no
			// match userId stays "".
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

			String userId = "";
			for (User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}

			logger.debug(userId + ".. get drive1 for user given name.... " + userName);
			drive = graphClient.users(userId).drive().buildRequest().get();

			if (drive != null) {
				logger.debug(userName + "....drive id for user ... " + drive.id);
			}
		} catch (com.microsoft.graph.http.GraphServiceException e) {
			logger.error(" ... error trying to get token ..." + e.getResponseCode());
			// A 401 sleeps 90 seconds and calls this method again, repeating for as long as 401
			// comes back; a 404 or an interrupted sleep leaves drive null.
			if (e.getResponseCode() == 401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					drive = getDriveForUser(cloudId, userName);
				} catch (InterruptedException e1) {
				}
			} else if (e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + userName);
			}
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
		}

		return drive;

	}

	/**
	 * Uploads through a Graph upload session into userFolder/path/encodedFileName on the given
	 * drive. Returns 201 when the task completes and the Graph status on GraphServiceException. A
	 * 409 is turned into 200, since conflicts are set to fail and the name already exists.
	 * IOException and ClientException leave the initial 500.
	 */
	public int upload(String emailId, File file, String userFolder, String path, String encodedFileName, String driveId,
			GraphServiceClient<Request> graphClient)

	{
		int responseCode = 500;
		InputStream inputStream = null;
		try {
			DriveRequestBuilder pbDrive = graphClient.drives(driveId);

			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();
			inputStream = new FileInputStream(file);
			// available() on a fresh FileInputStream gives the bytes left to read, here the whole
			// file size, as an int.
			int fileSize = inputStream.available();

			IProgressCallback callback = new IProgressCallback() {

				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", current, max));
				}
			};

			driveItemUploadableProperties.name = encodedFileName;
			// With conflict behavior "fail" an item already at the path is not overwritten; the
			// session request fails instead and arrives below as a 409 GraphServiceException.
			driveItemUploadableProperties.conflictBehavior = "fail";

			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			// The name and conflict behavior are also put in the additional data, which is
			// serialized with the item sent when the session is created.
			additionalDataManager.put("name", new JsonPrimitive(encodedFileName));
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));
			logger.debug("...graph api file upload started fail if conflict happens... " + encodedFileName);
			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet();

			createUploadSessionParameterSet.item = driveItemUploadableProperties;

			// The session is created for a path under the drive root, and LargeFileUploadTask then
			// sends the stream to the session's upload URL in chunks.
			UploadSession uploadSession = pbDrive.root().itemWithPath(userFolder + "/" + path + "/" + encodedFileName)
					.createUploadSession(createUploadSessionParameterSet).buildRequest().post();

			LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(uploadSession,
					graphClient, inputStream, fileSize, DriveItem.class);

			int[] customConfig = { 320 * 1024 };
			int[] customConfigLatest = { 3200 * 1024 };

			// Chunks are 3200 × 1024 = 3,276,800 bytes, ten times 320 KiB, so each chunk is a
			// multiple of 320 KiB. A 5,000,000-byte file goes up as 3,276,800 bytes and then
			// 1,723,200 bytes.
			largeFileUploadTask.upload(3200 * 1024, null, callback);
			logger.debug("graph api file upload ended ... ");
			responseCode = 201;
		} catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		} catch (com.microsoft.graph.http.GraphServiceException e) {
			logger.error("Grpagh service exception:" + e.getResponseCode());
			logger.error("Grpagh service exception:", e);
			responseCode = e.getResponseCode();
			// A conflict means an item with this name already exists; returning 200 lets callers
			// count the file as uploaded.
			if (e.getResponseCode() == 409) {
				logger.error("Graph api file conflict so return:");
				responseCode = 200;
			}
			// The stream is closed here and again quietly in finally; a second close of a
			// FileInputStream has no further effect.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					logger.error("..unable to close stream..");
				}
			}
		} catch (ClientException e) {
			logger.error(".... timeout exception......" + e.getMessage());
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					logger.error("..unable to close stream..");
				}
			}
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// On 400 the file is looked up at the same path, but the result is only logged and 400 is
		// still returned; write does its own lookup for 400.
		if (responseCode == 400) {
			boolean uploadSuccess = checkIfFileAlreadyExists(userFolder, path, encodedFileName, "",
					PCHelperConstant.getProxyUserName(), PCHelperConstant.getProxyPassword(),
					PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort(), driveId);
			logger.debug("...400 so check if chunk already exists..." + uploadSuccess);
		}

		return responseCode;
	}

	/**
	 * Same flow as upload, but static, with its own Graph client from OneDriveUtil and a path
	 * relative to the drive root with no device folder. GraphServiceException is not caught here
	 * and reaches the caller, which in uploadToOneDriveUsingGraph triggers one more attempt.
	 * IOException and ClientException give 500, and completion gives 201.
	 */
	public static int uploadGraph(String emailId, File file, String path, String encodedFileName, String driveId)

	{
		int responseCode = 500;
		InputStream inputStream = null;
		try {

			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();

			DriveRequestBuilder pbDrive = graphClient.drives(driveId);

			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();
			inputStream = new FileInputStream(file);
			int fileSize = inputStream.available();

			IProgressCallback callback = new IProgressCallback() {

				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", current, max));
				}
			};

			// Only conflict behavior "fail" is set on the item; the name appears only in the path
			// below.
			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));
			logger.debug(path + "...graph api file upload started fail if conflict happens... " + encodedFileName);
			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet();

			createUploadSessionParameterSet.item = driveItemUploadableProperties;

			UploadSession uploadSession = pbDrive.root().itemWithPath(path + "/" + encodedFileName)
					.createUploadSession(createUploadSessionParameterSet).buildRequest().post();

			LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(uploadSession,
					graphClient, inputStream, fileSize, DriveItem.class);

			// Same 3,276,800-byte chunk size as in upload.
			largeFileUploadTask.upload(3200 * 1024, null, callback);
			logger.debug("graph api file upload ended ... ");
			responseCode = 201;
		} catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		} catch (ClientException e) {
			logger.error(".... timeout exception......" + e.getMessage());
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					logger.error("..unable to close stream..");
				}
			}
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		return responseCode;
	}

	/**
	 * Uploads one file and handles the outcome: it checks the in-memory blacklist, sends the file,
	 * then dispatches on the status code to retries, folder creation, the existence check or
	 * blacklisting. The returned element holds uploadStatus and the final status code. The
	 * caller's fileStatusElement is only touched to flag a chunk that already existed.
	 */
	private FileStatusElement write(String sharePointURL, File file, String accountId, String userName,
			String cloudStoragePath, String encodedFileName, boolean uploadAdminAcc, String pbFolderName,
			String deviceUUID, String gateWayName, FileStatusElement fileStatusElement, String driveId,
			GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient) {

		FileStatusElement element = new FileStatusElement();
		String userNameToGetUrl = userName;
		int cloudId = 1;
		boolean uploadSuccess = false;
		// Without the admin flag the user name is dropped from the path; a non-empty deviceUUID
		// then replaces it with the hashed device folder.
		if (!uploadAdminAcc) {
			userNameToGetUrl = "";
		}
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		}

		// An empty drive id returns at once with uploadStatus false and no status code set, and
		// the user is not added to the blacklist.
		if (StringUtils.isEmpty(driveId)) {
			element.setUploadStatus(false);
			return element;
		}

		// Path-addressed content URL: a PUT to .../root:/{folder}/{path}/{name}:/content creates
		// or replaces the item in one request.
		String fileUrl = PCHelperConstant.getGraphBaseUrl() + "/drives/" + driveId + "/root:/" + userNameToGetUrl + "/"
				+ cloudStoragePath + "/" + encodedFileName + ":/content";

		logger.debug(file.length() + "...graph url>>>>>>>>>>>" + fileUrl);

		logger.debug("..check THROTTLE_DECOR..............." + driveId + "...use.." + userNameToGetUrl + "..path.."
				+ cloudStoragePath + "..enc.." + encodedFileName);

		CloseableHttpResponse result = null;
		String retryAfter = null;

		CloseableHttpClient httpclient = null;

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();

		boolean isProxyEnabled = false;

		int responseCode = 0;
		try {
			// A user in the shared set is refused before any request with the local code 555; the
			// finally block still runs, but the early return skips the blacklisting at the end.
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {

				Set<String> blackUsersList = (Set<String>) obj;
				// blacklisted names are stored in lower case
				if (blackUsersList.contains(userName) || blackUsersList.contains(StringUtils.lowerCase(userName))) {
					logger.debug("...user is blacklisted.... " + userName);
					element.setUploadStatus(false);
					element.setUploadStatuscode(555);
					return element;
				}
			}

			if (!StringUtils.isEmpty(driveId)) {

				// When the user name, proxy password and host are set and the port is positive,
				// the whole file goes in one PUT whatever its size. isProxyEnabled then makes
				// retryWrite take the same route.
				if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
						&& port > 0) {

					isProxyEnabled = true;
					// readFileToByteArray holds the whole file in memory for the PUT body.
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);

					Response response = call.execute();
					responseCode = response.code();
					// Retry-After is kept for the 429 branch below, which computes its sleep from
					// it.
					retryAfter = response.header("Retry-After");
					logger.debug("...less than 4 mb with proxy success...." + responseCode);
					response.close();

				} else {

					// This client is used only by the closes in the 429 branch and in finally.
					httpclient = HttpClients.createDefault();

					logger.debug(" filelengths ...." + file.length());

					// Files over 4,000,000 bytes go through an upload session and smaller ones
					// through one PUT: a 4,000,000-byte file takes the PUT, and a 4,000,001-byte
					// file takes the session.
					if (file.length() > 4000000)
					{
						try {
							responseCode = upload(accountId, file, userNameToGetUrl, cloudStoragePath, encodedFileName,
									driveId, graphClient);
						} catch (com.microsoft.graph.http.GraphServiceException e) {
							// upload catches GraphServiceException itself, so this second attempt
							// after 5 seconds runs only if one escapes it.
							logger.debug("... exception usinggraph...." + e.getResponseCode());
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e1) {
							}
							responseCode = upload(accountId, file, userNameToGetUrl, cloudStoragePath, encodedFileName,
									driveId, graphClient);
						}

						logger.debug("... large fileuploaded usinggraph...." + responseCode);

					} else {
						logger.debug("..uploading small file..... ");

						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);

						Response response = call.execute();
						responseCode = response.code();
						retryAfter = response.header("Retry-After");
						logger.debug("..uploading small file...completed.." + responseCode);
						response.close();

					}
				}

			} else {
				logger.error("..driveid is empty.... so return 403");
				responseCode = 403;
			}

			String pathTobeCreated = cloudStoragePath;
			if (!StringUtils.isEmpty(userNameToGetUrl)) {
				pathTobeCreated = userNameToGetUrl + "/" + cloudStoragePath;

			}

			// 200 means an existing item was replaced and 201 means a new one was created; every
			// other code is handled below.
			if (responseCode != 200 && responseCode != 201) {

				// A 401 waits 5 seconds, then retryWrite tries again; retryWrite itself waits 60
				// seconds for each further 401.
				if (responseCode == 401) {
					uploadSuccess = false;
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}

					uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl, cloudStoragePath,
							encodedFileName, pbFolderName, isProxyEnabled, gateWayName, fileStatusElement, userName,
							driveId, graphClient, okHttpClient);

				} else {

					// Looked up once for the 403 and 404 branches, which save a new record only
					// when none exists for this user and gateway.
					BlackListUser blackListUserObj = utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName,
							gateWayName);

					if (responseCode == 403) {
						try {
							logger.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%INSIDE403..................." + pathTobeCreated);

							// A 403 is first treated as a missing target folder: if the folders
							// can be created, the upload is retried.
							boolean success = createLibraryIfNotExistsUsingGraph(driveId, userNameToGetUrl,
									cloudStoragePath);

							uploadSuccess = false;
							if (success) {
								uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl,
										cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled, gateWayName,
										fileStatusElement, userName, driveId, graphClient, okHttpClient);
							} else {

								// Otherwise the backup target is marked 403. If the "403_" key is
								// not yet in MemoryStore, the key is set with 1,800,000 ms (30
								// minutes) and a record is saved when none exists.
								utilService.updateUserBackupTargetStatus(cloudId, userName, 403);

								String userBlockedForWrite = "403_" + userName;
								obj = MemoryStore.get(userBlockedForWrite);

								if (obj == null) {

									MemoryStore.add(userBlockedForWrite, userName, 1800 * 1000); // 30 min

									if (blackListUserObj == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("403");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									}
								}
							}
						} catch (Exception e) {

							logger.error("..responseCode 403..... " + e.getMessage());
							logger.error("..responseCode 403..... " + e);
						}

					} else if (responseCode == 404) {

						logger.debug("...before calling createLibraryIfNotExistsUsingGraph... " + pathTobeCreated);

						// If the first attempt to create the folders fails, a second one follows;
						// if that also fails, the user is marked 404 and blocked. If the second
						// attempt succeeds, the upload is retried.
						boolean success = createLibraryIfNotExistsUsingGraph(driveId, userNameToGetUrl,
								cloudStoragePath);
						if (!success) {

							success = createLibraryIfNotExistsUsingGraph(driveId, userNameToGetUrl, cloudStoragePath);
							if (success) {
								uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl,
										cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled, gateWayName,
										fileStatusElement, userName, driveId, graphClient, okHttpClient);
							} else {
								// if folder cant be created mark user as blacklist
								// and mark blacklist status in users table

								utilService.updateUserBackupTargetStatus(cloudId, userName, 404);
								logger.debug(" user not mapped .... " + userName);
								uploadSuccess = false;

								String userBlockedForWrite = "404_" + userName;
								obj = MemoryStore.get(userBlockedForWrite);

								if (obj == null) {

									// if user not present in black list place in black list temp

									MemoryStore.add(userBlockedForWrite, userName, 1800 * 1000); // 30 min

									if (blackListUserObj == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("404");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									} else {
										// check if this code is changed from previous then update in table
										if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
											utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName,
													"404");
										}

									}

								} else {
									// check if this code is changed from previous then update in table

									if (blackListUserObj != null) {

										if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
											utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName,
													"404");
										}

									}

								}
							}

						} else {
							// Reached when the folders were created on the first try; the upload
							// is then retried.
							logger.debug("...why failed ..." + responseCode);
							uploadSuccess = false;

							uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl,
									cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled, gateWayName,
									fileStatusElement, userName, driveId, graphClient, okHttpClient);
						}

					} else if (responseCode == 400) {
						// A 400 is checked against an item already at the path. A 200 on fetching
						// it counts as success and flags the caller's element with
						// chunkAlreadyExist.
						String chunkPath = userNameToGetUrl + "/" + cloudStoragePath;
						uploadSuccess = checkIfFileAlreadyExists(userNameToGetUrl, cloudStoragePath, encodedFileName,
								pbFolderName, proxyUserName, password, host, port, driveId);
						fileStatusElement.setChunkAlreadyExist(uploadSuccess);

					} else if (responseCode != 200 || responseCode != 201) {

						// Every remaining status code reaches this branch; only 429 gets a wait
						// before the retry.
						logger.debug("... why failed ..." + responseCode);

						if (responseCode == 429) {
							try {
								try

								{
									// The counter is stored as count+1: with 2 stored, count
									// becomes 3 and 3 is stored, because the post-increment
									// applies after its value is passed. Each store uses 1,800,000
									// ms.
									Object countOf429 = MemoryStore.get(COUNT_429);
									logger.debug("....429 get count " + countOf429);
									if (countOf429 != null) {
										int count = (int) countOf429;
										count = count + 1;
										logger.debug("....429 adding count " + count);
										MemoryStore.add(COUNT_429, count++, 1800 * 1000);
									} else {
										logger.debug("....429 user ading count 1");
										MemoryStore.add(COUNT_429, 1, 1800 * 1000); // 30 min
									}

								} catch (Exception e) {
									logger.trace("" + e);
									logger.error("Exception While adding in 429 count :" + e.getMessage());
								}
								// Need to get the Retry Timer from response.

								String value = retryAfter;
								logger.debug("*****************429head**************************" + value);
								// The wait is Retry-After seconds times the configured multiplier:
								// Retry-After 10 with a multiplier of 2 gives 2 × 10 × 1000 =
								// 20,000 ms. A missing header makes parseLong(null) throw
								// NumberFormatException, which the catch below logs, and the retry
								// then starts without waiting.
								long waitTime = Long.parseLong(value);
								long addn429wait = PCHelperConstant.getAddn429WaitMultiplier();
								long millis = addn429wait * waitTime * 1000;
								// The HTTP resources are released before the long sleep; finally
								// closes them again, and both closers accept null.
								closeResponse(result);
								closeHttpClient(httpclient);
								logger.debug("...Sleeping for " + waitTime + "..milli..." + millis + "....for userName..."
										+ userName);
								logger.debug("...PB429User..." + userName + "...resp code..." + responseCode + "..odbwait.."
										+ waitTime + "..pbwait.." + addn429wait + "..millis to wait.." + millis);
								sleepForGivenTime(millis);
								logger.debug("...sleep completed........for userName..." + userName);
							} catch (Exception e) {
								e.printStackTrace();
								logger.trace("" + e);
								logger.error("Exception While Writting :" + e.getMessage());
							}
						}

						uploadSuccess = false;

						// After any other code, and after the 429 wait, the upload goes to
						// retryWrite, and its result becomes the outcome.
						uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl, cloudStoragePath,
								encodedFileName, pbFolderName, isProxyEnabled, gateWayName, fileStatusElement, userName,
								driveId, graphClient, okHttpClient);

					}
				}
			} else {
				logger.debug("..graph success writing..." + responseCode);
				// A successful upload clears the shared 429 counter and, below, deletes the user's
				// persisted blacklist record.
				remove429Count();
				uploadSuccess = true;

				// A 200 means the PUT replaced an item already at the path, or that upload() met a
				// 409 conflict, so the caller's element is flagged as chunkAlreadyExist.
				if (responseCode == 200) {
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				}

				utilService.deleteBlackListUserByUserName(cloudId, userName);

			}
		} catch (com.microsoft.graph.http.GraphServiceException ee) {
			// A GraphServiceException ends the attempt with no retry; any other exception, such as
			// an I/O failure reading the file or sending the PUT, goes to retryWrite.
			uploadSuccess = false;
			logger.error("......graph exception ..." + ee.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :" + e.getMessage());

			uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl, cloudStoragePath,
					encodedFileName, pbFolderName, isProxyEnabled, gateWayName, fileStatusElement, userName, driveId,
					graphClient, okHttpClient);

		} finally {

			closeResponse(result);
			closeHttpClient(httpclient);
		}

		if (!uploadSuccess) {
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		}

		// Any failure except 429, 503 and 409 adds the lower-cased user name to the shared set.
		// The set is stored again with 1,800,000 ms, so the check at the top refuses this user
		// with 555 while the set is held.
		if (!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode != 409) {

			Set<String> blackUsersList = new HashSet<String>();

			Object obj = MemoryStore.get(BLACK_LIST_USERS);

			if (obj != null) {
				blackUsersList = (Set<String>) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);

			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000); // 30 min
		}

		element.setUploadStatus(uploadSuccess);
		element.setUploadStatuscode(responseCode);

		return element;

	}

	/**
	 * Closes the client if one was created; an IOException on close is only logged.
	 */
	private void closeHttpClient(CloseableHttpClient httpclient) {
		if (httpclient != null) {
			try {
				httpclient.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
	}

	/**
	 * Null-safe close of a response; a failing close is only logged.
	 */
	private void closeResponse(CloseableHttpResponse result) {
		if (result != null) {
			try {
				result.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
	}

	/**
	 * Deletes the 429 counter when present; write and uploadToOneDriveUsingGraph call it after
	 * every successful upload. Exceptions from MemoryStore are logged and not thrown.
	 */
	private void remove429Count() {
		try

		{
			logger.debug("....429 inside remove429Count");
			Object countOf429 = MemoryStore.get(COUNT_429);
			if (countOf429 != null) {
				logger.debug("....429 get count for 200 case " + countOf429);
				MemoryStore.delete(COUNT_429);
			} else {
				logger.debug("....429 count is empty");
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While adding in 429 count :" + e.getMessage());
		}
	}

	/**
	 * Checks whether the file already exists by fetching it from the URL that PCHelperConstant
	 * builds for the drive, folder, path and name. Only a 200 gives true; any other status or any
	 * exception gives false.
	 */
	private boolean checkIfFileAlreadyExists(String userNameFol, String cloudStoragePath, String encodedFileName,
			String pbFolderName, String proxyUserName, String password, String host, int port, String driveId) {

		boolean uploadSuccess = false;
		String downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameFol, cloudStoragePath,
				encodedFileName);

		logger.debug(userNameFol + "..." + cloudStoragePath
				+ " .........graph api new download url from helper................." + downloadurl);

		try {

			// The response is closed right after its code is read, so the body is never consumed.
			Response result = executeDownload(proxyUserName, password, host, port, downloadurl);

			int responseCode = result.code();

			result.close();
			logger.debug(" Response status code: " + responseCode);
			if (responseCode == 200) {
				uploadSuccess = true;
				logger.debug(" ... already exists ..." + responseCode);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
		}

		return uploadSuccess;
	}

	/**
	 * Both branches send the same GET through getOkHttpClient, which applies the proxy and the app
	 * credential from configuration on its own; the arguments only choose the log message. The
	 * caller must close the returned Response.
	 */
	private Response executeDownload(String proxyUserName, String password, String host, int port, String downloadurl)
			throws IOException, ClientProtocolException {
		Response result;
		if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
				&& port > 0) {

			logger.debug(" using proxy ....");

			OkHttpClient okHttpClient = getOkHttpClient();
			Request request = new Request.Builder().url(downloadurl).addHeader("Accept", "application/json;odata=verbose")
					.addHeader("Content-Type", "*/*").build();
			result = okHttpClient.newCall(request).execute();

		} else {
			logger.debug(" without proxy ....");

			OkHttpClient okHttpClient = getOkHttpClient();
			Request request = new Request.Builder().url(downloadurl).addHeader("Accept", "application/json;odata=verbose")
					.addHeader("Content-Type", "*/*").build();
			result = okHttpClient.newCall(request).execute();
		}
		logger.debug("...Inside execute..." + result.code());
		return result;
	}

	/**
	 * Retries an upload for up to three attempts, using the same route write used: an upload
	 * session for files over 4,000,000 bytes without a proxy, one PUT otherwise. Only 401,
	 * UnknownHostException, SocketException and other exceptions lead to another attempt. 429, 503
	 * and unlisted codes set retryCount to 3, and 403, 404 and 400 stop at once. Returns true on
	 * 200 or 201, or when a 400 turns out to be an existing file.
	 */
	private boolean retryWrite(String sharePointURL, File file, String accountId, String encodedFolderPath,
			String cloudStoragePath, String encodedFileName, String pbFolderName, boolean proxyEnabled,
			String gateWayName, FileStatusElement fileStatusElement, String userName, String driveId,
			GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient) {
		// sleepTime starts at 60,000 ms and doubles each time an unexpected exception sleeps:
		// 60,000 ms, then 120,000 ms.
		int retryCount = 0, sleepMultiplier = 1;
		int cloudId = 1;
		long sleepTime = (60000L * sleepMultiplier);
		Response response = null;
		boolean uploadSuccess = false;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean retry;

		do {
			retry = false;
			// Set true at the top of each attempt; every status branch below sets it false unless
			// the code is 200 or 201 or the 400 lookup succeeds.
			uploadSuccess = true;
			try {

				// write passes its device folder, userNameToGetUrl, as encodedFolderPath, so the
				// URL matches the one write used.
				String fileUrl = PCHelperConstant.getGraphBaseUrl() + "/drives/" + driveId + "/root:/" + encodedFolderPath
						+ "/" + cloudStoragePath + "/" + encodedFileName + ":/content";

				logger.debug("..RETRY THROTTLE_DECOR...............");

				int responseCode = 0;

				if (!proxyEnabled) {
					if (file.length() > 4000000) {
						responseCode = upload(accountId, file, encodedFolderPath, cloudStoragePath, encodedFileName,
								driveId, graphClient);
					} else {
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);

						response = call.execute();
						responseCode = response.code();
						response.close();

					}

				} else {
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);

					response = call.execute();
					responseCode = response.code();
					logger.debug("...less than 4 mb with proxy success...." + responseCode);
					response.close();
				}

				logger.debug("Response status code: " + responseCode);

				// A 401 waits 60 seconds and counts one attempt; after three counted attempts the
				// loop ends with false.
				if (responseCode == 401) {
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}

					uploadSuccess = false;
					retry = true;
					retryCount++;
				} else if (responseCode == 429) {
					// retryCount 3 ends the loop after this attempt, so a 429 gets one wait and no
					// further upload here.
					uploadSuccess = false;
					retry = true;
					retryCount = 3;
					try {
						// response is set only on the single-PUT routes. When the status came from
						// upload(), response is null or left from an earlier attempt; a null
						// response throws into the catch below and skips the wait.
						Headers headers = response.headers();

						// Need to get the Retry Timer from response.
						String value = headers.get("Retry-After");
						logger.debug("*****************429head**************************" + value);
						long waitTime = Long.parseLong(value);

						// The "429_" key uses Retry-After seconds × 1000 as its time, so
						// Retry-After 30 gives 30,000 ms. The saved record stores gateWayName as
						// its local host, together with the wait.
						String userBlockedForWrite = "429_" + userName;

						Object obj = MemoryStore.get(userBlockedForWrite);
						if (obj == null) {

							MemoryStore.add(userBlockedForWrite, userName, (waitTime * 1000));
							// add 429 user in black list for some time.
							if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName) == null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("429");
								blackListUser.setUserName(userName);
								blackListUser.setLocalHost(gateWayName);
								blackListUser.setWaitTime(waitTime);
								utilService.saveBlackListUser(cloudId, blackListUser);
							}

						}
						long millis = waitTime * 1000;
						logger.debug("...Sleeping for " + waitTime + "..milli..." + millis + "....for userName..."
								+ userName);

						sleepForGivenTime(millis);

					} catch (Exception e) {
						logger.debug("Exception while retry....." + e.getMessage());
						logger.debug("Exception while retry....." + e);
					}

				} else if (responseCode == 403) {
					// user name is 403 so stop uploading for that user and
					// wait until that user is unblocked
					String userBlockedForWrite = "403_" + userName;

					// 403 and 404 mark the backup target status and save a record once per held
					// key; they do not set retry, so the loop ends.
					utilService.updateUserBackupTargetStatus(cloudId, userName, 403);

					Object obj = MemoryStore.get(userBlockedForWrite);

					if (obj == null) {

						// if user not present in black list place in black list temp
						MemoryStore.add(userBlockedForWrite, userName, 1800 * 1000); // 30 min

						if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("403");
							blackListUser.setUserName(userName);
							blackListUser.setLocalHost(gateWayName);
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}

					uploadSuccess = false;
				} else if (responseCode == 404) {
					// user is not onedrive provisioned or not a valid account
					// so block the user for 30 minutes
					String userBlockedForWrite = "404_" + userName;
					utilService.updateUserBackupTargetStatus(cloudId, userName, 404);
					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {

						// if user not present in black list place in black list temp

						MemoryStore.add(userBlockedForWrite, userName, 1800 * 1000); // 30 min

						if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("404");
							blackListUser.setUserName(userName);
							blackListUser.setLocalHost(PCHelperConstant.getComponentName());
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}

					uploadSuccess = false;

				} else if (responseCode == 400) {
					// As in write, an item already at the path turns a 400 into success and flags
					// chunkAlreadyExist.
					String chunkPath = encodedFolderPath + "/" + cloudStoragePath;

					uploadSuccess = checkIfFileAlreadyExists(encodedFolderPath,

							cloudStoragePath, encodedFileName, pbFolderName, proxyUserName, password, host, port, driveId);
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);

				} else if (responseCode != 200 || responseCode != 201) {

					// Every code not handled above reaches this branch, 200 and 201 included; it
					// sets retryCount to 3, so the loop stops after this attempt.
					if (responseCode == 503) {

						// A 503 with Retry-After stores the "503_" key for that many seconds and
						// saves a record if none exists; no wait happens here before the loop
						// ends.
						if ((response != null) && (response.headers().get("Retry-After") != null)) {

							Headers headers = response.headers();

							// Need to get the Retry Timer from response.
							String value = headers.get("Retry-After");

							try {
								logger.debug("*****************503 head**************************" + value);
								long waitTime = Long.parseLong(value);
								String userBlockedForWrite = "503_" + userName;
								Object obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {

									MemoryStore.add(userBlockedForWrite, userName, (waitTime * 1000));
									// add 503 user in black list for some time.

									if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName,
											gateWayName) == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("503");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									}
								}

							} catch (Exception e) {
								logger.debug("Exception while retry....." + e.getMessage());
								logger.debug("Exception while retry....." + e);
							}

							logger.debug("......retry for 503...... " + value);

						} else {
							logger.debug("result is null and status code is 503....");
						}
					}

					uploadSuccess = false;

					retry = true;
					retryCount = 3;

				}

				// For 200 or 201 this restores uploadSuccess after the branch above set it false,
				// and removes the user's persisted blacklist record.
				if ((responseCode == 200 || responseCode == 201)) {
					uploadSuccess = true;

					utilService.deleteBlackListUserByUserName(cloudId, userName);

				}
			} catch (UnknownHostException e) {
				// Network failures count an attempt and retry at once, without sleeping.
				logger.error("unknown host exception .... " + e.getMessage());
				logger.error("unknown host exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount++;
			} catch (SocketException e) {
				logger.error("....SocketException exception .... " + e.getMessage());
				logger.error("....SocketException exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount++;
			} catch (Exception e) {
				// Any other exception, such as a file read failure, sleeps for sleepTime first,
				// and the returned value doubles the next wait.
				uploadSuccess = false;
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retrying Writting :" + e.getMessage());
			}

		} while (retry && retryCount < 3);
		return uploadSuccess;
	}

	/**
	 * Sleeps for the given time and returns it doubled, so repeated calls back off: 5,000 ms, then
	 * 10,000 ms, then 20,000 ms. An interrupted sleep returns the input unchanged.
	 */
	private long sleepForGivenTime(long sleepTime) {
		long sleepTimeTemp = sleepTime;
		try {
			logger.debug("SleepTime is" + sleepTimeTemp);
			Thread.sleep(sleepTimeTemp);
			int sleepMultiplier = 2;
			sleepTimeTemp = sleepTimeTemp * sleepMultiplier;
		} catch (InterruptedException e1) {
			logger.error("Thread interupted error");
		}
		return sleepTimeTemp;
	}

	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		return office365Dao.getAccessToken(pciAuthorizationTokenElement);
	}

	@Override
	public long getThreadSize(String cloudName) {
		return fileDao.getThreadSize(cloudName);
	}

	/**
	 * Posts backupId and dedupedBkId as multipart form fields to the configured service URL under
	 * the cloud and user path. backupId is returned whether or not the request succeeds.
	 */
	protected String deleteEntryForBackup(String backupId, String cloudName, String userName, String dedupedBkId) {

		logger.debug("Delete entry for backup ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		HttpResponse response = null;
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH + cloudName
				+ "/externalbackup/" + userName + "/delete/";
		HttpPost httpPost = new HttpPost(url);

		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("backupId", new StringBody(backupId));
			entity.addPart("dedupedBkId", new StringBody(dedupedBkId));
			httpPost.setEntity(entity);
			response = httpclient.execute(httpPost);
			Header[] headerarr = response.getAllHeaders();
			for (Header header : headerarr) {
				if ("isFileDeleted".equals(header.getName())) {
					// Only a header named isFileDeleted is logged; the response body is not read.
					logger.debug("Deleted backup Id for file ..... " + header.getName());
				}
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Deleting Entry For Backup :" + e.getMessage());
			return backupId;
		} finally {
			// releaseConnection frees the request's connection whether the call succeeded or
			// threw.
			httpPost.releaseConnection();

			httpclient = null;
		}

		return backupId;
	}

	/**
	 * MD5 of the name, Base64-encoded: the 16 digest bytes give 24 characters whose last two are
	 * always "==" padding, so cutting two leaves 22 characters. A null name returns null.
	 */
	private String convertStringTOBase64(String name) {

		String base64EncodeString = null;
		if (name != null) {

			// DigestUtils.md5(String) hashes the UTF-8 bytes of the name.
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			// removed the special string that gets appended at last
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is " + base64EncodeString);
		}
		return base64EncodeString;
	}

	/**
	 * Counts the items in a folder through the library URL built by PCHelperConstant plus
	 * "/itemcount". Returns 0 for any non-200 status or any failure.
	 */
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement, String cloudStoragePath,
			String deviceUUID) {
		String userNameToGetUrl = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		}
		PciAuthorizationTokenElement pciTokenElement = ppciTokenElement;

		String pbFolderName = office365Dao.getOdbFolderName(1);
		String zallaViaFolderPath = PCHelperConstant.getZallaviaLibraryUrl(pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), userNameToGetUrl, cloudStoragePath, pbFolderName);

		logger.debug(" latest PATH from onedrive ............ " + zallaViaFolderPath);
		int count = 0;
		String fileUrl = zallaViaFolderPath + "/itemcount";
		HttpGet httpGet = new HttpGet(fileUrl);
		// The caller's access token authorizes the request.
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());

		HttpResponse result = null;

		HttpClient httpclient = null;
		try {

			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();
			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();

			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {

				logger.debug(" #$##$@$ using proxy .getCountOfFilesInFolder.." + fileUrl);

				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));

				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

				HttpHost proxy = new HttpHost(host, port);
				// Only the proxied route sets timeouts: 5 × 1000 = 5,000 ms each for connecting,
				// getting a pooled connection and reading.
				int timeout = 5;
				RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
						.setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).setProxy(proxy)
						.build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			} else {
				logger.debug(" #$##$@$ without proxy .getCountOfFilesInFolder.." + fileUrl);
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}

			int statusCode = result.getStatusLine().getStatusCode();
			// On 401, token set 1 is reloaded and the user name is kept. The call repeats only if
			// the new access token differs from the expired one, so an unchanged token does not
			// loop; otherwise the 401 falls through and 0 is returned.
			if (statusCode == 401) {
				logger.debug(" token expired ........... retry count .....");
				if (pciTokenElement != null) {
					String userNameTemp = pciTokenElement.getUserName();
					String expiredToken = pciTokenElement.getAccessToken();
					MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(1);
					// With a null user, the account id and SharePoint URL come from the stored
					// tokens.
					pciTokenElement = getMSGTokenElement(msgTokens, null);
					pciTokenElement.setUserName(userNameTemp);
					// retried only with a renewed token
					if (!StringUtils.equals(expiredToken, pciTokenElement.getAccessToken())) {
						return getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID);
					}
				}

			}

			if (statusCode != 200) {
				logger.error(" path doesnot exists ......... " + statusCode);
				return count;
			}
			logger.debug(" status code ................ " + statusCode);
			// The body is read as {"d":{"ItemCount":...}}: optString("d") returns the inner object
			// as JSON text, which is parsed again, so {"d":{"ItemCount":12}} gives 12. A missing
			// "d" yields "", whose parsing throws and returns 0 through the catch.
			String json = EntityUtils.toString(result.getEntity());

			JSONObject jsonObject = new JSONObject(json);
			String itemCount = jsonObject.optString("d");

			if (itemCount != null) {
				jsonObject = new JSONObject(new String(itemCount));
				itemCount = jsonObject.optString("ItemCount");

				count = Integer.parseInt(itemCount);

			}

			logger.debug(" item count ................ " + itemCount);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Count of Files In Folder :" + e.getMessage());
			return count;
		} finally {
			httpGet.releaseConnection();

			httpclient = null;
		}

		return count;

	}

	/**
	 * Copies the stored app tokens into a new element; null tokens give an empty element. With a
	 * user, the account id becomes the user's ODB login id, or the e-mail id when that is empty,
	 * and the user name is set.
	 */
	private PciAuthorizationTokenElement getMSGTokenElement(MSGTokens msgTokens, com.zallavia.pcbd.domain.User user) {

		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();

		if (msgTokens == null) {
			return tokenElement;
		}

		tokenElement.setAccessToken(msgTokens.getAccessToken());
		tokenElement.setClientId(msgTokens.getClientId());
		tokenElement.setClientSecret(msgTokens.getClientSecret());
		tokenElement.setRedirectUri(msgTokens.getRedirectUri());
		tokenElement.setRefreshToken(msgTokens.getRefreshToken());

		tokenElement.setAccountId(msgTokens.getAccountId());

		tokenElement.setSharePointUrl(msgTokens.getSharePointUrl());
		tokenElement.setCloudName(msgTokens.getCloudName());

		if (user != null) {
			// pci token element should be user email id
			if (StringUtils.isEmpty(user.getOdbLoginId())) {
				tokenElement.setAccountId(user.getEmailId());
			} else {
				tokenElement.setAccountId(user.getOdbLoginId());
			}
			tokenElement.setUserName(user.getUserName());
		}

		return tokenElement;

	}

	/**
	 * The file is found by a drive-wide search on its name, not by its path, and the first hit is
	 * deleted; deleteStatus is true only on HTTP 204. When nothing is found, the element is
	 * returned with no status set.
	 */
	@Override
	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement, String fileName,
			String cloudStoragePath, String deviceUUID, String driveId) {

		String fileNameTemp = fileName;
		FileStatusElement fileStatusElement = new FileStatusElement();
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}

		logger.debug("..........before calling getFileId........" + fileNameTemp);

		GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();

		String fileId = getFileId(graphClient, driveId, fileNameTemp);

		if (StringUtils.isEmpty(fileId)) {
			logger.debug("File not found on any path so return false ");
			return fileStatusElement;
		}

		int responseCode = deleteFile(driveId, fileId);

		logger.debug("...response code after delete...." + responseCode);

		if (responseCode == 204) {
			logger.debug("....chunk deleted....." + fileNameTemp);
			fileStatusElement.setDeleteStatus(true);
		}

		return fileStatusElement;

	}

	/**
	 * Sends a DELETE by item id through getOkHttpClient, whose auth provider adds the app token.
	 * Returns the HTTP status, 204 on success, or 0 if the call throws.
	 */
	private static int deleteFile(String driveId, String fileId) {

		String fileUrl = PCHelperConstant.getGraphBaseUrl() + "/drives/" + driveId + "/items/" + fileId;

		logger.debug("...delete url...." + fileUrl);

		int responseCode = 0;
		try {

			OkHttpClient okHttpClient = getOkHttpClient();
			Request request = new Request.Builder().url(fileUrl).delete().build();
			Call call = okHttpClient.newCall(request);

			Response response = call.execute();
			responseCode = response.code();
			logger.debug("...deleted usinggraph...." + responseCode);
			response.close();

		} catch (com.microsoft.graph.http.GraphServiceException e) {
			logger.error("GraphServiceException....", e);
		} catch (Exception e) {
			logger.error("graph exception to delete:", e.getMessage());
		}

		return responseCode;
	}

	/**
	 * Returns the id of the first item on the first page of search results for fileName, or ""
	 * when nothing matches or the search throws.
	 */
	private static String getFileId(GraphServiceClient<Request> graphClient, String driveId, String fileName) {
		String fileId = "";
		try {

			DriveSearchParameterSet searchset = new DriveSearchParameterSet();
			searchset.q = fileName;
			DriveSearchCollectionPage search = graphClient.drives(driveId).search(searchset)
					.buildRequest().get();

			Iterator<DriveItem> iterator = search.getCurrentPage().iterator();
			if (iterator.hasNext()) {
				DriveItem driveItem = iterator.next();
				logger.debug(driveItem.id + ".. found search file." + driveItem.name);

				fileId = driveItem.id;

			}
		} catch (com.microsoft.graph.http.GraphServiceException e) {
			logger.error("GraphServiceException", e);
		} catch (Exception e) {
			logger.error("graph exception to get id:", e);
		}

		return fileId;

	}

	/**
	 * Resolves the Graph item id of chunkFilePath/fileName under the device folder by GETting that
	 * path, for up to 8 attempts. On 404 the numeric folder is varied in a fixed order: +1, +retry
	 * value (when configured above 0), -1, +1, unchanged, +retry value, -1. With "10" and a retry
	 * value of 5, the attempts probe 10, 11, 15, 9, 11, 11, 15 and 9. Returns the id from the
	 * first 200, or null.
	 */
	public String getItemIdForPathToDelete(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			String chunkFilePath, String deviceUUID, String driveId) {
		logger.debug(" file delete from ODB");

		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}

		String downloadurl = "";

		String graphBaseUrl = PCHelperConstant.getGraphBaseUrl() + "/drives/" + driveId + "/root:/";

		String pathVal = userNameInPath + "/" + chunkFilePath + "/" + fileName;

		logger.debug("..... graph path ...." + pathVal);

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();

		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;

		int retryCount = 0, sleepMultiplier = 1;
		// Starts at 5,000 ms and doubles on each non-404 failure; a 404 sets it to 0, so path
		// probing runs without waits.
		long sleepTime = (5000L * sleepMultiplier);
		boolean retry;
		String modifiedPath = chunkFilePath;

		do {
			retry = false;
			HttpResponse result = null;

			HttpClient httpclient = null;

			HttpGet httpGet = null;
			try {

				downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;

				logger.debug(downloadurl + "......download path........." + retryCount);
				httpGet = new HttpGet(downloadurl);
				// Authorized with the caller's token, which is replaced by a freshly loaded one
				// after a 401.
				httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());

				// When a decoration value is configured, it is sent as the User-Agent header.
				if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
				}

				if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
						&& port > 0) {
					logger.debug(" using proxy ...");
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));

					httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

					HttpHost proxy = new HttpHost(host, port);
					RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
					httpGet.setConfig(config);

					result = httpclient.execute(httpGet);
				} else {
					logger.debug(" without proxy ...");
					httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpGet);
				}
				int responseCode = result.getStatusLine().getStatusCode();

				logger.debug(">>>>>>>>>>>>>>>>>Retry Response status code: " + responseCode);

				// The item JSON's "id" is returned; optString gives "" when it is missing.
				if (responseCode == 200) {
					logger.debug("File found so return id is " + downloadurl);

					String json = EntityUtils.toString(result.getEntity());

					JSONObject jsonObject = new JSONObject(json);
					String id = jsonObject.optString("id");

					logger.debug("...objectid .... " + id);

					return id;
				}

				// A 401 waits 60 seconds, reloads the token element for the user and counts as one
				// of the 8 attempts.
				if (responseCode == 401) {
					retry = true;
					retryCount++;
					logger.error(" ... token expired so try after 1 min ... ");

					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}

					authorizationTokenElementTemp = office365Dao
							.getMSGTokenElement(1, authorizationTokenElementTemp.getUserName());
				} else if (responseCode != 200) {
					retry = true;
					retryCount++;

					if (responseCode != 404) {
						sleepTime = sleepForGivenTime(sleepTime);
					} else {
						sleepTime = 0L;
					}

					logger.debug("..retry attempt for response code ...." + responseCode + "...." + retryCount + "....."
							+ authorizationTokenElementTemp.getEmailId());
					logger.debug("..retry url ...." + downloadurl);

					if (responseCode == 404) {

						httpclient = null;

						if (!increOldStylePath) {

							String cloudPath = chunkFilePath;

							if (StringUtils.isNotEmpty(cloudPath)) {
								// chunkFilePath must be an integer here. Otherwise parseInt
								// throws, the catch below counts an attempt and sleeps, and the
								// next attempt uses the unchanged path.
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);

							}

							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;

							modifiedPath = cloudPath;

							logger.debug("...increOldStylePath..." + modifiedPath);
							increOldStylePath = true;

						} else if (!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							String cloudPath = chunkFilePath;

							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}

							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							newPathCheck = true;

							modifiedPath = cloudPath;
							logger.debug("...newPathCheck ..." + modifiedPath);
						} else if (!decrementPath) {

							String cloudPath = chunkFilePath;

							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);

							}

							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;

							decrementPath = true;

							modifiedPath = cloudPath;
							logger.debug("...decre new path..." + modifiedPath);

						} else if (!incrementPath) {

							String cloudPath = chunkFilePath;

							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);

							}

							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;

							modifiedPath = cloudPath;
							logger.debug("...incre new path..." + modifiedPath);
							incrementPath = true;

						} else if (!oldStylePath) {

							// This step keeps the path from the previous step, so that path is
							// probed twice.
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;

							oldStylePath = true;

							logger.debug("...oldStylePath restore ...");
						} else if (!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0) {

							String cloudPath = chunkFilePath;

							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}

							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;

							customOldStylePath = true;

							modifiedPath = cloudPath;

							logger.debug("...customOldStylePath retryodbValue ..." + modifiedPath);

						} else if (!decreOldStylePath) {

							String cloudPath = chunkFilePath;

							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);

							}

							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;

							decreOldStylePath = true;

							modifiedPath = cloudPath;

							logger.debug("...decreOldStylePath..." + modifiedPath);
						}
					}
				}
			} catch (Exception e) {
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
			} finally {
				// httpGet is released after every attempt, including the early return on 200.
				httpGet.releaseConnection();
				httpclient = null;
			}

		} while (retry && retryCount < 8); // Retry 8 times

		return null;
	}

	/**
	 * Walks a folder tree through verbose JSON responses, starting at folderUrl and recursing into
	 * each subfolder. foldersMap collects each folder's item count keyed by its Files URI, which
	 * also keeps a folder from being visited twice. response collects one line per folder holding
	 * more items than the limit and is returned as a string.
	 */
	@Override
	public String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response) {

		logger.debug(".folderUrl.." + folderUrl);

		PciAuthorizationTokenElement pciTokenElement = authorizationTokenElement;

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();

		HttpClient httpclient = null;
		HttpResponse result = null;

		HttpGet httpGet = new HttpGet(folderUrl);

		try {
			// The first request uses authorizationTokenElement; recursive calls use
			// pciTokenElement, which a 401 may have replaced.
			httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
			httpGet.addHeader("Accept", "application/json;odata=verbose");
			httpGet.addHeader("Content-Type", "*/*");

			if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
				logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
			}

			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {
				logger.debug(" using proxy ...");
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));

				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				httpGet.setConfig(config);

				result = httpclient.execute(httpGet);
			} else {
				logger.debug(" without proxy ...");
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}

			int statusCode = result.getStatusLine().getStatusCode();
			logger.debug("..........." + statusCode);
			// On 401 the method waits 60 seconds, reloads the token and restarts the walk at the
			// same URL only when the token changed. That call's findings land in the shared map
			// and builder, and this call then skips the 200 block.
			if (statusCode == 401) {

				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}

				String expiredToken = pciTokenElement.getAccessToken();
				pciTokenElement = office365Dao.getMSGTokenElement(1, pciTokenElement.getUserName());
				httpclient = null;
				// retried only with a renewed token
				if (!StringUtils.equals(expiredToken, pciTokenElement.getAccessToken())) {
					checkOdbFolders(pciTokenElement, folderUrl, foldersMap, response);
				}
			}

			if (statusCode == 200) {
				logger.debug("  path doesnot exists ......... " + statusCode);
				String json = EntityUtils.toString(result.getEntity());
				logger.debug(json);

				JSONObject jsonObject = new JSONObject(json);
				// The body is read as {"d":{"Folders":{"results":[...]}}}; each result gives its
				// Files "__deferred" URI and its ItemCount.
				String itemCount = jsonObject.optString("d");

				if (itemCount != null) {
					jsonObject = new JSONObject(new String(itemCount));
					String folders = jsonObject.optString("Folders");
					if (StringUtils.isNotEmpty(folders)) {

						String reslut = new JSONObject(new String(folders)).get("results").toString();
						JSONArray jsonArray = new JSONArray(new String(reslut));

						for (Object jsonObj : jsonArray) {

							JSONObject folderJson = (JSONObject) jsonObj;

							JSONObject files = folderJson.getJSONObject("Files");

							JSONObject __deferred = files.getJSONObject("__deferred");
							// The Files URI identifies the folder; a URI already in the map is
							// skipped, which ends repeats and cycles.
							String folderName = __deferred.getString("uri").toString();

							if (!foldersMap.containsKey(folderName)) {
								foldersMap.put(folderName, folderJson.getLong("ItemCount"));

								logger.debug(".....Path "
										+ folderName.substring(folderName.lastIndexOf("("), folderName.lastIndexOf(")"))
										+ " count " + folderJson.getLong("ItemCount") + "\n");

								// A configured count of 0 means the default limit of 4,500: a
								// folder with 4,501 items is reported, and one with 4,500 is not.
								int countOfFiles = PCHelperConstant.getCountOfODBFiles();

								if (countOfFiles == 0) {
									countOfFiles = 4500;
								}

								logger.debug("checking odb folders " + countOfFiles);

								if (folderJson.getLong("ItemCount") > countOfFiles) {

									// The path runs from the last "(" up to, but not including,
									// the last ")": ".../Folder(x)/Files" gives "(x".
									String path = folderName.substring(folderName.lastIndexOf("("),
											folderName.lastIndexOf(")"));

									// Each line names the original element's account id, even when
									// a refreshed token is in use.
									response.append(authorizationTokenElement.getAccountId() + " Path " + path
											+ " count " + folderJson.getLong("ItemCount") + "\n");
								}

								logger.debug(folderName);
								httpclient = null;
								// The subfolder URL is its Files URI with every "Files" replaced
								// by the select-and-expand query, so the recursive call again
								// receives Folders with their ItemCount.
								checkOdbFolders(pciTokenElement,
										folderName.replace("Files", "?$select=StorageMetrics&$expand=Folders"),
										foldersMap, response);

							}

						}
					}

				}

			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
		} finally {
			httpGet.releaseConnection();
			httpclient = null;
		}
		return response.toString();
	}

	/**
	 * Treats a non-empty driveId as an existing library, then creates the device folder and the
	 * path folder in it; returns false for an empty drive id.
	 */
	public boolean createLibraryIfNotExistsUsingGraph(String driveId, String userNameFold, String folderPath) {

		logger.debug(" URL for  createLibraryIfNotExistsUsingGraph ........... ");

		boolean isLibraryExists = isLibraryExistsUsingGraph(driveId);

		logger.debug(isLibraryExists + "  .....isLibraryExistsUsingGraph URL ........... ");

		if (!isLibraryExists) { // library can't be created from the application
			return false;
		}

		// now create folder inside it.

		return createFolderInsideLibraryUsingGraph(driveId, userNameFold, folderPath);

	}

	/**
	 * Fetches root:/userNameFold, creating it under the root when that fetch fails with a
	 * GraphServiceException, then creates folderPath as a child of it. Returns true only when the
	 * final create succeeds. A GraphServiceException gives false, and other exceptions reach the
	 * caller.
	 */
	private boolean createFolderInsideLibraryUsingGraph(String driveId, String userNameFold, String folderPath) {
		boolean success = false;

		try {

			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();

			// check if userNameFold exists if not create

			DriveItem driveItemParent = null;

			try {
				driveItemParent = graphClient.customRequest("/drives/" + driveId + "/root:/" + userNameFold, DriveItem.class).buildRequest()
						.get();
			} catch (com.microsoft.graph.http.GraphServiceException e) {
			}

			if (driveItemParent == null) {

				DriveItem driveItem = new DriveItem();
				driveItem.name = userNameFold;
				Folder folder = new Folder();

				driveItem.folder = folder;
				graphClient.drives(driveId).root().children().buildRequest().post(driveItem);
				driveItemParent = graphClient.customRequest("/drives/" + driveId + "/root:/" + userNameFold, DriveItem.class).buildRequest()
						.get();
			}

			DriveItem driveItem = new DriveItem();
			driveItem.name = folderPath;
			Folder folder = new Folder();

			driveItem.folder = folder;
			// folderPath is sent as one item name, so it becomes a single folder directly under
			// the device folder.
			graphClient.drives(driveId).items(driveItemParent.id).children().buildRequest().post(driveItem);
			success = true;

		} catch (com.microsoft.graph.http.GraphServiceException ee) {
			logger.error("....error trying to create folder ..." + ee.getMessage());

		}

		return success;
	}

	/**
	 * Returns true exactly when driveId is non-empty; no request is made.
	 */
	private boolean isLibraryExistsUsingGraph(String driveId) {

		boolean success = false;

		if (!StringUtils.isEmpty(driveId)) {
			success = true;
		}

		return success;
	}

	/**
	 * Uploads uploadingFileName, URL-encoded, into cloudStoragePath at the drive root of the user
	 * whose mail equals accountId. Proxied or small files go in one PUT, and files over 4,000,000
	 * bytes go through uploadGraph, with no status-specific retries. A failure other than 429, 503
	 * or 409 adds the user name to the shared set, as in write.
	 */
	@Override
	public FileStatusElement uploadToOneDriveUsingGraph(String accessToken, PciAuthorizationTokenElement pciTokenElement,
			File file, String uploadingFileName, String accountId, String userName, String cloudStoragePath, OkHttpClient okHttpClient) {

		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;

		FileStatusElement element = new FileStatusElement();

		String userNameToGetUrl = userName;
		int cloudId = 1;
		boolean uploadSuccess = false;

		// Without a drive the method returns uploadStatus false and no status code.
		Drive driveForUser = getDriveForUser(1, accountId);
		if (driveForUser == null) {
			element.setUploadStatus(false);
			return element;
		}
		String driveId = driveForUser.id;
		String encodedFileName = "";
		HttpClient httpclient = null;

		try {
			// URLEncoder writes spaces as "+", which the replace turns into "%20" for the path
			// segment, so "a b.txt" becomes "a%20b.txt". If UnsupportedEncodingException occurs,
			// the name stays "".
			encodedFileName = URLEncoder.encode(uploadingFileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {

		}

		String fileUrl = PCHelperConstant.getGraphBaseUrl() + "/drives/" + driveId + "/root:/" + cloudStoragePath + "/"
				+ encodedFileName + ":/content";

		logger.debug(file.length() + "...graph url>>>>>>>>>>>" + fileUrl);

		logger.debug(userName + "..check THROTTLE_DECOR..............." + driveId);

		Response result = null;

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();

		boolean isProxyEnabled = false;

		int responseCode = 0;
		try {

			// With full proxy settings, the whole file is PUT in one request whatever its size.
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {

				isProxyEnabled = true;
				RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
				Request request = new Request.Builder().url(fileUrl).put(body).build();
				Call call = okHttpClient.newCall(request);
				Response response = call.execute();

				responseCode = response.code();

				logger.debug("...less than 4 mb with proxy success...." + responseCode);
				response.close();

			} else {
				logger.debug(driveId + " filelengths  ss...." + file.length());

				if (file.length() > 4000000)
				{
					try {
						// uploadGraph lets GraphServiceException through, and one more attempt
						// follows after 60 seconds; uploadGraph builds its own client, so the
						// reloaded token element is not passed to it.
						responseCode = uploadGraph(accountId, file, cloudStoragePath, encodedFileName, driveId);
					} catch (com.microsoft.graph.http.GraphServiceException e) {
						logger.error(".... exception......" + e.getMessage());
						try {
							Thread.sleep(60000);
						} catch (InterruptedException e1) {
						}
						pciTokenElementTemp = office365Dao.getMSGTokenElement(1, pciTokenElementTemp.getUserName());

						responseCode = uploadGraph(accountId, file, cloudStoragePath, encodedFileName, driveId);
					}

				} else {
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					Response response = call.execute();
					responseCode = response.code();
					response.close();
				}
			}

			logger.debug("... success...." + responseCode);

			if ((responseCode == 200 || responseCode == 201)) {
				remove429Count();
				uploadSuccess = true;

				utilService.deleteBlackListUserByUserName(cloudId, userName);

			}

		} catch (Error ee) {
			// Error is caught too, such as an OutOfMemoryError from reading a large file into
			// memory; it is only logged, and the upload counts as failed.
			logger.error("... error found trying to upload ... " + ee.getMessage());
		} catch (com.microsoft.graph.http.GraphServiceException ee) {
			uploadSuccess = false;
			logger.error("......graph exception ..." + ee.getMessage());
		} catch (Exception e) {
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :" + e.getMessage());
		}

		if (!uploadSuccess) {
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		}

		if (!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode != 409) {

			Set<String> blackUsersList = new HashSet<String>();

			Object obj = MemoryStore.get(BLACK_LIST_USERS);

			if (obj != null) {
				blackUsersList = (Set<String>) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);

			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000);
		}

		element.setUploadStatus(uploadSuccess);
		element.setUploadStatuscode(responseCode);

		return element;

	}

	/**
	 * Builds a new OkHttp client on each call, authenticated by the app's client id, secret and
	 * tenant with the Graph ".default" scope; its auth provider adds the bearer token to each
	 * request. A non-empty proxy host and a non-zero port send both token requests and Graph calls
	 * through the HTTP proxy, with PROXY_AUTHENTICATOR answering its challenges.
	 */
	public static OkHttpClient getOkHttpClient() {

		final String authorityHost = "https://login.microsoftonline.com";

		OkHttpClient httpClient = null;

		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {

			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).proxyOptions(proxyOptions).authorityHost(authorityHost)
					.build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			httpClient = com.microsoft.graph.httpcore.HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())))
					.proxyAuthenticator(PROXY_AUTHENTICATOR).build();

		} else {

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			httpClient = com.microsoft.graph.httpcore.HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.build();

		}
		return httpClient;
	}

	/**
	 * Uses the same credential and proxy setup as getOkHttpClient, wrapped in a
	 * GraphServiceClient. Each call builds a new client.
	 */
	public static GraphServiceClient<Request> getGraphClient() {

		final String authorityHost = "https://login.microsoftonline.com";

		logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());

		GraphServiceClient<Request> graphClient = null;

		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {

			logger.debug("....using proxy latest......");

			InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(),
					PCHelperConstant.getProxyPort());

			logger.debug("....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost() + ".."
					+ "pwd..." + PCHelperConstant.getProxyPort());

			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));

			HttpClientOptions clientOptions = new HttpClientOptions();

			clientOptions.setProxyOptions(proxyOptions);

			logger.debug("....using proxy latest before createDefault 2a with host latest");

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).proxyOptions(proxyOptions).authorityHost(authorityHost)
					.build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			OkHttpClient httpClient = null;

			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);

			logger.debug("....using proxy latest before createDefault 3a");

			httpClient = com.microsoft.graph.httpcore.HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(proxy).proxyAuthenticator(PROXY_AUTHENTICATOR).build();

			logger.debug("....using proxy latest before createDefault 4");

			// In the proxied case the Graph client uses the proxy-aware OkHttp client built above;
			// otherwise it uses the SDK's default HTTP client.
			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
					.httpClient(httpClient).buildClient();
			logger.debug("....using proxy latest before createDefault 5");

		} else {

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider).buildClient();

		}

		// The service root is set to the configured Graph base URL, so fluent requests such as
		// drives() and customRequest paths go to that base.
		graphClient.setServiceRoot(PCHelperConstant.getGraphBaseUrl());
		return graphClient;
	}

}
