/*
 * Uploads and deletes encrypted backup files in OneDrive for Business, through either an upload
 * service or Microsoft Graph, and spreads each user's files over numbered folders so that no
 * folder passes MAX_FILE_COUNT entries. userCountMap holds one in-memory counter per user, with
 * the current folder path, the file count and the time of last use. setUserElement or
 * setUserElementUsingGraph creates that counter on a user's first upload. On later uploads,
 * setCountForUser and updateOdbCount (or their Graph variants) advance it, re-read the remote
 * folder's child count at a set upload frequency, and save a new path through utilService when a
 * folder fills. The Graph helpers build an app-credential client, find a user id by mail or
 * userPrincipalName, and find or create the "PB" document library whose drive receives the files.
 * A failed upload lowers the counter by one, and size totals for devices are pushed to
 * backupOverViewDao.
 */
package com.pg.odb.util;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.ListInfo;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequest;
import com.microsoft.graph.requests.DriveCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.SiteCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.GraphUploadService;
import com.pg.service.Office365UploadService;
import com.pg.service.RetryService;
import com.pg.service.UtilService;
import com.pg.service.impl.GraphDownloadServiceImpl;
import com.pg.service.impl.Office365DownloadServiceImplData;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.event.ExecutionAttemptedEvent;
import net.jodah.failsafe.function.CheckedSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class OneDriveUtil {

	/**
	 * A folder counts as full once it holds this many entries or more (>=). Every path-advancing
	 * loop and the throttle in isODBCountApiCallReq compare against it.
	 */
	private static final int MAX_FILE_COUNT = 4000;

	@Autowired
	private UtilService utilService;

	@Autowired
	private Office365UploadService oneDriveUploadService;
	
	@Autowired
	private GraphUploadService graphUploadService;

	@Autowired
	private BackupOverViewDao backupOverViewDao;

	@Autowired
	private Office365Dao odbDao;

	@Autowired
	private RetryService retryService;

	/**
	 * The only instance, built eagerly with the private constructor. getInstance hands it out, so
	 * userCountMap and userObjectMap are shared by every caller of that instance.
	 */
	private static OneDriveUtil singleton = new OneDriveUtil();

	private static Logger logger = Logger.getLogger(OneDriveUtil.class);

	/**
	 * Private constructor for singleton
	 */
	private OneDriveUtil() {
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setOffice365UploadService(
			Office365UploadService oneDriveUploadService) {
		this.oneDriveUploadService = oneDriveUploadService;
	}

	public static OneDriveUtil getInstance() {
		return singleton;
	}

	/**
	 * Per-user upload counter, holding the current folder, the estimated file count there and the
	 * time of last use. Every write to the UserOdbElement values happens inside a synchronized
	 * method of this object. removeOldUser keeps the map from growing far past 500 entries.
	 */
	Map<String, UserOdbElement> userCountMap = new ConcurrentHashMap<String, UserOdbElement>();
	
	/**
	 * One lock object per email id, used by setCountForUser and setCountForUserUsingGraph to
	 * serialize remote count checks for the same account. Nothing in this class removes entries
	 * from it.
	 */
	Map<String, Object> userObjectMap = new ConcurrentHashMap<String, Object>();

	/**
	 * Graph variant of setUserElement. It does nothing if a counter already exists for
	 * actualUserName. Otherwise it starts from the user's stored path (or "1") and moves forward
	 * through numbered folders until one has fewer than MAX_FILE_COUNT children, then stores that
	 * count, the current time and the path.
	 */
	private synchronized void setUserElementUsingGraph(
			PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			String emailId, User user, String deviceUUID,String actualUserName) {
		logger.error("MAP-VAL................"+userCountMap+"...."+emailId);
		if (userCountMap.get(actualUserName) == null) {
			logger.debug("inside getUserElement nulll "+actualUserName);
			String lastCloudStoragePath = checkOneDriveStoragePath(
					pciTokenElement.getCloudName(),
					pciTokenElement.getUserName(), isSync,user);
			int count = getCountOFFilesInFolderUsingGraph(emailId,deviceUUID,lastCloudStoragePath,user);
			logger.debug(".......folder count before assigning setuserElement..... "+count);
			// Each pass asks checkOneDriveStoragePathAndCount for the next folder, for example "5"
			// becomes "6" and "900" becomes "1/1", then reads that folder's child count. A folder
			// that does not exist yet reports 0 and ends the loop.
			while (count >= MAX_FILE_COUNT) {
				ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
				lastCloudStoragePath = checkOneDriveStoragePathAndCount(
						folderNameList, count);
				count = getCountOFFilesInFolderUsingGraph(emailId,deviceUUID,lastCloudStoragePath,user);
				if (count < MAX_FILE_COUNT) {
					break;
				}
			}
			logger.debug(".......folder count after assigning setuserElement..... "+count +"......."+lastCloudStoragePath);
			UserOdbElement userOdbElement =  new UserOdbElement(count,System.currentTimeMillis(),lastCloudStoragePath);
			userCountMap.put(actualUserName, userOdbElement);
		}
	}
	
	/**
	 * Returns the Graph childCount of the folder at path under the device's folder in the user's
	 * drive. It returns 0 on a 404, on any other Graph error, or when the item is not a folder.
	 * Other runtime exceptions reach the caller.
	 */
	public int getCountOFFilesInFolderUsingGraph(String emailId,String deviceUUID,String path,User user) {
		
		int countVal= 0;
		GraphServiceClient<Request> graphClient = getGraphClient();
		// The emailId argument is replaced by the user's own ids, with priority destOdbLoginId,
		// then odbLoginId, then emailId. The last non-empty one wins.
		emailId = user.getEmailId();
		if (!StringUtils.isEmpty(user.getOdbLoginId())) {
			emailId = user.getOdbLoginId();
		}
		if(!StringUtils.isEmpty(user.getDestOdbLoginId())) {
			emailId = user.getDestOdbLoginId();
		}
		String driveId = user.getOdbDriveid();
		logger.debug("....driveid....."+driveId);
		// When the user record has no drive id, it is looked up (and the PB library is created if
		// needed). On a Graph error that lookup returns the HTTP status code as text, which is
		// then used as the drive id.
		if(org.apache.commons.lang3.StringUtils.isEmpty(driveId)) {		
			 driveId = getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
		}
		String userNameToGetUrl ="";
		if(!StringUtils.isEmpty(deviceUUID)) {
			 userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... "+userNameToGetUrl);
		}
		DriveItem item = null;
		try {
			 // The path is addressed relative to the drive root with the "root:/" colon syntax,
			 // for example root:/<deviceFolder>/3/12 for path "3/12".
			 item = graphClient
					.customRequest("/drives/"+driveId+"/root:/" + userNameToGetUrl + "/" + path, DriveItem.class).buildRequest().get();
		} catch(GraphServiceException e) {
			logger.error(driveId+"....excep..."+e.getResponseCode());
			// A missing folder is treated as empty, which lets callers take a new folder as having
			// 0 files. For other status codes item stays null and the method falls through to
			// return 0.
			if(e.getResponseCode() == 404) {
				return 0;
			}
		}
			// folder is set only when the item is a folder, so a plain file at this path also
			// yields 0.
			if(item!=null && item.folder != null) {
				countVal = item.folder.childCount;
			}
		return countVal;
	}

	/**
	 * Derives the device folder name as the base-36 value of the first 8 bytes
	 * of the MD5 of the device UUID
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		String md5Val = "";
		String convertedString = "";
		if(!StringUtils.isEmpty(deviceUUID)) {
		md5Val = MD5Generator.generateMD5OfString(deviceUUID);
		// getLong reads the first 8 bytes of the MD5 string's default-charset encoding in
		// big-endian order. A string shorter than 8 bytes would throw BufferUnderflowException.
		Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
		// Base 36 uses digits and lowercase letters. A negative long keeps its leading '-' sign in
		// the result.
		convertedString = Long.toString(l, 36);
		}
		return convertedString;
	}

	/**
	 * This method will return the graphClient
	 */
	public static GraphServiceClient<Request> getGraphClient() {
		// Create the auth provider
		String authorityHost="https://login.microsoftonline.com";
		logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());
		GraphServiceClient<Request> graphClient = null;
		// The proxy branch is taken only when both a host and a non-zero port are configured.
		// Otherwise the client connects directly.
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
			logger.debug("....using proxy latest......");
			InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant
					.getProxyPort());
			logger.debug("....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost()+"..pwd..."+PCHelperConstant.getProxyPort());
			// The token request to the authority host and the Graph calls each need the proxy set
			// separately: here for the credential, and below on the OkHttp client.
			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP, new InetSocketAddress(
					PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
			HttpClientOptions clientOptions = new HttpClientOptions();
			clientOptions.setProxyOptions(proxyOptions);
			logger.debug("....using proxy latest before createDefault 2a with host latest");
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret()).tenantId(PCHelperConstant.getMSTenantId())
					.proxyOptions(proxyOptions).authorityHost(authorityHost).build();
			List<String> scopes = new ArrayList<>();
			// The ".default" scope asks for the application permissions already granted to this
			// client id, as the client-credentials flow requires.
			scopes.add("https://graph.microsoft.com/.default");
			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);
			OkHttpClient httpClient = null;
			Proxy proxy = new Proxy(Proxy.Type.HTTP,
					proxyInetAddress);
			logger.debug("....using proxy latest before createDefault 3a");
			// The default Graph OkHttp client, which carries the auth interceptor for
			// tokenCredAuthProvider, is rebuilt with the HTTP proxy added.
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().proxy(proxy).build();
			logger.debug("....using proxy latest before createDefault 4");
			graphClient = GraphServiceClient.builder()
					.authenticationProvider(tokenCredAuthProvider)
					.httpClient(httpClient)
					.buildClient();
			logger.debug("....using proxy latest before createDefault 5");
		} else {
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret()).tenantId(PCHelperConstant.getMSTenantId()).authorityHost(authorityHost)
					.build();
			List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");
			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);
			// Same credential and scope as above, but the SDK's default HTTP client is used with
			// no proxy.
			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider).buildClient();
		}
		// Requests go to the configured base URL rather than the SDK default, so both branches
		// share one endpoint setting.
		graphClient.setServiceRoot(PCHelperConstant.getGraphBaseUrl());
		return graphClient;
	
	}

	/**
	 * This method will return true if the Drive webUrl ends with the PB library name
	 */
	private static boolean isPBDrive(String webUrl) {
		boolean pbDrive = false;
		try {
			// Takes the last path segment of the drive URL, for example ".../Documents" gives
			// "Documents" and ".../PB" gives "PB". The match ignores case.
			String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
			if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
				pbDrive = true;
			}
		} catch (Exception e) {
			// A null webUrl throws here and is reported as "not a PB drive" instead of failing the
			// drive scan.
			logger.error(webUrl + "...unable to get drive .... " + e.getMessage());
			pbDrive = false;
		}
		return pbDrive;
	}

	/**
	 * This method will return the PB Folder Id
	 */
	public String getPBFolderItemId(String accessToken,String emailId) {
		// Returns the PB drive id through the download service, retried under the configured
		// Failsafe policy. Any exception, including one raised after the retries run out, is
		// logged and "" is returned.
		String pbFolderItemId ="";
		try {
			logger.debug("NEW METHOD TO GET DRIVE ID");
			RetryPolicy<String> getDriveId = getRetryPolicy();
			Office365DownloadServiceImplData downloadServiceImplData = new Office365DownloadServiceImplData();
			PciAuthorizationTokenElement authorizationTokenElement = new PciAuthorizationTokenElement();
			authorizationTokenElement.setAccountId(emailId);
			authorizationTokenElement.setAccessToken(accessToken);
			downloadServiceImplData.setToken(authorizationTokenElement);
			// The listeners and result predicate must be set on the policy before Failsafe runs
			// it, or empty and 401 results would be returned at once without retrying.
			setRetriesToGetDriveId(getDriveId, downloadServiceImplData,emailId);
			pbFolderItemId = getDriveIdWithFailSafe(downloadServiceImplData, getDriveId);
			logger.debug("NEW METHOD TO GET DRIVE ID:" + pbFolderItemId);
		 
	} catch (Exception e) {
		logger.error("error getting drive id for one drive upload",e);
	}
	return pbFolderItemId;
	}
	
	/**
	 * This method will return the PB Drive id, creating the PB library if it is
	 * not there; on a Graph error the response code is returned instead
	 */
	public static String getPBFolderItemIdWithErrorCode(String emailId) {
		String pbFolderItemId = "";
		try {
			// A new Graph client is built on every call, since getGraphClient does not cache one.
			GraphServiceClient<Request> graphClient = getGraphClient();
			List<Option> requestOptions = new ArrayList<>();
			// The mail attribute is tried first. The quotes in emailId are doubled so the value
			// stays one OData string literal.
			requestOptions.add(new QueryOption("$filter", "mail eq '" + escapeODataString(emailId) + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
				userId = userObj.id;
			}
			logger.debug("..userid is not there..."+userId);
			// The userPrincipalName lookup runs only when the mail filter found no user. With
			// top(1) at most one user comes back, and the last one looped over gives the id.
			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + escapeODataString(emailId) + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}
			UserRequestBuilder users = graphClient.users(userId);
			DriveCollectionRequestBuilder drives = users.drives();
			DriveCollectionRequest buildRequests = drives.buildRequest();
			DriveCollectionPage DriveCollectionPages = buildRequests.get();
			// Only the first page of drives is scanned. If several drives end in "PB", the last
			// one found wins.
			for (Drive drive : DriveCollectionPages.getCurrentPage()) {
				if (isPBDrive(drive.webUrl)) {
					pbFolderItemId = drive.id;
				}
			}
			// With no PB drive, the library is created on the user's personal site and the drive
			// id is then read again through GraphDownloadServiceImpl.
			if (!StringUtils.isEmpty(pbFolderItemId)) {
				return pbFolderItemId;
			} else {
				logger.debug(".....trytocreate pb for email...." + emailId);
				createDriveInsideList(graphClient, emailId);
				return GraphDownloadServiceImpl.getPBFolderItemId(graphClient, userId);
			}

		} catch (GraphServiceException e) {
			logger.debug(".....driveid error code ...." + e.getResponseCode());
			// The HTTP status code is returned in place of a drive id, so a caller gets, for
			// example, "403" or "404" as a string.
			pbFolderItemId = e.getResponseCode() + "";
			logger.error("error getting drive id for one drive upload", e);
			return pbFolderItemId;
		}
	}

	/**
	 * Same lookup and create-if-missing flow as the overload above, but it reuses the caller's
	 * Graph client instead of building a new one.
	 */
	public static String getPBFolderItemIdWithErrorCode(GraphServiceClient<Request> graphClient,String emailId) {
		String pbFolderItemId = "";
		try {
			List<Option> requestOptions = new ArrayList<>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" + escapeODataString(emailId) + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
				userId = userObj.id;
			}
			logger.debug("..userid is not there..."+userId);
			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + escapeODataString(emailId) + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}
			UserRequestBuilder users = graphClient.users(userId);
			DriveCollectionRequestBuilder drives = users.drives();
			DriveCollectionRequest buildRequests = drives.buildRequest();
			DriveCollectionPage DriveCollectionPages = buildRequests.get();
			for (Drive drive : DriveCollectionPages.getCurrentPage()) {
				if (isPBDrive(drive.webUrl)) {
					pbFolderItemId = drive.id;
				}
			}
			if (!StringUtils.isEmpty(pbFolderItemId)) {
				return pbFolderItemId;
			} else {
				logger.debug(".....trytocreate pb for email...." + emailId);
				createDriveInsideList(graphClient, emailId);
				return GraphDownloadServiceImpl.getPBFolderItemId(graphClient, userId);
			}

		} catch (GraphServiceException e) {
			logger.debug(".....driveid error code ...." + e.getResponseCode());
			pbFolderItemId = e.getResponseCode() + "";
			logger.error("error getting drive id for one drive upload", e);
			return pbFolderItemId;
		}
	}
	/**
	 * This method will return the users id using email Id
	 */
	public static String getUserIdFromAzure(String emailId) {
		// Returns the Graph object id for emailId, matching mail first and then userPrincipalName.
		// It returns "" when neither matches or when Graph throws.
		String userIdFromAzure = "";
		try {
			GraphServiceClient<Request> graphClient = getGraphClient();
			List<Option> requestOptions = new ArrayList<>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" + escapeODataString(emailId) + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
				userId = userObj.id;
			}
			logger.debug("..userid  val$$$$..."+userId);
			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + escapeODataString(emailId) + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}
			logger.debug("..userid after principalname val$$$$..."+userId);
			userIdFromAzure=userId;
		} catch (GraphServiceException e) {
			e.printStackTrace();
			logger.debug(emailId+".....driveid error code ...." + e.getResponseCode());

			// On a Graph error the id is reset to "" so callers see the same value as for an
			// unknown user.
			userIdFromAzure="";
			logger.error("error getting drive id for one drive upload", e);
		}
		return userIdFromAzure;
	}

	/**
	 * Escapes single quotes for use inside an OData string literal
	 */
	private static String escapeODataString(String value) {
		// Doubles single quotes as OData string literals require, for example a'b becomes a''b.
		// null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * This method will create a pb list inside SiteCollection
	 */
	private static void createDriveInsideList(GraphServiceClient<Request> graphClient, String emailId) {
		// Pages through every site the app can see to find the user's personal site, then adds a
		// "PB" document library to it, which becomes a new drive for that user.
		SiteCollectionPage siteCollectionPage = graphClient.sites().buildRequest().get();
		
		String siteId = "";
		List<Site> currentPageVal = null;
		// The next-page builder is taken before the loop and refreshed after each page fetch.
		// Paging stops when a page is empty, when no next page exists, or when a fetch returns
		// null.
		SiteCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
		String url = PCHelperConstant.getPersonalSite(PCHelperConstant.getMSSharePointUrl(), emailId);
		do {
			currentPageVal = siteCollectionPage.getCurrentPage();
			for (Site site : siteCollectionPage.getCurrentPage()) {
				logger.debug("....insidennn..." + site.webUrl);
				if (!StringUtils.isEmpty(site.webUrl) && site.webUrl.equalsIgnoreCase(url)) {
					siteId = site.id;
					logger.debug(site.webUrl + "..foundsite..." + siteId);
					// This break only leaves the current page's loop. Later pages are still
					// fetched, and a later match would replace siteId.
					break;
				}
			}
			if (currentPageVal.size() > 0 && nextPage != null) {
				siteCollectionPage = nextPage.buildRequest().get();
				if (siteCollectionPage == null) {
					break;
				}
				nextPage = siteCollectionPage.getNextPage();
			} else {
				break;
			}
		} while (true);
		// The site is fetched only for the log line below. The list is created through
		// sites(siteId) either way.
		Site site = graphClient.sites(siteId).buildRequest().get();
		logger.debug("..before creating.." + site.name + "...." + site.webUrl);
		com.microsoft.graph.models.List list = new com.microsoft.graph.models.List();
		list.displayName = "PB";
		list.description = "MY Description";
		ListInfo listInfo = new ListInfo();
		// The "documentLibrary" template makes the list a drive, which is what isPBDrive later
		// finds by the "PB" name at the end of its URL.
		listInfo.template = "documentLibrary";
		list.list = listInfo;
		graphClient.sites(siteId).lists().buildRequest().post(list);
	}

	/**
	 * This method will return the DriveId with failure check
	 */
	private String getDriveIdWithFailSafe(final Office365DownloadServiceImplData downloadServiceImplData,
			RetryPolicy<String> retryPolicy) {
		// Each Failsafe attempt calls getPBFolderItemId again on the same data object, so a token
		// swapped in by the result predicate is used on the next attempt.
		CheckedSupplier<String> checkedSupplier = new CheckedSupplier<String>() {
			@Override
			public String get() throws Throwable {
				return downloadServiceImplData.getPBFolderItemId();
			}
		};
		// Returns the first result the policy accepts. When retries run out, Failsafe returns or
		// throws according to the policy, and getPBFolderItemId catches any exception.
		return Failsafe.with(retryPolicy).get(checkedSupplier);
	}

	/**
	 * This method will set the retryPolicy listeners and the results to retry on
	 */
	private void setRetriesToGetDriveId(RetryPolicy<String> getDriveId,
			Office365DownloadServiceImplData downloadServiceImplData,String email) {
		// Logs each retry with its attempt count. getLastFailure holds the exception of the
		// previous attempt, if there was one.
		getDriveId.onRetry(e -> {
			ExecutionAttemptedEvent event = (ExecutionAttemptedEvent) e;
			Throwable failure = event.getLastFailure();
			logger.debug("Connection error encountered {}" + failure.getMessage(), failure);
			logger.debug("Retrying Count:" + event.getAttemptCount());
		});
		// Marks a result as a failure to retry: null, "", or "401". Any other string, including
		// other status codes, is accepted as the drive id.
		getDriveId.handleResultIf(res -> {
			logger.debug("inside retry handleResultIf...........");
			if (res == null) {
				logger.debug("Result is null so retry...........");
				return true;
			} else if (res instanceof String) {
				if (StringUtils.isEmpty(res)) {
					logger.error("get drive id String is empty so retry true");
					// The one-minute sleep runs inside the predicate, so each rejected empty
					// result blocks this thread before Failsafe's own retry delay.
					sleep();
					return true;
				} else if (res.equalsIgnoreCase("401")) {
					logger.debug("401 case drive id inside fail safe:" + res);
					sleep();
					// On 401 a fresh token element is loaded for the same account. Its account id
					// is reset to the email so the next attempt looks up the same mailbox.
					PciAuthorizationTokenElement element = odbDao.getMSGTokenElement(1,downloadServiceImplData.getToken().getAccountId());
					if(element != null) {
						element.setAccountId(email);
						downloadServiceImplData.setToken(element);
					}
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * This method will sleep the thread
	 */
	private static void sleep() {
		try {
			// 60000 ms is one minute. An interrupt is only logged, and the method returns early.
			Thread.sleep(60000);
		} catch (InterruptedException e1) {
			logger.error("InterruptedException:" + e1);
		}
	}

	/**
	 * synchronized method setUserElement to set UserOdbElement
	 */
	private synchronized void setUserElement(
			PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			String emailId, User user, String deviceUUID,String actualUserName) {
		// Creates the user's counter only if none exists, using the upload service for folder
		// counts. The start path is the user's stored sync or backup path, or "1".
		logger.error("MAP-VAL................"+userCountMap+"...."+emailId);
		if (userCountMap.get(actualUserName) == null) {
			logger.debug("inside getUserElement nulll "+actualUserName);
			String lastCloudStoragePath = checkOneDriveStoragePath(
					pciTokenElement.getCloudName(),
					pciTokenElement.getUserName(), isSync,user);
			int count = getCountOFFilesInFolder(pciTokenElement,
					lastCloudStoragePath,deviceUUID);
			logger.debug(".......folder count before assigning setuserElement..... "+count);
			// Moves forward folder by folder while the current one is full. For example, from
			// stored path "3/899" with 4000 files it checks "3/900", then "4/1", and so on.
			while (count >= MAX_FILE_COUNT) {
				ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
				lastCloudStoragePath = checkOneDriveStoragePathAndCount(
						folderNameList, count);
				count = getCountOFFilesInFolder(pciTokenElement,
						lastCloudStoragePath,deviceUUID);
				if (count < MAX_FILE_COUNT) {
					break;
				}
			}
			logger.debug(".......folder count after assigning setuserElement..... "+count +"......."+lastCloudStoragePath);
			// The counter records the live remote count, not count+1. The first upload after this
			// goes through setCountForUser only on the next call.
			UserOdbElement userOdbElement =  new UserOdbElement(count,System.currentTimeMillis(),lastCloudStoragePath);
			userCountMap.put(actualUserName, userOdbElement);
		}
	}

	/**
	 * synchronized method updateOdbCount to increase the count in
	 * UserOdbElement object
	 */
	private synchronized void updateOdbCount(boolean isSync, String userName,
			int count, String emailId,PciAuthorizationTokenElement pciTokenElement,String deviceUUID,String actualUserName) {
		// Marks the user as recently active so removeOldUser does not evict them.
		userCountMap.get(actualUserName).setTimeMillis(System.currentTimeMillis());
		// The cached count decides whether the current folder is full. If it is not, the count
		// just goes up by one from the value passed in.
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName)
					.getPath());
			String cloudStoragePath = checkOneDriveStoragePathAndCount(
					folderNameList, userCountMap.get(actualUserName).getCount());
			// The candidate next folder is counted remotely, because another process may already
			// have filled it.
			int filesInFoldercount = getCountOFFilesInFolder(pciTokenElement,
					cloudStoragePath,deviceUUID);
			logger.debug(".......folder count before assigning..... "+cloudStoragePath+".....filescount...."+filesInFoldercount);
			// An empty or missing folder (0) and a full one both end with the counter at 1 on the
			// folder found. A partly filled one continues from its real count. For example, at
			// path "7" with 4000 cached, if "8" has 0 files the counter becomes 1 at "8"; if it
			// has 1200, the counter becomes 1201.
			if (filesInFoldercount ==0 || filesInFoldercount>=MAX_FILE_COUNT) {
				while (filesInFoldercount >= MAX_FILE_COUNT) {
					logger.error("...greater than 4000.....check here... "+emailId);
					folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
					cloudStoragePath = checkOneDriveStoragePathAndCount(
							folderNameList, filesInFoldercount);
					filesInFoldercount = getCountOFFilesInFolder(pciTokenElement,
							cloudStoragePath,deviceUUID);
					if (filesInFoldercount < MAX_FILE_COUNT) {
						break;
						}
					}
				logger.debug(".......folder count after finding correct path..... "+cloudStoragePath+".....filescount...."+filesInFoldercount);
				userCountMap.get(actualUserName).setCount(1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				// The new path is saved in the user record so a restart or a new counter starts
				// from it and not from the full folder.
				utilService.updateUserStoragePath(
						1, userName, userCountMap.get(actualUserName).getPath(), isSync);
				Collection<String> values = userCountMap.keySet();
				for (String user : values) {
					logger.debug(".................users in memcached...."+user);
				}
			} else {
				userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(
						1, userName, cloudStoragePath, isSync);
			}
		} else {
			// Normal case: the folder is not full, so the counter becomes the given count plus
			// one, the count for the file now being uploaded.
			userCountMap.get(actualUserName).setCount(count + 1);
		}
	}	
	/**
	 * Graph variant of updateOdbCount, with the same rules, that reads folder counts through
	 * getCountOFFilesInFolderUsingGraph.
	 */
	private synchronized void updateOdbCountUsingGraph(boolean isSync, String userName,
			int count, String emailId,PciAuthorizationTokenElement pciTokenElement,String deviceUUID,String actualUserName,User user) {
		userCountMap.get(actualUserName).setTimeMillis(System.currentTimeMillis());
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName)
					.getPath());
			String cloudStoragePath = checkOneDriveStoragePathAndCount(
					folderNameList, userCountMap.get(actualUserName).getCount());
			int filesInFoldercount = getCountOFFilesInFolderUsingGraph(emailId,deviceUUID,
					cloudStoragePath,user);
			logger.debug(".......folder count before assigning..... "+cloudStoragePath+".....filescount...."+filesInFoldercount);
			if (filesInFoldercount ==0 || filesInFoldercount>=MAX_FILE_COUNT) {
				while (filesInFoldercount >= MAX_FILE_COUNT) {
					logger.error("...greater than 4000.....check here... "+emailId);
					folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
					cloudStoragePath = checkOneDriveStoragePathAndCount(
							folderNameList, filesInFoldercount);
					filesInFoldercount = getCountOFFilesInFolderUsingGraph(emailId,deviceUUID,
							cloudStoragePath,user);
					if (filesInFoldercount < MAX_FILE_COUNT) {
						break;
						}
					}
				logger.debug(".......folder count after finding correct path..... "+cloudStoragePath+".....filescount...."+filesInFoldercount);
				userCountMap.get(actualUserName).setCount(1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(
						1, userName, userCountMap.get(actualUserName).getPath(), isSync);
			} else {
				userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(
						1, userName, cloudStoragePath, isSync);
			}
		} else {
			userCountMap.get(actualUserName).setCount(count + 1);
		}
	}	

	
	/**
	 * Returns false only when a counter exists, is below MAX_FILE_COUNT, and is not a multiple of
	 * the configured call frequency. For example, with a frequency of 50, a count of 120 gives
	 * false and 150 gives true. A missing counter always needs a remote call.
	 */
	public boolean isODBCountApiCallReq(String userName) {
		boolean isODBCountApiCallReq = true;
		if (userCountMap.get(userName) != null
				&& userCountMap.get(userName).getCount() < MAX_FILE_COUNT
				&& userCountMap.get(userName).getCount()
				% PCHelperConstant.getODBCallFrequency() != 0) {
			isODBCountApiCallReq = false;
		}
		return isODBCountApiCallReq;
	}

	public FileStatusElement uploadToODB(
			PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile,
			String lastStoragePathForSameFile, String deviceUUID,String actualUserName,String gateWayName,String uplodingFileName,boolean isChunkDeleteProcessStarted) {

		// Main upload path through the upload service. It resolves the account, makes sure a
		// counter and folder exist for actualUserName, uploads into that folder, and sets the
		// upload status from whether an encoded file name came back.
		User user = utilService.getUserInfoByName(1,
				pciTokenElement.getUserName());
		String emailId = user.getOdbLoginId();
		boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
		// In muxed mode an account without an OneDrive login id is marked with status 204 and the
		// file is reported as not uploaded, without any remote call.
		if (muxedEnabled && StringUtils.isEmpty(emailId)) {
			utilService.updateUserBackupTargetStatus(1,
					user.getUserName(), 204);
			fileStatusElement.setUploadStatus(false);
			logger.debug("...muxedEnabled..."+muxedEnabled+"...user OdbLoginId is empty or return...");
			return fileStatusElement;
		}
		if (StringUtils.isEmpty(emailId)) {
			// Outside muxed mode the plain email id is used when no OneDrive login id is set.
			emailId = user.getEmailId();
		}		
		// The throttle is checked with emailId as the map key here, while the counter itself is
		// stored under actualUserName.
		boolean isOdbApiCallRequired = isODBCountApiCallReq(emailId);
		logger.debug("Email Id>>>>>" + emailId + "....user name:"+ user.getUserName()+"...."+isOdbApiCallRequired);
		// The first upload for a user builds the counter. Later ones advance it and may switch
		// folders before the path is read below.
		if (userCountMap.get(actualUserName) == null) {
			 setUserElement(pciTokenElement,
					isSync, emailId, user, deviceUUID,actualUserName);
		} else {
			 setCountForUser(pciTokenElement, isSync,
					pciTokenElement.getUserName(), isOdbApiCallRequired, emailId,deviceUUID,actualUserName);
		}
		logger.debug(emailId+" before  setCountForUser.......... "+isOdbApiCallRequired);

		String userStoragepath = userCountMap.get(actualUserName).getPath();
		if (StringUtils.isEmpty(userStoragepath)) {
			
			if (isSync) {
				userStoragepath = (user.getCloudSyncStoragePath());
			} else {
				userStoragepath = (user.getCloudBkpStoragePath());
			}
			if (StringUtils.isEmpty(userStoragepath)) {
				// The folder path defaults to "1" so uploads always go into a numbered folder.
				userStoragepath = "1";
			}
			logger.debug("....user storagepath for user ..." + user.getUserName() + "....path...."+userStoragepath);
		}
		logger.error(userStoragepath+" latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> "+ userCountMap.get(actualUserName).getCount());
		logger.debug("...beforewrite...");
		// The counter was already raised for this file before the upload, so a failure must undo
		// it below.
		FileStatusElement elementAfterUpload = oneDriveUploadService.uploadFileToODB(
				pciTokenElement.getAccessToken(),pciTokenElement, encryptedFile,
				userStoragepath, deviceUUID,gateWayName,uplodingFileName,fileStatusElement,isChunkDeleteProcessStarted);
		logger.debug("...afterwrite...");
		String encodedFileName = elementAfterUpload.getEncodedFileName();
		fileStatusElement.setEncodedFileName(encodedFileName);
		fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
		if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId())) {
			fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());
		}
		logger.debug(" END OF next file ..... " + userStoragepath);
		fileStatusElement.setCloudStoragePath(userStoragepath);
		fileStatusElement.setUploadStatus(true);
		// An empty encoded file name is the failure signal. The counter is lowered by one so the
		// slot is reused.
		if(StringUtils.isEmpty(encodedFileName)) {
			fileStatusElement.setUploadStatus(false);
			logger.debug("...failed case .. " + deviceUUID + "..."+ userCountMap.get(actualUserName));
			if(userCountMap.get(actualUserName)!=null) {
				logger.debug("...failed case .. " + deviceUUID + "..." + userCountMap.get(actualUserName).getCount());
				decreOdbCount(userCountMap.get(actualUserName).getCount(),actualUserName);
			}
		}
		// Eviction runs after the upload and removes at most one user per call, and only if that
		// user has been idle more than five minutes.
		if (userCountMap.size() > 500) {
			removeOldUser();
		}
		return fileStatusElement;
	}
	
	
	/**
	 * Graph counterpart of uploadToODB with the same counter, fallback and rollback steps. The
	 * drive id and clients come from the caller and are passed through to the Graph upload
	 * service.
	 */
	public FileStatusElement uploadToODBUsingGraph(
			PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile,
			String lastStoragePathForSameFile, String deviceUUID,String actualUserName,String gateWayName,String uplodingFileName,String driveId,GraphServiceClient<Request> graphClient,OkHttpClient okHttpClient) {

		User user = utilService.getUserInfoByName(1,
				pciTokenElement.getUserName());
		String emailId = user.getOdbLoginId();
		boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
		if (muxedEnabled && StringUtils.isEmpty(emailId)) {
			utilService.updateUserBackupTargetStatus(1,
					user.getUserName(), 204);
			fileStatusElement.setUploadStatus(false);
			logger.debug("...muxedEnabled..."+muxedEnabled+"...user OdbLoginId is empty or return...");
			return fileStatusElement;
		}
		if (StringUtils.isEmpty(emailId)) {
			emailId = user.getEmailId();
		}
		logger.debug("Email Id>>>>>" + emailId + "....user name:"+ user.getUserName());
		// Unlike uploadToODB, the throttle is checked under actualUserName, the same key the
		// counter uses.
		boolean isOdbApiCallRequired = isODBCountApiCallReq(actualUserName);
		if (userCountMap.get(actualUserName) == null) {
			 setUserElementUsingGraph(pciTokenElement,
					isSync, emailId, user, deviceUUID,actualUserName);
		} else {
			 setCountForUserUsingGraph(pciTokenElement, isSync,
					pciTokenElement.getUserName(), isOdbApiCallRequired, emailId,deviceUUID,actualUserName,user);
		}
		logger.debug(emailId+" before  setCountForUser.......... "+isOdbApiCallRequired);

		String userStoragepath = userCountMap.get(actualUserName).getPath();
		if (StringUtils.isEmpty(userStoragepath)) {
			
			if (isSync) {
				userStoragepath = (user.getCloudSyncStoragePath());
			} else {
				userStoragepath = (user.getCloudBkpStoragePath());
			}
			if (StringUtils.isEmpty(userStoragepath)) {
				userStoragepath = "1";
			}
			logger.debug("....user storagepath for user ..." + user.getUserName() + "....path...."+userStoragepath);
		}
		logger.error(userStoragepath+" latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> "+ userCountMap.get(actualUserName).getCount());
		FileStatusElement elementAfterUpload = graphUploadService.uploadFileToODB(
				pciTokenElement.getAccessToken(),pciTokenElement, encryptedFile,
				userStoragepath, deviceUUID,gateWayName,uplodingFileName,fileStatusElement,driveId,graphClient,okHttpClient);
		String encodedFileName = elementAfterUpload.getEncodedFileName();
		fileStatusElement.setEncodedFileName(encodedFileName);
		fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
		if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId())) {
			fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());
		}
		logger.debug(" END OF next file ..... " + userStoragepath);
		fileStatusElement.setCloudStoragePath(userStoragepath);
		fileStatusElement.setUploadStatus(true);
		if(StringUtils.isEmpty(encodedFileName)) {
			fileStatusElement.setUploadStatus(false);
			logger.debug("...failed case .. " + deviceUUID + "..."+ userCountMap.get(actualUserName));
			if(userCountMap.get(actualUserName)!=null) {
				logger.debug("...failed case .. " + deviceUUID + "..." + userCountMap.get(actualUserName).getCount());
				decreOdbCount(userCountMap.get(actualUserName).getCount(),actualUserName);
			}
		}
		if (userCountMap.size() > 500) {
			removeOldUser();
		}
		return fileStatusElement;
	}
	
	public FileStatusElement uploadToOneDriveUsingGraph(
			PciAuthorizationTokenElement pciTokenElement,File encryptedFile,String uplodingFileName,String driveId,String storagePath,OkHttpClient okHttpClient) {

		User user = utilService.getUserInfoByName(1,
				pciTokenElement.getUserName());
		// Uploads straight to the storage path the caller gives, using the user's email. No folder
		// counter is read or changed.
		String emailId = user.getEmailId();
	
		FileStatusElement elementAfterUpload = graphUploadService.uploadToOneDriveUsingGraph(pciTokenElement.getAccessToken(),
				pciTokenElement, encryptedFile,uplodingFileName,emailId,user.getUserName(),storagePath,okHttpClient);
		
		return elementAfterUpload;
	}

	/**
	 * This method will decrement the count for a user in case of failure
	 */
	private synchronized void decreOdbCount(int count,String actualUserName) {
		// Sets the counter to the passed value minus one, for example 37 becomes 36. If the user
		// was evicted in the meantime, nothing happens.
		if(userCountMap.get(actualUserName)!=null) {
		userCountMap.get(actualUserName).setCount(count - 1);
		}
	}

	/**
	 * This method will set the count for user element
	 */
	private void setCountForUser(PciAuthorizationTokenElement pciTokenElement,
			boolean isSync, String userName, boolean isOdbApiCallRequired,String emailId,String deviceUUID,String actualUserName) {

		// Makes sure a lock object exists for this email so concurrent uploads for the same
		// account run their remote count checks one at a time.
		if(!userObjectMap.containsKey(emailId))
		{
		Object object = new Object();
		userObjectMap.put(emailId, object);
		}
		Object obj = userObjectMap.get(emailId);
		logger.debug(obj + "..... obj synchronized ....." + emailId+"..isOdbApiCallRequired.."+isOdbApiCallRequired);

		if (isOdbApiCallRequired) {
			synchronized (obj) {
				// Checked again under the lock, so only the first waiting thread that needs a
				// refresh makes the remote call.
				if (isODBCountApiCallReq(emailId)) {
					int count = getCountOFFilesInFolder(pciTokenElement,
							userCountMap.get(actualUserName).getPath(),deviceUUID);
					// A zero or negative remote count, for example for a folder not created yet,
					// falls back to the cached count.
					if (count <= 0) {
						count = userCountMap.get(actualUserName).getCount();
					}
					updateOdbCount(isSync,
							userName, count,emailId,pciTokenElement,deviceUUID,actualUserName);
				} else {
					updateOdbCount(isSync, userName,
							userCountMap.get(actualUserName).getCount(),emailId,pciTokenElement,deviceUUID,actualUserName);
				}
			}
			logger.debug("INSID isOdbApiCallRequired.....");
		} else {
			// No refresh is due, so the cached count is advanced directly.
			updateOdbCount(isSync, userName,
					userCountMap.get(actualUserName).getCount(), emailId,pciTokenElement,deviceUUID,actualUserName);
		}
	}
	/**
	 * Graph variant of setCountForUser that uses the Graph folder count and
	 * updateOdbCountUsingGraph.
	 */
	private void setCountForUserUsingGraph(PciAuthorizationTokenElement pciTokenElement,
			boolean isSync, String userName, boolean isOdbApiCallRequired,String emailId,String deviceUUID,String actualUserName,User user) {

		if(!userObjectMap.containsKey(emailId))
		{
		Object object = new Object();
		userObjectMap.put(emailId, object);
		}
		Object obj = userObjectMap.get(emailId);
		logger.debug(obj + "..... obj synchronized ....." + emailId+"...odbcall required..."+isOdbApiCallRequired);

		if (isOdbApiCallRequired) {
			synchronized (obj) {
				if (isODBCountApiCallReq(emailId)) {
					int count = getCountOFFilesInFolderUsingGraph(emailId,deviceUUID,
							userCountMap.get(actualUserName).getPath(),user);
					if (count <= 0) {
						count = userCountMap.get(actualUserName).getCount();
					}
					updateOdbCountUsingGraph(isSync,
							userName, count,emailId,pciTokenElement,deviceUUID,actualUserName,user);
				} else {
					updateOdbCountUsingGraph(isSync, userName,
							userCountMap.get(actualUserName).getCount(),emailId,pciTokenElement,deviceUUID,actualUserName,user);
				}
			}
			logger.debug("INSID isOdbApiCallRequired.....");
		} else {
			updateOdbCountUsingGraph(isSync, userName,
					userCountMap.get(actualUserName).getCount(), emailId,pciTokenElement,deviceUUID,actualUserName,user);
		}
	}

	/**
	 * This method will remove the oldest user based upon the timestamp in the
	 * userCountMap
	 */
	private void removeOldUser() {
		// Snapshots each user's last-use time, then picks the single oldest entry.
		Map<String, Long> userMap = new HashMap<>();

		for (Map.Entry<String, UserOdbElement> entry : userCountMap.entrySet()) {
			String key = entry.getKey();
			UserOdbElement userOdbElement = entry.getValue();
			userMap.put(key, userOdbElement.getTimeMillis());
		}
		// Collections.min needs a non-empty map. Its only caller runs this when the map holds more
		// than 500 entries.
		String userToBeRemoved = Collections.min(userMap.entrySet(), new Comparator<Map.Entry<String, Long>>() {
			@Override
			public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
				return Long.compare(o1.getValue(), o2.getValue());
			}
		}).getKey();
		if (!StringUtils.isEmpty(userToBeRemoved)) {
			Long oldestTimeStamp = userMap.get(userToBeRemoved);
			// 5 × 60 × 1000 = 300000 ms. The oldest user is removed only if idle longer than that,
			// so a burst of active users can keep the map above 500.
			int fiveMinsInactivePeriod = 5 * 60 * 1000;
			if ((oldestTimeStamp != null)
					&& System.currentTimeMillis() > (oldestTimeStamp + fiveMinsInactivePeriod)) {
				logger.debug("removing user .... " + userToBeRemoved);
				userCountMap.remove(userToBeRemoved);
			}
		}
	}

	private int getCountOFFilesInFolder(
			PciAuthorizationTokenElement pciTokenElement,
			String lastCloudStoragePath,String deviceUUID) {

		// Counts files through the upload service rather than Graph. Used by the non-Graph counter
		// methods.
		return oneDriveUploadService.getCountOfFilesInFolder(pciTokenElement,
				lastCloudStoragePath,deviceUUID);
	}

	/**
	 * Returns the user's stored sync path when isSync is true, otherwise the stored backup path,
	 * and "1" when the chosen one is empty. Only userName is used, and only for logging.
	 */
	private synchronized String checkOneDriveStoragePath(String cloudName,
			String userName, boolean isSync,User user) {
		String cloudStoragePath = "1";
		if (isSync) {
			if (!StringUtils.isEmpty(user.getCloudSyncStoragePath())) {
				cloudStoragePath = user.getCloudSyncStoragePath();
			}
		} else {
			if (!StringUtils.isEmpty(user.getCloudBkpStoragePath())) {
				cloudStoragePath = user.getCloudBkpStoragePath();
			}
		}
		if (StringUtils.isEmpty(cloudStoragePath)) {
			cloudStoragePath = "1";
		}

		logger.debug(userName
				+ "Inside check onedrivepath>>>>>>>>>>>>" + cloudStoragePath);

		return cloudStoragePath;
	}

	/**
	 * Returns the storage path to use; once a folder holds MAX_FILE_COUNT files
	 * it moves on to the next numbered folder, rolling over after folder 900
	 */
	private String checkOneDriveStoragePathAndCount(
			ArrayList<Integer> folderNameList, int count) {
		// countTemp mirrors the count after the move (reset to 0, then plus one) but is only
		// logged. The returned path is the sole result.
		int countTemp = count;
		int lastFolder;
		int previousFolder;
		String cloudStoragePath = "";
		int folderDepthSize = folderNameList.size();
		// folderNameList must hold at least one element. splitPathAndGetFolderDepth always returns
		// at least one.
		int folderValue = folderNameList.get(0);

		// Single-level paths up to 900 step within the top level. For example, "5" with 4000 files
		// gives "6", while "900" with 4000 files switches to the two-level "1/1".
		if (folderDepthSize == 1 && folderValue <= 900) {
			logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);
			if (countTemp < MAX_FILE_COUNT) {
				cloudStoragePath = String.valueOf(folderValue);
				logger.debug("Folder DEpth Size 1 folder value count less than 500>>>>>>."
						+ countTemp);
			} else {
				if (folderValue < 900) {
					countTemp = 0;
					// The list is updated in place as well as returned as a path, so a caller
					// holding the list sees the new folder number.
					folderNameList.set(0, folderValue + 1);
					cloudStoragePath = String.valueOf(folderValue + 1);
					logger.debug("count >= MAX_FILE_COUNT ........... "
							+ cloudStoragePath);
				} else if (folderValue >= 900) {
					folderNameList.clear();
					countTemp = 0;
					folderNameList.add(0, 1);
					folderNameList.add(1, 1);
					cloudStoragePath = "1/1";
					logger.debug("folderValue >= 900 ........... "
							+ cloudStoragePath);
				}
			}
			countTemp = countTemp + 1;
		} else {
			// Two or more levels (or a single value above 900) are handled by their last two
			// parts. For example, "1/2/3" under the limit comes back as "2/3", and a single "901"
			// becomes "1/1".
			lastFolder = folderNameList.get(folderDepthSize - 1);
			previousFolder = 0;
			if (folderDepthSize > 1) {
				previousFolder = folderNameList.get(folderDepthSize - 2);
			}

			if (lastFolder <= 900) {
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = String.valueOf(previousFolder + "/"
							+ lastFolder);
					logger.debug("else count < MAX_FILE_COUNT ........... "
							+ cloudStoragePath);
				} else {
					// The last level increments up to 900, for example "3/12" with 4000 files
					// gives "3/13". At 900 it wraps to 1 and the parent goes up by one, so "3/900"
					// gives "4/1".
					if (lastFolder < 900) {
						countTemp = 0;
						folderNameList.set(folderDepthSize - 1, lastFolder + 1);
						lastFolder = lastFolder + 1;
						cloudStoragePath = String.valueOf(previousFolder + "/"
								+ lastFolder);
						logger.debug("else count >= MAX_FILE_COUNT ........... "
								+ cloudStoragePath);
					} else if (lastFolder >= 900) {
						countTemp = 0;
						folderNameList.set(folderDepthSize - 1, 1);
						if (folderDepthSize > 1) {
							folderNameList.set(folderDepthSize - 2,
									(previousFolder + 1));
						}
						previousFolder = previousFolder + 1;
						cloudStoragePath = (previousFolder + "/" + 1);
						logger.debug("else lastFolder >= 900 ........... "
								+ cloudStoragePath);
					}
				}
			} else if (lastFolder >= 900) {
				countTemp = 0;
				folderNameList.set(folderDepthSize - 1, 1);
				if (folderDepthSize > 1) {
					folderNameList.set(folderDepthSize - 2,
							(previousFolder + 1));
				}
				previousFolder = previousFolder + 1;
				cloudStoragePath = (previousFolder + "/" + 1);
				logger.debug("else lastFolder >= 900 ........... "
						+ cloudStoragePath);
			}
			countTemp = countTemp + 1;
		}

		logger.debug("4000 max size " + cloudStoragePath
				+ " endo of method ........" + countTemp);
		return cloudStoragePath;
	}

	private ArrayList<Integer> splitPathAndGetFolderDepth(
			String cloudStoragePath) {
		ArrayList<Integer> pathListNumbers = new ArrayList<Integer>();
		if (!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath.split("/");
			for (String path : pathList) {
				// Each path part must be a decimal integer. "3/12" gives [3, 12], and a
				// non-numeric part throws NumberFormatException.
				pathListNumbers.add(Integer.parseInt(path));
			}
		}

		else {
			// An empty path is treated as folder 1, matching the "1" default used elsewhere.
			pathListNumbers.add(1);
		}

		return pathListNumbers;
	}

	public FileStatusElement deleteFromODB(
			PciAuthorizationTokenElement pciTokenElement,
			String fileNameTodownload, String lastStoragePathForSameFile,
			String deviceUUID) {

		// Delegates to the upload service, which deletes the file from the given path under the
		// device's folder.
		return oneDriveUploadService.deleteFileFromODB(pciTokenElement,
				fileNameTodownload, lastStoragePathForSameFile, deviceUUID);

	}

	public void updateBkpOverviewForDeletedFiles(int cloudId,
			String deviceUUID, Long deletedFileSize) {
		logger.debug(".....processing for thread...."+Thread.currentThread().getName());
		try {
			// A deleted size is recorded as a negative change, for example 2048 becomes -2048. The
			// other three size columns are passed as null.
			long updatedSize = -deletedFileSize;
			logger.debug(deviceUUID+"....updateBkpOverviewForDeletedFiles%%......"+updatedSize+"...rem..."+updatedSize);
			backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID,
					updatedSize, null, null, null);
		}
		catch(Exception e)
		{
			logger.error("...Exception :"+e.getMessage());
		}
		catch(Error ee)
		{
			logger.error("...Exception :"+ee.getMessage());
		}
	}
	
	public void updateSizeInDeviceBackupOverview(int cloudId, String deviceUUID,
			Long sizeToUpdatePG, Long sizeToUpdateInCloud, Long latestVersionSize, Long pgCompressedSize) {
		logger.debug(".....processing for thread...."+Thread.currentThread().getName()+" sizeToUpdatePG "+sizeToUpdatePG+" sizeToUpdateInCloud "+sizeToUpdateInCloud+" latestVersionSize "+latestVersionSize+" pgCompressedSize "+pgCompressedSize);
		// Unlike the delete variant, failures from the DAO reach the caller.
		backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID,
				sizeToUpdatePG, sizeToUpdateInCloud, latestVersionSize, pgCompressedSize);

	}

	public FileStatusElement deleteFromODBUsingGraph(PciAuthorizationTokenElement pciTokenElement,
			String fileName, String cloudStoragePath, String deviceUUID,String driveId) {
		
		// Graph counterpart of deleteFromODB, addressing the file through the given drive id.
		return graphUploadService.deleteFileFromODB(pciTokenElement,
				fileName, cloudStoragePath, deviceUUID,driveId);
	}

	/**
	 * Mutable per-user entry in userCountMap. Being an inner class, each instance keeps a
	 * reference to its OneDriveUtil.
	 */
	public class UserOdbElement {

		public UserOdbElement(Integer count, Long timeMillis, String path) {
			this.count = count;
			this.timeMillis = timeMillis;
			this.path = path;
		}
		/**
		 * count is the expected number of files in path including the current upload. timeMillis
		 * is the last use, read by removeOldUser. path is the numbered folder, for example "3/12".
		 */
		Integer count;
		Long timeMillis;
		String path;
		public Integer getCount() {
			return count;
		}
		public void setCount(Integer count) {
			this.count = count;
		}
		public Long getTimeMillis() {
			return timeMillis;
		}
		public void setTimeMillis(Long timeMillis) {
			this.timeMillis = timeMillis;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}

	}
	
	
	private static String convertedValue(DecimalFormat twoDecimalForm,
			String value) {
		double totRam = Double.parseDouble(value);
		// The parsed value is divided by 1024 and labelled MB. For example, "2048" with a "0.00"
		// format gives "2.00 MB". The gb and tb values do not affect the result.
		double mb = totRam / (1024.0);
		double gb = totRam / (1024.0 * 1024);
		double tb = totRam / (1024.0 * 1024 * 1024);
		String lastValue = twoDecimalForm.format(mb).concat(" MB");
		return lastValue;

	}

	private static String formatFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// digitGroups is the whole power of 1024 in size. For example, 1536 gives floor(1.058) =
		// 1, so 1536 / 1024 shows as "1.5 KB". The units array covers sizes below 1024^5 bytes.
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	private static String getValue(String load) {
		Pattern p = Pattern.compile("(\\d+)");
		System.out.println("..inside getval...."+load);
		Matcher m = p.matcher(load);
		String value = "";
		// Keeps the last run of digits, for example "load 12 of 340" gives "340". Input with no
		// digits gives "".
		while (m.find()) {
			value = m.group(1);
		}
		return value;

	}
	
	private RetryPolicy<String> getRetryPolicy() {
		logger.debug("retryService:"+retryService);
		// Loads the retry policy row for id 1 with an empty key and turns it into a Failsafe
		// policy. The drive id listeners are then added to this policy object.
		RetryPolicyTable policyTable  = retryService.getRetryPolicyTable(1, "");
		RetryPolicy<String> retryPolicy = retryService.valueOf(policyTable);
		return retryPolicy;
	}
}
