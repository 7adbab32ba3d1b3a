/*
 * Downloads files from a user's OneDrive document library through Microsoft Graph and returns the
 * body of a 200 response wrapped in a BufferedInputStream; otherwise it returns null, and the
 * Failsafe path throws BaseException when an exception escapes.
 * downloadFileFromOneDriveWithPriority keeps its state in an Office365DownloadServiceImplData
 * holder, and its Failsafe retry predicates both decide whether to retry and rewrite that holder's
 * account, drive, token and URL before the next attempt. downloadFileFromOneDrive uses Apache
 * HttpClient and, on a 404, tries the user's other device folders, then no device folder, then
 * retryDownloadFileFromOneDrive, which walks a fixed sequence of alternative folder paths. Each
 * path joins a per-device folder name hashed from the device UUID, a numeric cloud storage path
 * and the file name, inside the drive whose web URL ends in PB; getPBFolderItemIdWithErrorCode
 * creates that library when it is absent.
 */
package com.pg.service.impl;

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
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.ChunkFile;
import com.pg.element.FileDownloadElement;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.BaseException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.GraphDownloadService;
import com.pg.service.RetryService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.event.ExecutionAttemptedEvent;
import net.jodah.failsafe.function.CheckedSupplier;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton, so the autowired DAOs and the retry service are shared by every call. Download
 * state lives in locals and in the per-call data holder, not in fields.
 */
@Service
public class GraphDownloadServiceImpl implements GraphDownloadService {

	private static Logger logger = LoggerFactory.getLogger(GraphDownloadServiceImpl.class);	
	/**
	 * Buffer size in bytes for every BufferedInputStream this class returns. It sets only the
	 * in-memory buffer and does not split the download.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	/**
	 * Supplies the OneDrive folder name for cloud id 1 and reloads Graph token elements when a
	 * request gets a 401.
	 */
	@Autowired
	private Office365Dao office365Dao;
	
	@Autowired
	private UtilDao utilDao;
	
	/**
	 * Used only by downloadFileFromOneDrive to list the user's other devices after a 404.
	 */
	@Autowired
	private DeviceDao deviceDao;
	
	/**
	 * Supplies the retry policy table and the lookup account list for the Failsafe download path,
	 * and maps a OneDrive folder name back to a user name.
	 */
	@Autowired
	private RetryService retryService;

	/**
	 * Prefix of the Authorization header; the trailing space separates it from the access token.
	 */
	private static final String BEARER = "Bearer ";

	/**
	 * The two setters replace the injected DAOs; utilDao and retryService have no setter and stay
	 * as injected.
	 */
	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	/**
	 * Looks up the encryption key row for the cloud id and time stamp and returns its salt key, or
	 * an empty string when no row is found.
	 */
	public String getKeyForDecrypt(int cloudId, long timeStamp) {
		EncryptionKey encryptionKey = utilDao.getKeyForDecrypt(cloudId,
				timeStamp, "");
		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			encryptionKeyVal = encryptionKey.getSaltKey();
			logger.debug("Recieved salt key  for file ..... ");
		}
		return encryptionKeyVal;
	}

	/**
	 * Builds a new Graph client on every call, authenticated with the configured client id, secret
	 * and tenant, and asks for the Graph .default scope. Callers that use it, such as
	 * retryDownloadFileFromOneDrive, pay for a fresh client each time.
	 */
	private GraphServiceClient<okhttp3.Request> getGraphClient() {
		String authorityHost = "https://login.microsoftonline.com";
		logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());
		GraphServiceClient<okhttp3.Request> graphClient = null;
		// The proxy branch is taken only when a proxy host is configured and the port is non-zero;
		// proxy user and password are not checked here.
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
			logger.debug("....using proxy latest......");
			InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(),
					PCHelperConstant.getProxyPort());
			logger.debug("....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost()
					+ "..pwd..." + PCHelperConstant.getProxyPort());

			// The proxy is set twice: once in the Azure credential options, so the token request
			// goes through it, and again on the OkHttp client, so the Graph calls do as well.
			com.azure.core.http.ProxyOptions proxyOptions = new com.azure.core.http.ProxyOptions(
					ProxyOptions.Type.HTTP,
					new java.net.InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
			HttpClientOptions clientOptions = new HttpClientOptions();
			clientOptions.setProxyOptions(proxyOptions);
			logger.debug("....using proxy latest before createDefault 2a with host latest");

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).proxyOptions(proxyOptions).authorityHost(authorityHost)
					.build();
			List<String> scopes = new ArrayList<String>();
			scopes.add("https://graph.microsoft.com/.default");
			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);
			okhttp3.OkHttpClient httpClient = null;
			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
			logger.debug("....using proxy latest before createDefault 3a");
			// Starts from the Graph SDK's default OkHttp client, which already carries the auth
			// provider, and adds the proxy plus the proxy authenticator defined in
			// GraphUploadServiceImpl.
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().proxy(proxy)
					.proxyAuthenticator(GraphUploadServiceImpl.PROXY_AUTHENTICATOR).build();
			logger.debug("....using proxy latest before createDefault 4");
			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
					.httpClient(httpClient).buildClient();
			logger.debug("....using proxy latest before createDefault 5");
		} else {
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).authorityHost(authorityHost).build();
			List<String> scopes = new ArrayList<String>();
			scopes.add("https://graph.microsoft.com/.default");
			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);
			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider).buildClient();
		}
		// Both branches point the client at the configured Graph base URL instead of the SDK
		// default.
		graphClient.setServiceRoot(PCHelperConstant.getGraphBaseUrl());
		return graphClient;

	}

	/**
	 * Reads the text after the last slash of a drive's web URL and matches it to PB ignoring case;
	 * for example, a URL ending in /pb gives true and one ending in a slash gives an empty name
	 * and false. A null URL throws inside the try and is logged as false.
	 */
	private static boolean isPBDrive(String webUrl) {
		boolean pbDrive = false;
		try {
			String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
			if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
				pbDrive = true;
			}

		} catch (Exception e) {
			logger.error(webUrl + "...unable to get drive .... " + e.getMessage());
			pbDrive = false;
		}
		return pbDrive;
	}

	/**
	 * Reads only the first page of the user's drives. When several drives match, the last one
	 * wins. It returns an empty string when none match or when Graph throws a
	 * GraphServiceException.
	 */
	public static String getPBFolderItemId(GraphServiceClient graphClient, String emailId) {
		String pbFolderItemId = "";

		try {
			final UserRequestBuilder users = graphClient.users(emailId);
			final DriveCollectionRequestBuilder drives = users.drives();
			final DriveCollectionRequest buildRequests = drives.buildRequest();
			final DriveCollectionPage DriveCollectionPages = buildRequests.get();

			for (Drive drive : DriveCollectionPages.getCurrentPage()) {

				if (isPBDrive(drive.webUrl)) {
					pbFolderItemId = drive.id;
				}
			}
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException", e);

		}

		return pbFolderItemId;
	}

	/**
	 * Failsafe-driven download. It resolves the account and drive, builds a Graph path URL, then
	 * repeats the download under the retry policy. After each 404 it switches the token to the
	 * next untried lookup account until a 200 arrives or the lookup list is used up. Returns null
	 * for any other final status. Any exception becomes a BaseException.
	 */
	@Override
	public BufferedInputStream downloadFileFromOneDriveWithPriority(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, String userName, String driveId, User user, FileStatusElement fileStatusElement,
			GraphServiceClient<okhttp3.Request> graphClient,
			okhttp3.OkHttpClient okHttpClient) {
		
		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;		
		BufferedInputStream bufferedInputStream = null;
		/******  
		 * Graph download compatible in SP
		 ******/
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();		
		// One data holder per call carries the proxy settings, Graph client, account, token, drive
		// id, item id and URL. Both retry predicates and every Failsafe supplier below read and
		// change this same object.
		Office365DownloadServiceImplData downloadServiceImplData = new Office365DownloadServiceImplData( proxyUserName,  password,  host,  port);
		downloadServiceImplData.setGraphClient(graphClient);
		// The driveId argument is replaced at once by the one on fileStatusElement, so the value
		// passed in is never used.
		driveId = fileStatusElement.getDriveId();
		// The encoded name is taken from the chunk file's fSPath; the 404 search later tries it
		// before the plain file name.
		fileStatusElement.setEncodedFileName(chunkFile.getfSPath());
		logger.debug(fileStatusElement.isCalculateEncodedNameOldWay() + "--is old way encoded name....using new restore retries new....... driveId:::" + fileStatusElement.getDriveId());
		logger.debug("chunkFile cloud storahe" + chunkFile.getCloudStoragePath());

		try {
			boolean breakLoop = true;
			List<String> triedDeviceUUIDs = new ArrayList<String>();
			triedDeviceUUIDs.add(deviceUUID);
			List<String> triedOdbLookupIds = new ArrayList<String>();
			FileDownloadElement result = null;
			
			// Both policies come from the same table row, so the download and the drive-id lookup
			// share one retry count and delay setting.
			RetryPolicyTable policyTable = retryService.getRetryPolicyTable(1, "");
			RetryPolicy<FileDownloadElement> retryPolicy = retryService.valueOf(policyTable);
			RetryPolicy<String> getDriveId = retryService.valueOf(policyTable);
			logger.debug( "..beforesetting accountid ..." + downloadServiceImplData.getAccountId());
			// The drive-id predicate must be registered before any Failsafe call uses getDriveId,
			// including the one made while the download predicate handles a 404.
			setRetriesToGetDriveId(getDriveId, downloadServiceImplData, user);
			logger.debug( "..aftersetting accountid ..." + downloadServiceImplData.getAccountId());
			// When the holder still has no account, the login is chosen by priority. The email
			// comes first, then the OneDrive login id, then the destination login id, and each
			// later non-empty value overrides the one before. With both logins set, the
			// destination login is used.
			if(StringUtils.isEmpty(downloadServiceImplData.getAccountId())) {
				String emailId = user.getEmailId();
				if (!StringUtils.isEmpty(user.getOdbLoginId())) {
					emailId = user.getOdbLoginId();
				}
				if (!StringUtils.isEmpty(user.getDestOdbLoginId())) {
					emailId = user.getDestOdbLoginId();
				}
				downloadServiceImplData.setAccountId(emailId);
				downloadServiceImplData.setUserName(user.getUserName());
			}
			// Registers the download predicate. It captures user, fileNameTemp and
			// fileStatusElement, so its 404 handling can search for the file and rewrite the URL
			// between attempts.
			setRetriesToExecuteDownload(downloadServiceImplData, retryPolicy, getDriveId, user, fileNameTemp, fileStatusElement);
			logger.debug( "..aftersetting accountid2 ..." + downloadServiceImplData.getAccountId());
			
			String pbFolderName = office365Dao.getOdbFolderName(1);
			String userNameInPath = "";
			if (!StringUtils.isEmpty(deviceUUID)) {
				userNameInPath = getUniqueODUserFolder(deviceUUID);
				logger.debug(deviceUUID+ "....device unique id ....... " + userNameInPath);
			}

			// A chain of URL assignments follows, and only the one made after the drive id is
			// settled is stored on the holder. The earlier values matter only through the
			// userNameInPath and account id they leave behind.
			String downloadurl = PCHelperConstant.getLibraryDownloadUrl( PCHelperConstant.getMSSharePointUrl(),
					fileNameTemp, downloadServiceImplData.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
			// migrated users keep their files under the migrated folder name
			if (!StringUtils.isEmpty(user.getMigratedFolderName())) {
				// For a migrated user the device folder goes under the migrated folder, so with
				// migrated folder m and device folder abc the path part becomes m/abc. The account
				// switches to the destination login.
				userNameInPath = user.getMigratedFolderName() + "/" + userNameInPath;
				downloadServiceImplData.setAccountId(user.getDestOdbLoginId());
				downloadurl = PCHelperConstant.getLibraryDownloadUrl( PCHelperConstant.getMSSharePointUrl(),
						fileNameTemp, downloadServiceImplData.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
				logger.debug("....migrated user.... " + userNameInPath);
			}else {
				downloadurl = PCHelperConstant.getLibraryDownloadUrl( PCHelperConstant.getMSSharePointUrl(),
						fileNameTemp, downloadServiceImplData.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
				
				downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp); 
			}
			// Drive-id resolution: an empty id on fileStatusElement, or a local id of 404 (the
			// error code stored by the lookup helpers), falls back to the user's saved drive id.
			downloadServiceImplData.setDeviceUUID(deviceUUID);
			// get driveId if not come as part of the call
			if (StringUtils.isEmpty(fileStatusElement.getDriveId())
					|| "404".equalsIgnoreCase(driveId)) {
				driveId = user.getOdbDriveid();
				fileStatusElement.setDriveId(driveId);
				logger.debug(downloadServiceImplData.getAccountId()
						+ "...driveid is empty so assigningb...:" + driveId);
				// When the saved id is also empty or 404, the drive is looked up for the current
				// account. Only a real id is written back to the user and persisted with
				// updateAzureProperties, so a 404 code is never stored.
				if (StringUtils.isEmpty(driveId) || "404".equalsIgnoreCase(driveId)) {
					driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(
							downloadServiceImplData.getAccountId());
					logger.debug("%%%%%%%%%%%%%%%%%%%%test%%%%%%%%%%%%%%%%%%" + driveId);
					if (!StringUtils.isEmpty(driveId) && !"404".equals(driveId)) {
						user.setOdbDriveid(driveId);
						logger.debug(user.getOdbDriveid()
								+ "%%%%%%%%%%%%%^^^%%%%%%%%%%%%%%%%%%%%%%%%%" + user.getAzureUniqueId());
						utilDao.updateAzureProperties(1,
								user.getUserName(), driveId);
					}
				}
			}
			// The holder gets the drive id held by fileStatusElement, while the local driveId
			// builds the URL below.
			setDriveId(fileStatusElement.getDriveId(), downloadServiceImplData);
			// When the encoded name is flagged as the one that was found, the URL uses it;
			// otherwise it uses the plain file name.
			if (fileStatusElement.isCalculateEncodedNameOldWay()) {
				downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), 
						fileStatusElement.getEncodedFileName());
			}else {
				downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);
			}
			logger.debug("...download under .... " + downloadurl);
			downloadServiceImplData.setDownloadUrl(downloadurl);

			// Each pass runs one full Failsafe download. A 404 that finds an untried lookup
			// account sets breakLoop to false and runs another pass. Every other outcome ends the
			// loop.
			do {
				driveId = downloadServiceImplData.getDriveId();
				breakLoop = true;
				downloadServiceImplData.setGraphClient(graphClient);
				// The Failsafe return value is discarded; the outcome is read from the holder on
				// the next line.
				executeDownloadWithFailSafe(downloadServiceImplData, retryPolicy);
				result = downloadServiceImplData.getFileDownloadElement();
				int responseCode = result.getDownloadStatuscode();
				logger.debug("Retry Response status code: " + responseCode);
				// On 200 the holder's stream is wrapped and returned. The caller owns that stream
				// and must close it.
				if (responseCode == 200) {
					InputStream inputStream = result.getInputStream();
					bufferedInputStream = new BufferedInputStream(
							inputStream, BUFFER_CHUNK_SIZE);
				} else if (responseCode == 404) {
					// try the next untried lookup account, one per pass
					List<OdbIdLookup> odbIdstoLookup = retryService.getOdbIdsForLookup(1);
					// One untried lookup account is used per pass. triedOdbLookupIds stops it from
					// being used again, so the loop ends once every listed id has been tried and
					// 404 still comes back.
					logger.debug("odb od look up done.." + odbIdstoLookup.size());
					for (OdbIdLookup odbIdLookup : odbIdstoLookup) {
						if (triedOdbLookupIds.contains(odbIdLookup.getOdbLoginId())) {
							continue;
						}
						logger.debug("odb id look up...." + odbIdLookup.getOdbLoginId());
						triedOdbLookupIds.add(odbIdLookup.getOdbLoginId());
						// The lookup account goes on the existing token element, and the drive id
						// is then fetched under the getDriveId policy, whose 401 handling may swap
						// in a reloaded token.
						downloadServiceImplData.getToken().setAccountId(odbIdLookup.getOdbLoginId());
						getDriveIdWithFailSafe(downloadServiceImplData, getDriveId);
						setToken( downloadServiceImplData.getToken(), downloadServiceImplData );
						fileStatusElement.setFileOwner(odbIdLookup.getUserName());
						logger.debug(fileStatusElement.getFileOwner() + "file owner after odb look up new email drive id.." +  downloadServiceImplData.getDriveId());
						// breakLoop set to false asks for one more download pass with the new
						// account and drive.
						breakLoop = false;
						break;
					}
				}

			} while (!breakLoop);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(
					"Exception While Downloading File From One Drive :", e);
			// Every exception, including the one Failsafe raises when retries give up, is logged
			// and turned into this single BaseException.
			throw new BaseException( "exception retrycount reaches max try");
		}

		// Null unless a pass got a 200.
		return bufferedInputStream;		
	}
	
	
	// Retry rules for the graph download: token expiry, throttling and file lookup on 404
	private void setRetriesToExecuteDownload(Office365DownloadServiceImplData downloadServiceImplData, RetryPolicy<FileDownloadElement> retryPolicy,
			RetryPolicy<String> getDriveId, User user, String fileNameToSearch, FileStatusElement fileStatusElement) {
		// The listener only logs. The retry decision and all state changes happen in
		// handleResultIf below, where returning true marks the result as a failure to retry and
		// false accepts it.
		retryPolicy.onRetry(e -> {
			ExecutionAttemptedEvent event = (ExecutionAttemptedEvent) e;
			Throwable failure = event.getLastFailure();
			logger.debug("Connection error encountered {}", failure.getMessage(), failure);
			logger.debug("Retrying Count:", event.getAttemptCount());
		});
		// A null result is retried. A 200 is accepted. A 401, 429, 503, 404 or any other status is
		// retried after the matching step below has waited or rewritten the holder.
		retryPolicy.handleResultIf((res) ->{
			//check status code
			logger.debug("inside retry handleResultIf...........");
			if (res == null) {
				logger.debug("Result is null so retry...........");
				return true;
			} else if (res instanceof FileDownloadElement) {
				int statusCode = res.getDownloadStatuscode();
				// A 401 waits 60 seconds and resets the account to the OneDrive login, or to the
				// email when that login is empty. Unlike the main method, the destination login is
				// not used here.
				if(statusCode == 401){
					sleepForGivenTime(60000L);
					if(user!=null) {
						if (StringUtils.isEmpty(user.getOdbLoginId())) {
							downloadServiceImplData.setAccountId(user.getEmailId());
						} else {
							downloadServiceImplData.setAccountId(user.getOdbLoginId());
						}
						downloadServiceImplData.setUserName(user.getUserName());
					}
					return true; 
				} else if (statusCode == 429 
						|| statusCode == 503) { 
					//get retry sleep timr
						String value = "3";
						// Throttling and unavailability wait a fixed 3 seconds (3 × 1000 = 3000
						// ms) before the next attempt. No header of the response is read for the
						// delay.
						logger.debug("inside retry.... response code:" + statusCode);
						logger.debug("After getting the sleep value:" + value);
						long waitTime = Long.parseLong(value);
						long millis = waitTime * 1000;
						sleepForGivenTime(millis);
						return true;
						 
			    } else if (statusCode == 404) {
			    	logger.debug("...404 in graph so sleep for 1 min...");
			    	// The file search runs only while no item id has been found. After an item id
			    	// is set, later 404s just retry the item-id URL without searching again.
			    	if(StringUtils.isEmpty(downloadServiceImplData.getFileItemId())) {
			    		String driveId = user.getOdbDriveid();
			    		logger.debug("...user unique id and driveid...." + driveId + "..val..." + user.getAzureUniqueId());

						String userMail = user.getEmailId();
						if (!StringUtils.isEmpty(user.getOdbLoginId())) {
							userMail = user.getOdbLoginId();
						}
						// A missing drive id is looked up for the lowercased login and persisted
						// only when it is a real id, not an empty string or a 404 code.
						if (StringUtils.isEmpty(driveId)) {
							logger.debug(user.getUserName() 
									+ "%%%%%%%%%%%%%%%%%%%%get drive for user mail%%%%%%%%%%%%%%%%%%"
									+ userMail);
							driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(userMail.toLowerCase());
							logger.debug("%%%%%%%%%%%%%%%%%%%%test%%%%%%%%%%%%%%%%%%" + driveId);
							if (!StringUtils.isEmpty(driveId) && !"404".equals(driveId)) {
								user.setOdbDriveid(driveId);
								utilDao.updateAzureProperties(1, user.getUserName(), driveId);
							}
							logger.debug(user.getOdbDriveid() + "%%%%%%%%%%%%%^^^%%%%%%%%%%%%%%%%%%%%%%%%%"
									+ user.getAzureUniqueId());

						}
						// The Azure user id is fetched once and kept on the user; the holder's
						// account is then set to that id instead of the login.
						if (StringUtils.isEmpty(user.getAzureUniqueId())) {
							String azureUniqueId = OneDriveUtil.getUserIdFromAzure(userMail);
							user.setAzureUniqueId(azureUniqueId);
						}
			    		
						
						downloadServiceImplData.setDriveId(driveId);
						downloadServiceImplData.setAccountId(user.getAzureUniqueId());
			    		//if encoded name found try with same
			    		//else if encoded name versus old way file search  - search for new name
			    		//else if fail then search for old way file name
						if (StringUtils.isNotEmpty(fileStatusElement.getEncodedFileName()) 
								&& !fileStatusElement.isCalculateEncodedNameOldWay()) {
							// The first search uses the encoded name, but only when that name is
							// set and not yet flagged as the one in use. Finding it sets the flag,
							// so later URLs use the encoded name.
							getFileItemIdWithFailSafe(downloadServiceImplData, getDriveId, fileStatusElement.getEncodedFileName(), driveId);
							if (StringUtils.isNotEmpty(downloadServiceImplData.getFileItemId())) {
								fileStatusElement.setCalculateEncodedNameOldWay(true);
							}
						} 
						// When the encoded-name search finds nothing, the plain name is searched,
						// and a hit clears the flag so the plain name is used.
						if (StringUtils.isEmpty(downloadServiceImplData.getFileItemId())) {
							getFileItemIdWithFailSafe(downloadServiceImplData, getDriveId, fileNameToSearch, driveId);
							if (StringUtils.isNotEmpty(downloadServiceImplData.getFileItemId())) {
								fileStatusElement.setCalculateEncodedNameOldWay(false);
							}
						}
			    		
			    		logger.debug("...after searchfileitemid....." + downloadServiceImplData.getFileItemId());
						// A found item switches the download to the drive-and-item-id URL. The
						// file owner is taken from the OneDrive folder name the holder reports.
						if (StringUtils.isNotEmpty(downloadServiceImplData.getFileItemId())) {
							downloadServiceImplData.setDownloadUrl(PCHelperConstant.getGraphLibraryDownloadUrlWithItemId(downloadServiceImplData.getDriveId(), downloadServiceImplData.getFileItemId()));
							fileStatusElement.setFileOwner(retryService.getuserNameFromOdbFolderName(1, downloadServiceImplData.getOneDriveUniqueFolderName()));
			    			logger.debug("Search for file successfull so change the download url with item id:" 
									+ downloadServiceImplData.getDownloadUrl() + " &fileOwner:" + fileStatusElement.getFileOwner());
			    		}
			    		
					}
					// Every 404 is retried, whether or not the search found the item.
					return true;
			    } else if (statusCode != 200) {
			    	// Every other non-200 status is retried without waiting.
			    	logger.debug("the status code is neither 200 nor 404 nor 429 401 503 so retry : " + statusCode);
			    	return true;
			    }
		    }
		    // Reached only for a 200 result or one that is not a FileDownloadElement; such results
		    // are accepted.
		    return false;
		});
	}

	
	// Retry rules for the drive id lookup: empty or 404 retries, 401 reloads the token
	private void setRetriesToGetDriveId(RetryPolicy<String> getDriveId, Office365DownloadServiceImplData downloadServiceImplData, User user) {
		// The listener only logs; handleResultIf decides the retry. Any string other than empty,
		// 404 or 401 is accepted as the drive id.
		getDriveId.onRetry(e -> {
			ExecutionAttemptedEvent event = (ExecutionAttemptedEvent) e;
			Throwable failure = event.getLastFailure();
			logger.debug("Connection error encountered {}", failure.getMessage(), failure);
			logger.debug("Retrying Count:", event.getAttemptCount());
		});
		getDriveId.handleResultIf((res) ->{
			//check status code
			logger.debug("inside retry handleResultIf...........");
			// A null or empty result and the string 404 are retried. The lookup helpers return a
			// Graph error code as a string, which is why 404 and 401 are compared as text.
			if (res == null) {
				logger.debug("Result is null so retry...........");
				return true;
			} else if (res instanceof String) {
				//check drive id
				if (StringUtils.isEmpty(res) || res.equalsIgnoreCase("404")) {
					logger.error("get drive id String is empty so retry true");
					return true;
				} else if (res.equalsIgnoreCase("401")){
					// A 401 waits 30 seconds and reloads the token element for the holder's
					// current account. It then applies the same login priority as the main method
					// (email, then OneDrive login, then destination login) before setting the
					// token and retrying.
					logger.debug("401 case drive id inside fail safe:" + res);
					try {
						Thread.sleep(30000L);
					} catch (InterruptedException e1) {
						logger.error("InterruptedException:" + e1);
					}
					PciAuthorizationTokenElement tokenElement = office365Dao.getMSGTokenElement(1,
							downloadServiceImplData.getToken().getAccountId());
					if (user != null) {
						String emailId = user.getEmailId();

						if (!StringUtils.isEmpty(user.getOdbLoginId())) {
							emailId = user.getOdbLoginId();
						}
						if (!StringUtils.isEmpty(user.getDestOdbLoginId())) {
							emailId = user.getDestOdbLoginId();
						}
						tokenElement.setAccountId(emailId);
						tokenElement.setUserName(user.getUserName());
					}
					setToken(tokenElement, downloadServiceImplData);
					return true;
				}
				
				
			} 
		    // Returning false ends the Failsafe loop with the result as it is.
		    return false;
		});
	}

	/**
	 * Runs the holder's Graph download under the given policy. The result is not returned, so
	 * callers read it from the holder.
	 */
	private void executeDownloadWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData, 
			RetryPolicy<FileDownloadElement> retryPolicy) {
		CheckedSupplier<FileDownloadElement> checkedSupplier = new CheckedSupplier<FileDownloadElement>() {
            @Override
            public FileDownloadElement get() throws Throwable {
                return downloadServiceImplData.executeDownloadUsingGraphClient();
            }
        };
        Failsafe.with(retryPolicy).get(checkedSupplier);
	}
	
	/**
	 * Runs the holder's drive lookup under the drive-id policy. Like the other wrappers, it
	 * discards the result and leaves the caller to read the holder.
	 */
	public void getDriveIdWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData, RetryPolicy<String> retryPolicy) {
		CheckedSupplier<String> checkedSupplier = new CheckedSupplier<String>() {
            @Override
            public String get() throws Throwable {
                return downloadServiceImplData.getPBFolderItemId();
            }
        };
        Failsafe.with(retryPolicy).get(checkedSupplier);
	}

	/**
	 * Runs the holder's file search under the drive-id policy, so an empty or 404 result is
	 * retried and a 401 reloads the token. The item id is then read from the holder.
	 */
	private void getFileItemIdWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData,
			RetryPolicy<String> retryPolicy, String fileNameToSearch, String driveId) {
		
		CheckedSupplier<String> checkedSupplier = new CheckedSupplier<String>() {
            @Override
            public String get() throws Throwable {
                return downloadServiceImplData.searchFileItemInOneDrive(fileNameToSearch, driveId);
            }
        };
        Failsafe.with(retryPolicy).get(checkedSupplier);
	}

	/**
	 * Replaces the holder's token element; callers pass the element they want all later requests
	 * to use.
	 */
	private void setToken(PciAuthorizationTokenElement authorizationTokenElementTemp, 
			Office365DownloadServiceImplData downloadServiceImplData) {
		logger.debug("Setting the msg auth token...");
		downloadServiceImplData.setToken(authorizationTokenElementTemp);
	}

	/**
	 * Stores the drive id on the holder; later the download loop reads the drive id back from the
	 * holder.
	 */
	private void setDriveId(String driveId, Office365DownloadServiceImplData downloadServiceImplData) {
		logger.debug("Setting the drive id......" + driveId);
		downloadServiceImplData.setDriveId(driveId);
	}
	
	
	
	

	/**
	 * Apache HttpClient download with one 401 retry. A 404 falls through to other device folders
	 * of the same user, then no device folder, then the path-walking retry. Any other failure or
	 * exception goes straight to the path-walking retry.
	 */
	@Override
	public BufferedInputStream downloadFileFromOneDrive(
			PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, String userName, String driveId, User user,
			GraphServiceClient<okhttp3.Request> graphClient,
			okhttp3.OkHttpClient okHttpClient) {

		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		// Folder name for cloud id 1. It feeds only the library URLs, and each of those is
		// replaced by a Graph URL before any request goes out.
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		
		InputStream stream = null;
		
		HttpResponse result = null;
		// This SharePoint URL and the migrated-user rebuild below are only overwritten. What
		// matters is that the migrated branch changes userNameInPath and the token's account id,
		// both used later.
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(
				authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
				authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
		
		// migrated users keep their files under the migrated folder name
		if (!StringUtils.isEmpty(user.getMigratedFolderName())) {
			// The migrated prefix goes in front of the device folder, and the destination login
			// becomes the token's account, which also changes whose drive is looked up.
			userNameInPath = user.getMigratedFolderName() + "/" + userNameInPath;
			authorizationTokenElementTemp.setAccountId(user.getDestOdbLoginId());
			downloadurl = PCHelperConstant.getLibraryDownloadUrl(
					authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
					authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
			logger.debug("....migrated user.... " + userNameInPath);
		}else {
			downloadurl = PCHelperConstant.getLibraryDownloadUrl(
					authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
					authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
		}
		logger.debug(chunkFile.getFileName() + " .........old style...new path................."+ downloadurl);
		BufferedInputStream bufferedInputStream = null;

		try { 
			//get driveId if not come as part of the call
			if (StringUtils.isEmpty(driveId)) {
				// A missing drive id is read from the first page of the account's drives; it comes
				// back empty when no PB drive is found.
				driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
				logger.debug("...driveid is empty so assigning...");
			}
			downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);
			logger.debug( " .........graph api new download url from helper................." + downloadurl);

			// Returns a real response, or a status-only response when Graph throws; only the
			// status is read unless it is 200.
			result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);
			String tokenUserName = authorizationTokenElementTemp.getUserName();
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug(" Response status code: " + responseCode);
			// A 401 waits 60 seconds and reloads the token by the original element's user name.
			// The download is sent once more only when a token comes back.
			if(responseCode==401){
				logger.debug("inside 401...");
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60000L);
				} catch (InterruptedException ee) { 
				}
				authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1,
						authorizationTokenElement.getUserName());
				if (authorizationTokenElementTemp != null) {
					result = executeDownload(proxyUserName, password, host, port,
							downloadurl, authorizationTokenElementTemp);

					responseCode = result.getStatusLine().getStatusCode();
				}
			}
			// On 200 the entity stream is wrapped without being consumed. The caller must read and
			// close it to free the connection.
			if (responseCode == 200) {
				InputStream inputStream = result.getEntity().getContent();
				result.getEntity().getContentLength();
				bufferedInputStream = new BufferedInputStream(
						inputStream, BUFFER_CHUNK_SIZE);
				logger.debug(tokenUserName + "download url : " + downloadurl);			
			} else if (responseCode == 404) {
				logger.debug("Response code is 404");
				// Tries the same file under each of the user's other device folders.
				List<Device> allDeviceByUserName = deviceDao.getAllDeviceByUserName(1, userName);
				for (Device device : allDeviceByUserName) {
					
					// Skips null devices and the device already tried. When deviceUUID is empty
					// every device is skipped, so control goes straight to the no-device-folder
					// attempt.
					if (device == null || StringUtils.isEmpty(deviceUUID) || device.getDeviceUUID().equalsIgnoreCase(deviceUUID)) {
						continue;
					}
					logger.debug("Retry with other deviceUUID " +  device.getDeviceUUID());
					// The helper returns null on 404, so the loop moves on to the next device; the
					// first stream found ends the loop.
					bufferedInputStream = downloadFileFromOneDriveWithFailedCase(1,
							authorizationTokenElement, fileName, chunkFile, device.getDeviceUUID(), graphClient, okHttpClient);
					if (bufferedInputStream != null) {
						break;
					}
				}
				if (bufferedInputStream == null) {
					logger.debug("After checking in all devices for user stream is null so check without deviceUUID");
					// An empty device UUID gives an empty device folder, so the path has no device
					// part.
					bufferedInputStream = downloadFileFromOneDriveWithFailedCase(1,
							authorizationTokenElement, fileName, chunkFile, "", graphClient, okHttpClient);
					if (bufferedInputStream == null) {
						logger.debug("After checking without deviceUUID stream is empty so call retryDownloadFileFromOneDrive");
						// Last resort for the 404 case, using the original device UUID and the
						// possibly reloaded token.
						bufferedInputStream = retryDownloadFileFromOneDrive(
								authorizationTokenElementTemp, fileNameTemp,
								chunkFile, deviceUUID);
						return bufferedInputStream;
					}
				}
				return bufferedInputStream;
			} else {
				// Any status other than 200 and 404, including a second 401, goes to the
				// path-walking retry.
				bufferedInputStream = retryDownloadFileFromOneDrive(
						authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
			// An exception also hands over to the path-walking retry with the same arguments.
			bufferedInputStream = retryDownloadFileFromOneDrive(
					authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID);
		}

		return bufferedInputStream;
	}

	private InputStream graphapi(ChunkFile chunkFile, String deviceUUID, String fileNameTemp,
			PciAuthorizationTokenElement authorizationTokenElementTemp, String userNameInPath, String proxyUserName,
			String password, String host, int port, InputStream stream, HttpResponse result,
			GraphServiceClient<okhttp3.Request> graphClient, okhttp3.OkHttpClient okHttpClient) throws IOException {
		int responseCode;
		try {			
			String downloadurl = "/me/drive/root:/{item-path}:/content";			
			try { 
				result = executeDownload(proxyUserName, password, host, port,
						downloadurl, authorizationTokenElementTemp);
			} catch (ClientProtocolException e) { 
				logger.error(".... exception......" + e.getMessage() );
			} catch (IOException e) { 
				logger.error(".... exception......" + e.getMessage() ); 
			}
			responseCode = result.getStatusLine().getStatusCode();			
			if (responseCode == 200) {
				result.getEntity().getContent();
				result.getEntity().getContentLength();
			}
		} catch (GraphServiceException e) {
			responseCode = e.getResponseCode();
			logger.error(" ... error trying to download file ..." + e.getResponseCode());
			if (responseCode == 401) {
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60000L);
				} catch (InterruptedException e1) {
				}
				try {
					stream = downloadFile(chunkFile, fileNameTemp, authorizationTokenElementTemp, userNameInPath);
				} catch (GraphServiceException ee) {
					logger.error("... unable to download file after token expiry... " + ee.getResponseCode());
				}
			}

		}
		if (responseCode == 404) {
			stream = downloadFileFromOneDriveWithFailedCase(1,
					authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID, graphClient, okHttpClient);
		} else if (stream == null) {
			logger.debug(".. last attempt ... for download .." + responseCode);
			try {
				stream = downloadFile(chunkFile, fileNameTemp, authorizationTokenElementTemp, userNameInPath);
			} catch (GraphServiceException ee) {
				logger.error("... unable to download file after token expiry... " + ee.getResponseCode());
			}
		}
		return stream;
	}

	/**
	 * Resolves the item by its path under the PB drive with a fresh Graph client, then fetches the
	 * item's content by id. A GraphServiceException from either call reaches the caller.
	 */
	private InputStream downloadFile(ChunkFile chunkFile, String fileNameTemp,
			PciAuthorizationTokenElement authorizationTokenElementTemp, String userNameInPath) {
		GraphServiceClient<okhttp3.Request> graphClient = getGraphClient();
		String driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
		String itemId = "";
		InputStream stream;

		// itemId is always empty here, so the path lookup branch is the one taken.
		if (StringUtils.isEmpty(itemId)) {
			String path = "/drives/" + driveId + "/root:/" + userNameInPath + "/" + chunkFile.getCloudStoragePath()
					+ "/" + fileNameTemp;
			logger.debug("....empty id... " + path);
			DriveItem item = graphClient.customRequest(path, DriveItem.class).buildRequest().get();
			stream = graphClient.drives(driveId).items(item.id).content().buildRequest().get();
		} else {
			stream = graphClient.drives(driveId).items(itemId).content().buildRequest().get();
			System.out.println("...." + stream);
		}

		return stream;
	}

	/**
	 * Sends one authenticated GET to the given URL. The proxy is used only when user, password,
	 * host and a positive port are all set. A GraphServiceException is turned into a status-only
	 * response with no entity.
	 */
	private HttpResponse executeDownload(String proxyUserName, String password, String host, int port, String downloadurl,
			PciAuthorizationTokenElement authorizationTokenElement) throws IOException, ClientProtocolException {
		HttpResponse result;
		try {
			
			final HttpGet httpGet = new HttpGet(downloadurl);
			httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
			// Headers are the same as in retryDownloadFileFromOneDrive; the optional User-Agent
			// below carries the configured decoration value.
			httpGet.addHeader("Accept", "application/json;odata=verbose");
			httpGet.addHeader("Content-Type", "*/*");
			
			if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
				logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());	
			}
			
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0 ) {
				logger.debug(" using proxy ....");
				final CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(
						new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				// The proxy path builds a new client per call with connection reuse turned off and
				// the proxy credentials scoped to that host and port.
				final CloseableHttpClient httpclient = org.apache.http.impl.client.HttpClients
						.custom()
						.setDefaultCredentialsProvider(credsProvider)
						.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
						.build();
				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom()
						.setProxy(proxy)
						.build();
				httpGet.setConfig(config);
				result	= httpclient.execute(httpGet);
			} else {
				logger.debug(" without proxy ....");
				// Without a proxy the client comes from HttpClientUtil.getSSlConnection.
				final HttpClient httpclient = HttpClientUtil.getSSlConnection();
				result	= httpclient.execute(httpGet);
			}
			logger.debug("...Inside execute..." +  result.getStatusLine().getStatusCode());
			// A non-200 body is consumed here, so callers only read the status line. A 200 entity
			// is left open for the caller to stream.
			if (result.getStatusLine().getStatusCode() != 200) {
				EntityUtils.consumeQuietly(result.getEntity());
			}
		} catch (GraphServiceException e) {
			logger.error("... failed graph exception ... " + e.getResponseCode());
			// Builds a response carrying the Graph error code as its status, so callers branch on
			// it the same way as on a real response.
			HttpResponseFactory factory = new DefaultHttpResponseFactory();
			result = factory.newHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, e.getResponseCode(), null), null);
		}
		return result;
	}

	/**
	 * Single-attempt download for one device folder, used by the 404 fallback. It returns null on
	 * 404 so the caller can try the next folder, a stream on 200, and otherwise the result of the
	 * path-walking retry. The cloudId argument is not read.
	 */
	private BufferedInputStream downloadFileFromOneDriveWithFailedCase(int cloudId,
			PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID, GraphServiceClient<okhttp3.Request> graphClient,
			okhttp3.OkHttpClient okHttpClient) {

		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(
					authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
					authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
		
		// This lookup may return an error code such as 404 instead of a drive id, and that text
		// then goes into the URL, so the request fails and takes the retry branches.
		String driveId = getPBFolderItemIdWithErrorCode(graphClient, authorizationTokenElementTemp.getAccountId());
		downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);
		logger.debug(chunkFile.getFileName() + " ............new path................."+ downloadurl);

		BufferedInputStream bufferedInputStream = null;
		
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		
		HttpResponse result = null;
		try {
			 
			// The remaining branches mirror downloadFileFromOneDrive, except that a 401 here hands
			// over to the path-walking retry instead of resending this URL.
			result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);
			String tokenUserName = authorizationTokenElementTemp.getUserName();
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug("Retry Response status code: " + responseCode);
			if (responseCode == 200) {
				InputStream inputStream = result.getEntity().getContent();
				result.getEntity().getContentLength();
				bufferedInputStream = new BufferedInputStream(
						inputStream, BUFFER_CHUNK_SIZE);
				logger.debug(tokenUserName + "download url : " + downloadurl);
			} else if(responseCode == 401){
				logger.debug("inside 401...");
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60000L);
				} catch (InterruptedException ee) {
				}
				// The token is reloaded by the original element's user name; when none comes back,
				// the method returns null.
				authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1,
						authorizationTokenElement.getUserName());
				if (authorizationTokenElementTemp != null) {
					bufferedInputStream = retryDownloadFileFromOneDrive(
						authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID);
				}			
			} else if (responseCode == 404) {
				logger.debug("404 in downloadFileFromOneDriveWithFailedCase for deviceUUID " + deviceUUID + " so return null");
				// Null here tells the device loop in downloadFileFromOneDrive to try the next
				// folder.
				return null;
			} else {
				bufferedInputStream = retryDownloadFileFromOneDrive(
					authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :"
					+ e.getMessage());
			bufferedInputStream = retryDownloadFileFromOneDrive(
					authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID);
		}

		return bufferedInputStream;
	}

	/**
	 * Finds the user by mail and, failing that, by user principal name, keeping the last id from a
	 * one-item page. It then returns the first-page drive whose URL ends in PB. When none is
	 * found, it creates the library and looks it up again. A GraphServiceException returns its
	 * status code as a string, which callers test as 404.
	 */
	public static String getPBFolderItemIdWithErrorCode(GraphServiceClient<okhttp3.Request> graphClient, String emailId) {

		String pbFolderItemId = "";
		try {

			// single quotes are doubled so the id stays inside the OData literal
			String filterValue = StringUtils.replace(emailId, "'", "''");
			List<Option> requestOptions = new ArrayList<Option>();
			// With a login such as a'b the filter becomes mail eq 'a''b'.
			requestOptions.add(new QueryOption("$filter", "mail eq '" + filterValue + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug("..userid is not there..." + userId);
			// The principal-name query runs only when the mail query found no user.
			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<Option>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + filterValue + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}

			}
			
			final UserRequestBuilder users = graphClient.users(userId);
			final DriveCollectionRequestBuilder drives = users.drives();
			final DriveCollectionRequest buildRequests = drives.buildRequest();
			final DriveCollectionPage DriveCollectionPages = buildRequests.get();

			for (Drive drive : DriveCollectionPages.getCurrentPage()) {
				if (isPBDrive(drive.webUrl)) {
					pbFolderItemId = drive.id;
				}
			}

			// After creating the library, the retry uses getPBFolderItemId, which returns an empty
			// string instead of an error code when it fails.
			if (!StringUtils.isEmpty(pbFolderItemId)) {
				return pbFolderItemId;
			} else {
				logger.debug(".....trytocreate pb for email...." + emailId);
				createDriveInsideList(graphClient, emailId);
				return getPBFolderItemId(graphClient, userId);
			}

		} catch (GraphServiceException e) {
			logger.debug(".....driveid error code ...." + e.getResponseCode());
			// The error code is returned as text in place of a drive id, for example 404.
			pbFolderItemId = "" + e.getResponseCode();
			logger.error("error getting drive id for one drive upload", e);

		}

		return pbFolderItemId;
	}

	/**
	 * Pages through the sites visible to the client to find the one whose web URL matches the
	 * user's personal site URL. It then creates a document library named PB in that site. Graph
	 * errors pass to the caller, which catches GraphServiceException.
	 */
	private static void createDriveInsideList(GraphServiceClient<okhttp3.Request> graphClient, String emailId) {
		SiteCollectionPage siteCollectionPage = graphClient.sites().buildRequest().get();
		String siteId = "";
		List<Site> currentPageVal = null;
		// The next-page builder is read before the loop and refreshed after each fetch, so pages
		// are visited in order.
		SiteCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
		String url = PCHelperConstant.getPersonalSite(PCHelperConstant.getMSSharePointUrl(), emailId);
		do {
			currentPageVal = siteCollectionPage.getCurrentPage();
			for (Site site : siteCollectionPage.getCurrentPage()) {
				logger.debug("....insidennn..." + site.webUrl);
				if (!StringUtils.isEmpty(site.webUrl) && site.webUrl.equalsIgnoreCase(url)) {
					siteId = site.id;
					logger.debug(site.webUrl + "..foundsite..." + siteId);
					break;
				}
			}
			// Paging stops at an empty page or when there is no next page. The break in the inner
			// loop only ends the scan of the current page.
			if (currentPageVal.size() > 0 && nextPage != null) {
				siteCollectionPage = nextPage.buildRequest().get();
				nextPage = siteCollectionPage != null ? siteCollectionPage.getNextPage() : null;
			} else {
				break;
			}
		} while (siteCollectionPage != null);

		// create the PB document library in the user's site
		Site site = graphClient.sites(siteId).buildRequest().get();
		logger.debug("..before creating.." + site.name + "...." + site.webUrl);
		// A List with the documentLibrary template creates a document library, which Graph then
		// lists among the user's drives.
		com.microsoft.graph.models.List list = new com.microsoft.graph.models.List();
		list.displayName = "PB";
		list.description = "MY Description";
		ListInfo listInfo = new ListInfo();
		listInfo.template = "documentLibrary";
		list.list = listInfo;
		graphClient.sites(siteId).lists().buildRequest().post(list);
	}

	/**
	 * Retries one file with up to maxRetryCount attempts. Each 404 switches to the next candidate
	 * folder layout, a 401 reloads the token, and any other failure or exception backs off with a
	 * doubling wait. It returns the stream from the first 200, or null when the attempts run out.
	 */
	public BufferedInputStream retryDownloadFileFromOneDrive(
			PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile, String deviceUUID) {

		logger.debug("Retrying file download form ODB");

		String pbFolderName = office365Dao.getOdbFolderName(1);

		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(
				authorizationTokenElementTemp.getSharePointUrl(), fileName,
				authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);

		// A fresh client and drive lookup per call. The drive id is empty when the PB drive is not
		// found, and it is reused for the candidate URLs below.
		GraphServiceClient<okhttp3.Request> graphClient = getGraphClient();
		String driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
		downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileName);
		// Kept so that, after every candidate layout has failed, later attempts go back to the
		// first URL.
		String initialDownloadUrl = downloadurl;

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		BufferedInputStream bufferedInputStream = null;
		String originalPath = chunkFile.getCloudStoragePath();
		
		// Each flag marks one candidate layout as used, so each runs at most once, in the order of
		// the if chain below.
		boolean retry = false;
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean newRetryPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;
		boolean newPathCheckOnly = false;
		int retryCount = 0;
		int newRetryPath = 1;
		// Nine attempts by default. Each existing numbered folder found by the folder probe adds
		// one, so that probe never uses up the budget for the other layouts.
		int maxRetryCount = 9;
		// Backoff starts at 5000 ms and is doubled by sleepForGivenTime, so non-404 failures wait
		// 5 s, then 10 s, then 20 s, and so on.
		long sleepTime = 5000;
		int sleepMultiplier = 1;
		sleepTime = sleepTime * sleepMultiplier;

		// The loop runs while the last attempt asked for a retry and fewer than maxRetryCount
		// failures have been counted; a 200 leaves retry false and ends it.
		do {
			retry = false;
			
			HttpGet httpGet = null;
			// Reset each pass to the original path; it is used only for logging.
			String modifiedPath = chunkFile.getCloudStoragePath();

			 try {
			 logger.debug(downloadurl + "......download path........." +
			 retryCount);
			
			 httpGet = new HttpGet(downloadurl);
			 httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
			 httpGet.addHeader("Accept", "application/json;odata=verbose");
			 httpGet.addHeader("Content-Type", "*/*");
			 HttpResponse result;
			 
			 if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());	
				}
			

					// The request setup repeats executeDownload, with a new client per attempt
					// when the proxy is fully configured.
					if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
							&& port > 0 ) {
						logger.debug(" using proxy ...");
						final CredentialsProvider credsProvider = new BasicCredentialsProvider();
						credsProvider.setCredentials(
								new AuthScope(host, port),
								new UsernamePasswordCredentials(proxyUserName, password));
						final CloseableHttpClient httpclient = org.apache.http.impl.client.HttpClients
								.custom()
								.setDefaultCredentialsProvider(credsProvider)
								.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
								.build();
						HttpHost proxy = new HttpHost(host, port);
						RequestConfig config = RequestConfig.custom()
								.setProxy(proxy)
								.build();
						httpGet.setConfig(config);
						result	= httpclient.execute(httpGet);
					} else {
						logger.debug(" without proxy ...");
						final HttpClient httpclient = HttpClientUtil.getSSlConnection();
						result	= httpclient.execute(httpGet);
					}

					int responseCode = result.getStatusLine().getStatusCode();
					logger.debug("Retry Response status code: " + responseCode);
					// A failed body is consumed so the connection is released before the next
					// attempt.
					if (responseCode != 200) {
						EntityUtils.consumeQuietly(result.getEntity());
					}
					if (responseCode == 200) {
						InputStream inputStream = result.getEntity().getContent();
		
						bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
						logger.debug(originalPath + "...Retry download url : " + downloadurl);
						if (!originalPath.equals(modifiedPath)) {
							logger.debug("....path modified......");
						}
					} else if(responseCode == 401){						
						// A 401 waits the current backoff, doubling it, then a further 60 seconds.
						// It then reloads the token by the original user name before retrying the
						// same URL.
						retry = true;
						retryCount = retryCount + 1;
						sleepTime = sleepForGivenTime(sleepTime);
						logger.debug("inside 401...");
						logger.error(" ... token expired so try after 1 min ... ");
						try {
							Thread.sleep(60000L);
						} catch (InterruptedException ee) {
						}
						authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1,
								authorizationTokenElement.getUserName());						
					} else if (responseCode != 200) {
						// Every other non-200 counts as a failed attempt. A 404 clears the backoff
						// and waits only the 2 seconds below, while other codes wait the doubling
						// backoff.
						retry = true;
						retryCount = retryCount + 1;
						if (responseCode != 404) {
							sleepTime = sleepForGivenTime(sleepTime);
						} else {
							sleepTime = 0;
						}
						logger.debug("..retry attempt for response code ...." + responseCode + "...." + retryCount + "..."
								+ ".." + authorizationTokenElementTemp.getEmailId());
		
						logger.debug("..retry url ...." + downloadurl);
						if (responseCode == 404) {
		
							logger.debug("response code is 404 so sleep for 2 sec..");
							sleepForGivenTime(2000);
							logger.debug("sleep for 2 sec completed..");
		
							// each 404 tries the next alternative folder layout
							if (!increOldStylePath) {
								// First 404 candidate: the cloud path plus one, with no device
								// folder, under a freshly looked-up drive. With cloud path 7 this
								// tries folder 8 at the library root.
								String cloudPath = chunkFile.getCloudStoragePath();
								if (StringUtils.isNotEmpty(cloudPath)) {
									// A non-numeric cloud path makes parseInt throw, and the catch
									// block counts that as a failed attempt with backoff.
									int path = Integer.parseInt(cloudPath);
									cloudPath = "" + (path + 1);
								}
		
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(
										authorizationTokenElementTemp.getSharePointUrl(), fileName,
										authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
								
								graphClient = getGraphClient();
								driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName); 
								
								modifiedPath = cloudPath;
								logger.debug("...increOldStylePath..." + modifiedPath);
								increOldStylePath = true;
							} else if ((!newPathCheckOnly) && (PCHelperConstant.getRetryOdbFolderValue() > 0)) {
								// The next three candidates run only when the configured retry
								// folder value is positive. The first uses that value itself as
								// the folder under the device folder, for example 100.
								String cloudPath = "" + PCHelperConstant.getRetryOdbFolderValue();
		
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName); 
								
								newPathCheckOnly = true;
								modifiedPath = cloudPath;
								logger.debug("...newPathCheck ..." + modifiedPath);
							} else if ((!newPathCheck) && (PCHelperConstant.getRetryOdbFolderValue() > 0)) {
								// Original path plus the configured value under the device folder;
								// with path 7 and value 100 the folder is 107.
								String cloudPath = chunkFile.getCloudStoragePath();
								if (StringUtils.isNotEmpty(cloudPath)) {
									int path = Integer.parseInt(cloudPath);
									cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
								}
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName); 
								newPathCheck = true;
								modifiedPath = cloudPath;
								logger.debug("...newPathCheck ..." + modifiedPath);
							} else if ((!newRetryPathCheck) && (PCHelperConstant.getRetryOdbFolderValue() > 0)) {
								logger.debug("...Inside new logic...");
								// Probes numbered folders value+1, value+2 and onward under the
								// device folder. With value 100 it tries 101, then 102. Each
								// folder that exists becomes the next URL and adds one attempt to
								// the budget. The first missing folder ends this step.
								int retryPath = PCHelperConstant.getRetryOdbFolderValue() + newRetryPath;
								String cloudPath = "" + (retryPath);
								logger.debug("...retryPath..." + retryPath);
								logger.debug("...downloadurl..." + downloadurl);
								String folderExistsPath = userNameInPath + "/" + retryPath;
								// Each probe builds its own Graph client and drive lookup; any
								// Graph error counts as the folder not existing.
								boolean isFolderExists = isFolderExists(folderExistsPath, authorizationTokenElementTemp);
								logger.debug(isFolderExists + "...isFolderExists..." + folderExistsPath);
								if (isFolderExists) {
									
									downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName); 
									modifiedPath = cloudPath;
		
									newRetryPath = newRetryPath + 1;
									maxRetryCount = maxRetryCount + 1;
								} else {
									newRetryPathCheck = true;
									logger.debug("...Folder not exists....");
								}
								logger.debug("...newPathCheck ..." + modifiedPath);
							} else if (!decrementPath) {
								// Then the original path minus one under the device folder, for
								// example 6 for path 7.
								String cloudPath = chunkFile.getCloudStoragePath();
								if (StringUtils.isNotEmpty(cloudPath)) {
									int path = Integer.parseInt(cloudPath);
									cloudPath = "" + (path - 1);
								}
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName); 
								decrementPath = true;
								modifiedPath = cloudPath;
								logger.debug("...decre new path..." + modifiedPath);
							} else if ((!incrementPath)) {
								// Then the original path plus one under the device folder, for
								// example 8 for path 7.
								String cloudPath = chunkFile.getCloudStoragePath();
								if (StringUtils.isNotEmpty(cloudPath)) {
									int path = Integer.parseInt(cloudPath);
									cloudPath = "" + (path + 1);
								}
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName); 
								modifiedPath = cloudPath;
								logger.debug("...incre new path..." + modifiedPath);
								incrementPath = true;
							} else if ((!oldStylePath)) {
								// Then the original path with no device folder.
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", chunkFile.getCloudStoragePath(), fileName);
								oldStylePath = true;
								logger.debug("...oldStylePath restore ...");
							} else if ((!customOldStylePath) && (PCHelperConstant.getRetryOdbFolderValue() > 0)) {
								// Then the original path plus the configured value with no device
								// folder, for example 107; this step also needs a positive value.
								String cloudPath = chunkFile.getCloudStoragePath();
								if (StringUtils.isNotEmpty(cloudPath)) {
									int path = Integer.parseInt(cloudPath);
									cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
								}
								
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName); 
								customOldStylePath = true;
								modifiedPath = cloudPath;
								logger.debug("...customOldStylePath retryodbValue ..." + modifiedPath);
							} else if ((!decreOldStylePath)) {
								// Last candidate: the original path minus one with no device
								// folder.
								String cloudPath = chunkFile.getCloudStoragePath();
								if (StringUtils.isNotEmpty(cloudPath)) {
									int path = Integer.parseInt(cloudPath);
									cloudPath = "" + (path - 1);
								}
								
								downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName); 
								decreOldStylePath = true;
								modifiedPath = cloudPath;
								logger.debug("...decreOldStylePath..." + modifiedPath);
		
							} else {
								// Once every candidate has been used, each further 404 goes back
								// to the first URL until the attempt budget runs out.
								logger.debug("file find in any where so attempt once in initial path");
								downloadurl = initialDownloadUrl;
								logger.debug("...initialDownloadUrl..." + initialDownloadUrl);
							}
		
						}
					}
				}
			catch (Exception e) {
				// An exception counts as a failed attempt and waits the doubling backoff; the URL
				// stays the same.
				retry = true;
				retryCount = retryCount + 1;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
			}
		} while (retry && retryCount < maxRetryCount);
	// Null unless some attempt returned 200. The caller must close the returned stream.
	return bufferedInputStream;
	}

	/**
	 * True only when the path resolves to an item with a folder facet in the account's PB drive. A
	 * Graph error, including a 404 for a missing path, gives false.
	 */
	private boolean isFolderExists(String folderExistsPath,
			PciAuthorizationTokenElement authorizationTokenElementTemp) {
		boolean isFolderExists = false;
		try {
			GraphServiceClient<okhttp3.Request> graphClient = getGraphClient();
			String driveId = getPBFolderItemId(graphClient, authorizationTokenElementTemp.getAccountId());
			DriveItem driveItem = graphClient
					.customRequest("/drives/" + driveId + "/root:/" + folderExistsPath, DriveItem.class).buildRequest()
					.get();
			if (driveItem != null && driveItem.folder != null) {
				isFolderExists = true;
			}
		} catch (GraphServiceException e) {
			logger.error("..unable to check if folder exists ..." + e.getMessage());
		}
		return isFolderExists;
	}

	/**
	 * Turns the device UUID into a short folder name. It hashes the UUID with MD5Generator and
	 * reads the first eight bytes of the digest string as a big-endian long. That long is written
	 * in base 36, so the name can start with a minus sign. An empty UUID gives an empty name and
	 * so no device folder in the path.
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);

			// getBytes uses the platform default charset, and getLong throws
			// BufferUnderflowException when the string has fewer than eight bytes.
			Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			convertedString = Long.toString(l, 36);
		}
		return convertedString;

	}

	/**
	 * Sleeps for the given milliseconds and returns double that value for the next backoff, so
	 * 5000 returns 10000. When interrupted it returns the input unchanged.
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
}
