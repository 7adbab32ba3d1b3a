/*
 * Downloads a file and looks up its drive, item and folder through Microsoft Graph, keeping inputs
 * and results in mutable instance fields that callers set and read through the accessors. Callers
 * set accountId and call getPBFolderItemId to find the drive whose URL ends in PB, which also
 * stores driveId. searchFileItemInOneDrive then finds items by name in a drive and, through
 * getFileItem, records the top-level folder under the drive root. Downloads read downloadUrl:
 * executeDownload and executeDownloadUsingGraph send it through a token-bearing OkHttp client and
 * keep the Response in result, while executeDownloadUsingGraphClient streams it into a
 * FileDownloadElement. Each Graph call builds a fresh client from PCHelperConstant settings, and
 * the lookup methods log failures and return sentinel strings such as "401" or "404" instead of
 * throwing.
 */
package com.pg.service.impl;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveSearchParameterSet;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequest;
import com.microsoft.graph.requests.DriveCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveSearchCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.pg.element.FileDownloadElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Office365DownloadServiceImplData {
	private static final String BEARER = "Bearer ";
	/**
	 * Last response from executeDownload or executeDownloadUsingGraph; an OkHttp response holds
	 * its connection until its body is closed, so whoever reads this must close it.
	 */
	private Response result;
	private String deviceUUID;
	private String downloadUrl;
	private String proxyUserName;
	private String password;
	private String host;
	private int port;
	private String driveId;
	private String accountId;
	private String userName;
	/**
	 * Rebuilt by each Graph method before use, so a client given to setGraphClient is replaced on
	 * the next lookup or download.
	 */
	private GraphServiceClient<Request> graphClient;
	private String fileItemId;
	private FileDownloadElement fileDownloadElement;
	/**
	 * First path segment below the drive root of the last item getFileItem resolved; it stays
	 * unchanged when an item has no such path.
	 */
	private String oneDriveUniqueFolderName;
	private int downloadStatusCode;
	private PciAuthorizationTokenElement authorizationTokenElement;

	/**
	 * The download methods take their proxy branch only when all three strings are non-empty and
	 * port is positive; the OkHttp client itself reads its proxy from PCHelperConstant.
	 */
	public Office365DownloadServiceImplData(String proxyUserName, String password, String host, int port) {
		this.proxyUserName = proxyUserName;
		this.password = password;
		this.host = host;
		this.port = port;
	}

	public Office365DownloadServiceImplData() {

	}
	private static Logger logger = LoggerFactory.getLogger(Office365DownloadServiceImplData.class);

	/**
	 * Sends a GET for downloadUrl through getOkHttpClient, whose interceptor adds the Graph bearer
	 * token, and stores the Response in result before returning it. Network failures propagate as
	 * IOException.
	 */
	protected Response executeDownload()throws ClientProtocolException, IOException {
		logger.debug(" ............new path................." + downloadUrl);
		HttpGet httpGet = new HttpGet(downloadUrl);

		httpGet.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose");
		httpGet.addHeader(HttpHeaders.CONTENT_TYPE, "*/*");
		if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue()) ) {
			httpGet.addHeader(HttpHeaders.USER_AGENT, PCHelperConstant.getODBDecorationValue());
			logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
		}
		if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
				&& port > 0) {
			logger.debug(" using proxy ....");
			OkHttpClient okHttpClient = getOkHttpClient();
			Request request= new Request.Builder()
					.url(downloadUrl)
					.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose")
					.addHeader(HttpHeaders.CONTENT_TYPE, "*/*")
					.build();
			// execute() blocks until headers arrive, and any HTTP status, including 4xx and 5xx,
			// comes back as a Response rather than an exception.
			result = okHttpClient.newCall(request).execute();
		} else {
			logger.debug(" without proxy ....");
			OkHttpClient okHttpClient = getOkHttpClient();
			Request request= new Request.Builder()
					.url(downloadUrl)
					.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose")
					.addHeader(HttpHeaders.CONTENT_TYPE, "*/*")
					.build();
			result = okHttpClient.newCall(request).execute();

		}

		logger.debug("...Inside execute..." + result.code());

		return result;

	}
	
	/**
	 * Sends the same request as executeDownload and logs the URL beside the status. After a
	 * GraphServiceException is logged, the method returns whatever result already held, which may
	 * be null or an earlier call's Response.
	 */
	protected Response executeDownloadUsingGraph()throws IOException, ClientProtocolException {
		try {

		HttpGet httpGet = new HttpGet(downloadUrl);
		httpGet.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose");
		httpGet.addHeader(HttpHeaders.CONTENT_TYPE, "*/*");
		if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			httpGet.addHeader(HttpHeaders.USER_AGENT, PCHelperConstant.getODBDecorationValue());
			logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
		}
		if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
				&& port > 0) {
			logger.debug(" using proxy ....");
			  OkHttpClient okHttpClient = getOkHttpClient();
			  Request request= new Request.Builder()
			     .url(downloadUrl)
			     .addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose")
			     .addHeader(HttpHeaders.CONTENT_TYPE, "*/*")
			     .build();
			  result = okHttpClient.newCall(request).execute();  
			 
		} else {
			logger.debug(" without proxy ....");
			 OkHttpClient okHttpClient = getOkHttpClient();
			  Request request= new Request.Builder()
			     .url(downloadUrl)
			     .addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose")
			     .addHeader(HttpHeaders.CONTENT_TYPE, "*/*")
			     .build();
			  result = okHttpClient.newCall(request).execute();  
		}

		logger.debug(downloadUrl +"...Inside execute..." + result.code());

		}catch (GraphServiceException e) {
			logger.error("... failed graph exception ... " + e.getResponseCode());
			new DefaultHttpResponseFactory();
		}
		return result;
		
	}

	/**
	 * Fetches downloadUrl as an InputStream through a fresh Graph client and reports the outcome
	 * in a new FileDownloadElement, also kept in the field. Success is recorded as 200 with OK,
	 * while a GraphServiceException copies the service's code and message. The stream is handed to
	 * the caller open.
	 */
	protected FileDownloadElement executeDownloadUsingGraphClient()throws IOException, ClientProtocolException {
		fileDownloadElement = new FileDownloadElement();
		try {
			graphClient = getGraphClient(1);	
			logger.debug("before execute request in graph client..."+downloadUrl);
			InputStream inputStream = graphClient.customRequest(downloadUrl, InputStream.class)
					.buildRequest()
					.get();
			fileDownloadElement.setDownloadStatuscode(200);
			fileDownloadElement.setInputStream(inputStream);
			fileDownloadElement.setReasonPhrase("OK");

		}catch(java.lang.IllegalStateException ee) {
			// no status code: the caller's retry policy tries again
			logger.error(" illegal state in graph client...");
			graphClient = getGraphClient(1);	
		
		}catch (GraphServiceException e) {
			fileDownloadElement.setDownloadStatuscode(e.getResponseCode());
			fileDownloadElement.setReasonPhrase(e.getResponseMessage());
			 logger.debug("GraphService exception:"+e.getResponseCode());
		}catch(ClientException ee) {
			try {
				Thread.sleep(20000);
				logger.debug("....wait for 2 sec and retry...");
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			graphClient = getGraphClient(1);
		
		}
		return fileDownloadElement;

	}

	/**
	 * Lists the drives of the user accountId and returns the id of one whose web URL ends in the
	 * segment PB, ignoring case, also storing it in driveId. Only the first page of drives is
	 * checked, and with several matches the last one wins. Returns an empty string when none match
	 * or on a non-401 failure, and "401" on an unauthorized Graph error.
	 */
	public String getPBFolderItemId() {
		String pbFolderItemId = "";
		try {
			graphClient = getGraphClient(1);
			logger.debug(".....get user account id...." + accountId);
				UserRequestBuilder user = graphClient.users(accountId);
				DriveCollectionRequestBuilder drivebuilder = user.drives();
				DriveCollectionRequest drivesearch = drivebuilder.buildRequest();
				DriveCollectionPage ListDrivePages = drivesearch.get();
				for (Drive drive : ListDrivePages.getCurrentPage()) {
					boolean d = isPBDrive(drive.webUrl);
					if (d) {
						pbFolderItemId = drive.id;
						driveId = pbFolderItemId;
					}

				}
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException", e);
			if (e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				pbFolderItemId = "401";
			}
		}catch(ClientException ee) {
			// Same 20000 ms pause and client rebuild as the download path; the returned id stays
			// empty.
			try {
				Thread.sleep(20000);
				logger.debug("....wait for 2 sec and retry...");
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			graphClient = getGraphClient(1);
		}catch (Exception e) {
			logger.error("graph exception to get id:", e);
		}
		logger.debug("driveId:" + driveId);
		return pbFolderItemId;
	}

	/**
	 * Runs a Graph drive search for fileName and returns the id of the last hit on the first
	 * result page, or an empty string for no hits. Each hit overwrites the fileItemId and driveId
	 * fields and calls getFileItem, so oneDriveUniqueFolderName ends up from the last hit that had
	 * a root path. The driveId parameter hides the field of the same name.
	 */
	protected String searchFileItemInOneDrive(String fileName, String driveId) {
		String fileItemId = "";
		try {
			graphClient = getGraphClient(1);
			DriveSearchParameterSet searchset = new DriveSearchParameterSet();
			searchset.q = fileName;
			logger.debug("...filesearch......" + fileName + "....driveid..." + driveId);

			DriveSearchCollectionPage search = graphClient.drives(driveId).search(searchset).buildRequest().get();

			// A null page returns "404" before any field is touched; an empty page falls through
			// and returns "".
			if (search == null) {

				logger.debug("search not found.....");
				return "404";
			}
			for (DriveItem driveItem : search.getCurrentPage()) {
				logger.debug(driveItem.id + "..itemid and name....." + driveItem.name + "...accountid...." + accountId);
				this.fileItemId = driveItem.id;
				fileItemId = driveItem.id;
				this.driveId = driveId;

				// getFileItem is passed the accountId field, so setAccountId must come before this
				// search.
				getFileItem(accountId, driveId, fileItemId);

			}
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException", e);
			if (e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				fileItemId = "401";
			}
		} catch (Exception e) {
			logger.error("graph exception to get id:" + e.getMessage());
		}
		logger.debug("search result exis:" + fileItemId);
		return fileItemId;
	}

	/**
	 * Loads one item of the user's drive and derives its top-level folder from the parent path.
	 * Every exception is caught and logged, so the declared IOException never reaches the caller,
	 * and on failure the folder field keeps its previous value.
	 */
	protected void getFileItem(String accId, String driveId, String fileId) throws IOException {
		try {
			graphClient = getGraphClient(1);
			DriveItem fileitem = graphClient.users(accId).drives().byId(driveId).items().byId(fileId).buildRequest()
					.get();
			if (fileitem == null || fileitem.id == null) {
				logger.debug("driveItem object is null...");
				return;
			}
			logger.debug("get file item result:" + fileitem.parentReference);
			if (fileitem.parentReference != null) {
				String folderPath = fileitem.parentReference.path;
				logger.debug("folderPath..." + folderPath);
				if (!StringUtils.isEmpty(folderPath) && folderPath.contains("/root:/")) {
					int firstIndex = folderPath.indexOf("/root:/");
					// The seven characters skipped are exactly "/root:/". Example:
					// "/drive/root:/Reports/Team/Q1" becomes "Reports/Team/Q1" and then the first
					// segment "Reports". A parent at the root itself, "/drive/root:", lacks the
					// trailing slash and is skipped by the check above.
					folderPath = folderPath.substring(firstIndex).substring(7);
					folderPath = Arrays.asList(folderPath.split("/")).get(0);
					oneDriveUniqueFolderName = folderPath;
					logger.debug("unique folder path..." + oneDriveUniqueFolderName);

				}
			}
		} catch (GraphServiceException e) {
			logger.debug("exception...." + e.getMessage());
			if (e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				logger.error("un authorized........" + e.getResponseMessage());
			}
		} catch (Exception e) {
			logger.error("graph exception to getFileItem:" + e.getMessage());
		}
	}



	/**
	 * Takes the text after the last slash and compares it with PB ignoring case: ".../Shared/pb"
	 * matches, while ".../PB/" gives an empty segment and does not. A null URL throws inside the
	 * try and yields false.
	 */
	private static boolean isPBDrive(String webUrl) {
		String docLibraryName;
		boolean pbDrive = false;
		try {
			docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
			if (!StringUtils.isEmpty(docLibraryName)) {
				if (docLibraryName.equalsIgnoreCase("PB")) {
					pbDrive = true;
				}
			}
		} catch (Exception e) {
			logger.error(webUrl + "...unable to get drive .... " + e.getMessage());
			pbDrive = false;
		}
		return pbDrive;
	}

	/**
	 * Returns the Response stored by the last download call or by setResult, or null before
	 * either.
	 */
	public Response getResult() {
		return result;
	}

	public void setResult(Response result) {
		this.result = result;
	}

	public PciAuthorizationTokenElement getToken() {
		return authorizationTokenElement;
	}

	public void setToken(PciAuthorizationTokenElement authorizationTokenElement) {
		this.authorizationTokenElement = authorizationTokenElement;
	}
	
	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getDriveId() {
		return driveId;
	}

	/**
	 * getPBFolderItemId and searchFileItemInOneDrive also overwrite this field, so a value set
	 * here lasts only until the next such call; the same holds for setFileItemId.
	 */
	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	/**
	 * Returns the client last built by a Graph method, or null if none has run and none was set.
	 */
	public GraphServiceClient<Request> getGraphClient() {
		return graphClient;
	}

	public void setGraphClient(GraphServiceClient<Request> graphClient) {
		this.graphClient = graphClient;
	}

	public String getFileItemId() {
		return fileItemId;
	}

	public void setFileItemId(String fileItemId) {
		this.fileItemId = fileItemId;
	}

	public String getOneDriveUniqueFolderName() {
		return oneDriveUniqueFolderName;
	}

	public void setOneDriveUniqueFolderName(String oneDriveUniqueFolderName) {
		this.oneDriveUniqueFolderName = oneDriveUniqueFolderName;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public FileDownloadElement getFileDownloadElement() {
		return fileDownloadElement;
	}

	public void setFileDownloadElement(FileDownloadElement fileDownloadElement) {
		this.fileDownloadElement = fileDownloadElement;
	}

	public int getDownloadStatusCode() {
		return downloadStatusCode;
	}

	/**
	 * Only these accessors read or write this field; executeDownloadUsingGraphClient reports its
	 * status in FileDownloadElement instead.
	 */
	public void setDownloadStatusCode(int downloadStatusCode) {
		this.downloadStatusCode = downloadStatusCode;
	}

	/**
	 * Builds a new OkHttp client on each call. HttpClients.createDefault adds an interceptor that
	 * gets an app-only token for the Graph default scope, using the client id, secret and tenant
	 * from PCHelperConstant, and attaches it to each request. A proxy is used only when a proxy
	 * host is set and its port is nonzero.
	 */
	public static OkHttpClient getOkHttpClient() {
		final String authorityHost = "https://login.microsoftonline.com";
		final ClientSecretCredential clientSecretCredential
		= new ClientSecretCredentialBuilder()
				.clientId(PCHelperConstant.getMSClientId())
				.clientSecret(PCHelperConstant.getMSClientSecret())
				.tenantId(PCHelperConstant.getMSTenantId())
				.authorityHost(authorityHost)
				.build();

		List<String> scopes = new ArrayList<>();
		scopes.add("https://graph.microsoft.com/.default");
		final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
				clientSecretCredential );
		OkHttpClient httpClient = null;
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0)
		{
			// OkHttp calls this on a 407 challenge; the request is resent with basic proxy
			// credentials, read again from PCHelperConstant on every challenge.
			Authenticator proxyAuthenticator = new Authenticator() {
				public Request authenticate(Route route, Response response) throws IOException {
						String credential = Credentials.basic(PCHelperConstant.getProxyUserName(), PCHelperConstant.getProxyPassword());
						return response.request().newBuilder()
						.header(HttpHeaders.PROXY_AUTHORIZATION, credential)
						.build();
				}
			};

			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(PCHelperConstant.getProxyHost(),
									PCHelperConstant.getProxyPort())))
					.proxyAuthenticator(proxyAuthenticator)
					.build();
		}
		else
		{
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().build();
		}

		
		return httpClient;
	}

	/**
	 * Builds a new Graph client on each call from PCHelperConstant settings. In the proxy branch
	 * the credential also receives ProxyOptions, so token requests to the login host go through
	 * the proxy as well as Graph calls, and proxy authentication comes from
	 * GraphUploadServiceImpl.PROXY_AUTHENTICATOR. Without a proxy the SDK's default HTTP client is
	 * used.
	 */
	private GraphServiceClient<Request> getGraphClient(final int cloudId)
	{
		final String authorityHost = "https://login.microsoftonline.com";
		logger.debug("...helper constant ...."+PCHelperConstant.getMSClientId());
		GraphServiceClient<Request> graphClient = null;

		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0)
		{
			logger.debug("....using proxy latest......");
			final InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort());
			logger.debug("....using proxy latest before createDefault 1bb......"+PCHelperConstant.getProxyHost()+
					 "..pwd..."+PCHelperConstant.getProxyPort());

			final ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(),
							PCHelperConstant.getProxyPort())
					);
			final HttpClientOptions clientOptions = new HttpClientOptions();
			clientOptions.setProxyOptions(proxyOptions);
			logger.debug("....using proxy latest before createDefault 2a with host latest");

			final ClientSecretCredential clientSecretCredential
			= new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId())
					.clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.proxyOptions(proxyOptions)
					.authorityHost(authorityHost)
					.build();
			List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");
			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential );
			OkHttpClient httpClient = null;
			Proxy proxy=new Proxy(Proxy.Type.HTTP,proxyInetAddress);
			logger.debug("....using proxy latest before createDefault 3a");

			 httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(proxy)					
					.proxyAuthenticator(GraphUploadServiceImpl.PROXY_AUTHENTICATOR)
					.build();
			logger.debug("....using proxy latest before createDefault 4");

			graphClient = GraphServiceClient
					.builder()
					.authenticationProvider(tokenCredAuthProvider)
					.httpClient(httpClient)
					.buildClient();
			logger.debug("....using proxy latest before createDefault 5");
		}

		else{
			final ClientSecretCredential clientSecretCredential
			= new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId())
					.clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.authorityHost(authorityHost)
					.build();
			List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");
			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential );

			graphClient = GraphServiceClient
					.builder()
					.authenticationProvider(tokenCredAuthProvider)
					.buildClient();

		}
		// Both branches point the client at the base URL from PCHelperConstant, so builders such
		// as users and drives resolve against it.
		graphClient.setServiceRoot(PCHelperConstant.getGraphBaseUrl());
		return graphClient;
	}

}
