/*
 * Keeps this process's gateway settings in static fields shared by every caller in the JVM, and
 * combines some of them with call arguments into disk paths and Microsoft Graph or SharePoint REST
 * URLs. Path and URL builders read the fields at call time, so whatever a setter stored last is
 * what they use. Numeric and text-flag setters trim before parsing and throw NullPointerException
 * on null or NumberFormatException on bad digits, leaving the old value; other String setters
 * store their argument untouched.
 */
package com.pg.helper.constant;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Settings of this gateway: filled at start-up by InitiateSettings from the
 * component document in MongoDB. Setters take the raw String values; getters
 * return them parsed. The disk paths derive from the mount point.
 */
public class PCHelperConstant {

	/**
	 * Declaration order DELETED, MODIFIED, ADDED fixes ordinal() and values() order, so inserting
	 * or reordering constants changes both.
	 */
	public enum REVISION_STATUS {
		DELETED, MODIFIED, ADDED
	}

	public enum EVENTHUB_ACTION_STATUS {
		RESTORE_CREATED
	}

	/**
	 * The only final setting here; no setter can change it.
	 */
	private static final int SKIP_OVERLOAD_COUNT = 100;

	/**
	 * The default ends in a slash, and every path builder below appends directly to this value, so
	 * a replacement must also end in / to keep segments separate.
	 */
	private static String propertyFileValueParacloudMountPoint = "/mnt/";
	private static String propertyFileValueParacloudUrl;
	private static String propertyFileValueLoadBalancerIp;
	private static boolean readPreferenceFromSecondary;
	private static String MSClientId;
	private static String MSClientSecret;
	private static String MSSharePointUrl;
	private static String MSTenantId;
	/**
	 * Boxed Integer starting at 1; apart from SKIP_OVERLOAD_COUNT, it is the only numeric field
	 * with a nonzero start.
	 */
	private static Integer ODBCallFrequency = 1;
	private static String ODBDecorationValue;
	private static String ODBDownloadPriorityTimeStamp;
	/**
	 * Primitive fields without an initializer, like this one and PGOverloadLimit, read 0 or false
	 * until their setter runs.
	 */
	private static long PGOverLoadInactivityPeriod;
	private static int PGOverloadLimit;
	private static long addn429WaitMultiplier;
	private static String backupCollectionQueryRequired;
	private static boolean brevityLogging;
	private static boolean chunkCollectionQueryRequired;
	private static int chunkTotalBuckets;
	private static String componentName;
	private static String countOfContinuous429;
	private static int countOfODBFiles;
	private static String delayIn429CaseInSec;
	private static String delayInUploadInSec;
	private static boolean globalCheckForLocalStorage;
	/**
	 * Default roots used until setGoogleDriveRootUrl or setGraphBaseUrl replaces them.
	 */
	private static String googleDriveRootUrl = "https://www.googleapis.com/";
	private static String graphBaseUrl = "https://graph.microsoft.com/v1.0";
	/**
	 * Holds the map given to setJobConfig, not a copy, so later changes the caller makes to that
	 * map show through.
	 */
	private static Map<String, Boolean> jobConfig;
	private static String jobThreadLimit;
	private static String jobsStopEnabled;
	private static int maxRetryForChunkUpdate;
	private static String moveFileFromBkpToLocalInterval;
	private static boolean muxedEnabled;
	private static String officeThreadsValue;
	private static boolean propertyFileValueDeleteBkptblWhenChunksNotFound;
	private static String propertyFileValueEncryptionEnabled;
	private static String propertyFileValueGatewayname;
	private static boolean propertyFileValueLocalStorageEnabled;
	private static String propertyFileValueSslAuthEnabled;
	private static boolean propertyFileValueSyncFtpEnabled;
	private static String propertyFileValueSyncUploadPath;
	private static boolean propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	private static String proxyHost;
	private static String proxyPassword;
	private static int proxyPort;
	private static String proxyUserName;
	private static String queryLimit;
	private static String restoreQueryLimit;
	private static int retryOdbFolderValue;
	private static String searchExclusionExtName;
	private static String syncFtpHostProperty;
	private static String syncFtpPwdProperty;
	private static String syncFtpUserProperty;
	private static String threadLimit;

	/**
	 * Private constructor: every member is static, so no instance is needed.
	 */
	private PCHelperConstant() {
	}

	public static String getPropertyFileValueParacloudMountPoint() {
		return propertyFileValueParacloudMountPoint;
	}

	/**
	 * No slash is added: /data/ makes getMntTempChunkPath return /data/tempchunk/, but /data makes
	 * it /datatempchunk/.
	 */
	public static void setPropertyFileValueParacloudMountPoint(String propertyFileValueParacloudMountPoint) {
		PCHelperConstant.propertyFileValueParacloudMountPoint = propertyFileValueParacloudMountPoint;
	}

	/**
	 * Returns the mount point itself, the same value as getPropertyFileValueParacloudMountPoint.
	 */
	public static String getZallaviaFolderBasePath() {
		return propertyFileValueParacloudMountPoint;
	}

	public static String getMntTempChunkPath() {
		// With the default mount point this is /mnt/tempchunk/.
		return propertyFileValueParacloudMountPoint + "tempchunk/";
	}

	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		// Example: cloud name c1 with the default mount point gives /mnt/c1/upload/; a null cloud
		// name gives /mnt/null/upload/.
		return propertyFileValueParacloudMountPoint + cloudName + "/upload/";
	}

	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		// Built from the mount point on each call and independent of the stored
		// propertyFileValueSyncUploadPath, which it never reads.
		return propertyFileValueParacloudMountPoint + cloudName + "/syncupload/";
	}

	public static String getPropertyFileValueForParacloudUrl() {
		return propertyFileValueParacloudUrl;
	}

	public static void setPropertyFileValueParacloudUrl(String propertyFileValueParacloudUrl) {
		PCHelperConstant.propertyFileValueParacloudUrl = propertyFileValueParacloudUrl;
	}

	public static String getPropertyFileValueLoadBalancerIp() {
		return propertyFileValueLoadBalancerIp;
	}

	public static boolean isReadPreferenceFromSecondary() {
		return readPreferenceFromSecondary;
	}

	public static int getSkipOverloadCount() {
		return SKIP_OVERLOAD_COUNT;
	}

	/** relative to the Graph client's service root: the callers hand it to GraphServiceClient.customRequest */
	public static String getGraphClientDownloadUrl(String driveId, String userFolder, String cloudStoragePath,
			String fileName) {
		// Segments are joined as given, with no URL encoding. Example: drive d, folder u, path p
		// and file f give /drives/d/root:/u/p/f:/content.
		return "/drives/" + driveId + "/root:/" + userFolder + "/" + cloudStoragePath + "/" + fileName
				+ ":/content";
	}

	public static String getGraphLibraryDownloadUrl(String driveId, String userFolder, String cloudStoragePath,
			String fileName) {
		// Same drive path as getGraphClientDownloadUrl, but absolute, prefixed with the current
		// graphBaseUrl, and without the :/content suffix.
		return graphBaseUrl + "/drives/" + driveId + "/root:/" + userFolder + "/" + cloudStoragePath + "/" + fileName;
	}

	/** relative to the Graph client's service root: the callers hand it to GraphServiceClient.customRequest */
	public static String getGraphLibraryDownloadUrlWithItemId(String driveId, String itemId) {
		// Addresses the file by item id instead of by path; drive d and item i give
		// /drives/d/items/i/content.
		return "/drives/" + driveId + "/items/" + itemId + "/content";
	}

	public static String getPersonalSite(String sharePointUrl, String emailId) {
		return sharePointUrl + "/personal/" + emailId.replaceAll("[@.]", "_");
	}

	public static String getLibraryDownloadUrl(String sharePointUrl, String fileName, String accountId,
			String userFolder, String cloudStoragePath, String pbFolderName) {
		// The folder part is escaped inside getZallaviaLibraryUrl and the file name here, each by
		// doubling single quotes. Example: file it's.txt ends the URL with
		// /Files('it''s.txt')/$value.
		return getZallaviaLibraryUrl(sharePointUrl, accountId, userFolder, cloudStoragePath, pbFolderName) + "/Files('"
				+ StringUtils.replace(fileName, "'", "''") + "')/$value";
	}

	public static String getZallaviaLibrarySizeUrl(String sharePointUrl, String accountId, String pbFolderName) {
		// Example: folder pb gives the personal site followed by
		// /_api/web/GetFolderByServerRelativeUrl('Documents/pb'), the root folder that
		// getZallaviaLibraryUrl extends with user folder and path.
		return getPersonalSite(sharePointUrl, accountId) + "/_api/web/GetFolderByServerRelativeUrl('Documents/"
				+ StringUtils.replace(pbFolderName, "'", "''") + "')";
	}

	/**
	 * The three segments are joined with / before escaping, so pb, u and p give
	 * 'Documents/pb/u/p'; a null segment is appended as the text null.
	 */
	public static String getZallaviaLibraryUrl(String sharePointUrl, String accountId, String userFolder,
			String cloudStoragePath, String pbFolderName) {
		// single quotes are doubled so the path stays inside the quoted literal
		return getPersonalSite(sharePointUrl, accountId) + "/_api/web/GetFolderByServerRelativeUrl('Documents/"
				+ StringUtils.replace(pbFolderName + "/" + userFolder + "/" + cloudStoragePath, "'", "''") + "')";
	}

	public static String getMSClientId() {
		return MSClientId;
	}

	public static void setMSClientId(String MSClientId) {
		PCHelperConstant.MSClientId = MSClientId;
	}

	public static String getMSClientSecret() {
		return MSClientSecret;
	}

	public static void setMSClientSecret(String MSClientSecret) {
		PCHelperConstant.MSClientSecret = MSClientSecret;
	}

	public static String getMSSharePointUrl() {
		return MSSharePointUrl;
	}

	public static void setMSSharePointUrl(String MSSharePointUrl) {
		PCHelperConstant.MSSharePointUrl = MSSharePointUrl;
	}

	public static String getMSTenantId() {
		return MSTenantId;
	}

	public static void setMSTenantId(String MSTenantId) {
		PCHelperConstant.MSTenantId = MSTenantId;
	}

	/**
	 * Returns the boxed value, so callers that unbox it get 1 before any setter call.
	 */
	public static Integer getODBCallFrequency() {
		return ODBCallFrequency;
	}

	/**
	 * Takes text but stores an Integer, trimmed first so ' 5 ' parses as 5.
	 */
	public static void setODBCallFrequency(String ODBCallFrequency) {
		PCHelperConstant.ODBCallFrequency = Integer.valueOf(ODBCallFrequency.trim());
	}

	public static String getODBDecorationValue() {
		return ODBDecorationValue;
	}

	public static void setODBDecorationValue(String ODBDecorationValue) {
		PCHelperConstant.ODBDecorationValue = ODBDecorationValue;
	}

	/**
	 * Kept as raw text; the class parses no timestamp format from it.
	 */
	public static void setODBDownloadPriorityTimeStamp(String ODBDownloadPriorityTimeStamp) {
		PCHelperConstant.ODBDownloadPriorityTimeStamp = ODBDownloadPriorityTimeStamp;
	}

	public static long getPGOverLoadInactivityPeriod() {
		return PGOverLoadInactivityPeriod;
	}

	public static void setPGOverLoadInactivityPeriod(String PGOverLoadInactivityPeriod) {
		// Parsed as a long; the unit is not fixed here.
		PCHelperConstant.PGOverLoadInactivityPeriod = Long.parseLong(PGOverLoadInactivityPeriod.trim());
	}

	public static int getPGOverloadLimit() {
		return PGOverloadLimit;
	}

	public static void setPGOverloadLimit(String PGOverloadLimit) {
		PCHelperConstant.PGOverloadLimit = Integer.parseInt(PGOverloadLimit.trim());
	}

	public static long getAddn429WaitMultiplier() {
		return addn429WaitMultiplier;
	}

	public static void setAddn429WaitMultiplier(String addn429WaitMultiplier) {
		// Parsed as a long, so it accepts values beyond the int range that int setters such as
		// setPGOverloadLimit would reject.
		PCHelperConstant.addn429WaitMultiplier = Long.parseLong(addn429WaitMultiplier.trim());
	}

	public static void setBackupCollectionQueryRequired(String backupCollectionQueryRequired) {
		PCHelperConstant.backupCollectionQueryRequired = backupCollectionQueryRequired;
	}

	public static boolean isBrevityLogging() {
		return brevityLogging;
	}

	/**
	 * Takes a boolean directly, unlike setChunkCollectionQueryRequired, which parses text.
	 */
	public static void setBrevityLogging(boolean brevityLogging) {
		PCHelperConstant.brevityLogging = brevityLogging;
	}

	public static boolean isChunkCollectionQueryRequired() {
		return chunkCollectionQueryRequired;
	}

	public static void setChunkCollectionQueryRequired(String chunkCollectionQueryRequired) {
		// Boolean.parseBoolean ignores case and gives false for any text other than true, so '
		// TRUE ' counts as true after trimming while yes or 1 reads as false.
		PCHelperConstant.chunkCollectionQueryRequired = Boolean.parseBoolean(chunkCollectionQueryRequired.trim());
	}

	public static int getChunkTotalBuckets() {
		return chunkTotalBuckets;
	}

	public static void setChunkTotalBuckets(String chunkTotalBuckets) {
		PCHelperConstant.chunkTotalBuckets = Integer.parseInt(chunkTotalBuckets.trim());
	}

	public static String getComponentName() {
		return componentName;
	}

	public static void setComponentName(String componentName) {
		PCHelperConstant.componentName = componentName;
	}

	public static void setCountOfContinuous429(String countOfContinuous429) {
		PCHelperConstant.countOfContinuous429 = countOfContinuous429;
	}

	public static int getCountOfODBFiles() {
		return countOfODBFiles;
	}

	public static void setCountOfODBFiles(String countOfODBFiles) {
		// Integer.parseInt rejects text with a decimal point or beyond the int range, such as
		// 3000000000, with NumberFormatException.
		PCHelperConstant.countOfODBFiles = Integer.parseInt(countOfODBFiles.trim());
	}

	public static void setDelayIn429CaseInSec(String delayIn429CaseInSec) {
		PCHelperConstant.delayIn429CaseInSec = delayIn429CaseInSec;
	}

	public static void setDelayInUploadInSec(String delayInUploadInSec) {
		PCHelperConstant.delayInUploadInSec = delayInUploadInSec;
	}

	public static boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public static void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		PCHelperConstant.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public static String getGoogleDriveRootUrl() {
		return googleDriveRootUrl;
	}

	/**
	 * Nothing in this class reads googleDriveRootUrl except its getter, so a new value reaches
	 * only getGoogleDriveRootUrl callers.
	 */
	public static void setGoogleDriveRootUrl(String googleDriveRootUrl) {
		PCHelperConstant.googleDriveRootUrl = googleDriveRootUrl;
	}

	public static String getGraphBaseUrl() {
		return graphBaseUrl;
	}

	/**
	 * URL builders read graphBaseUrl on each call, so a new value applies to every later
	 * getGraphLibraryDownloadUrl call.
	 */
	public static void setGraphBaseUrl(String graphBaseUrl) {
		PCHelperConstant.graphBaseUrl = graphBaseUrl;
	}

	public static void setJobConfig(Map<String, Boolean> jobConfig) {
		PCHelperConstant.jobConfig = jobConfig;
	}

	public static String getJobThreadLimit() {
		return jobThreadLimit;
	}

	/**
	 * Stored and returned as raw text; nothing here parses or checks it.
	 */
	public static void setJobThreadLimit(String jobThreadLimit) {
		PCHelperConstant.jobThreadLimit = jobThreadLimit;
	}

	public static void setJobsStopEnabled(String jobsStopEnabled) {
		PCHelperConstant.jobsStopEnabled = jobsStopEnabled;
	}

	public static int getMaxRetryForChunkUpdate() {
		return maxRetryForChunkUpdate;
	}

	public static void setMaxRetryForChunkUpdate(String maxRetryForChunkUpdate) {
		PCHelperConstant.maxRetryForChunkUpdate = Integer.parseInt(maxRetryForChunkUpdate.trim());
	}

	/**
	 * Kept as text; no unit or number format is enforced here.
	 */
	public static String getMoveFileFromBkpToLocalInterval() {
		return moveFileFromBkpToLocalInterval;
	}

	public static void setMoveFileFromBkpToLocalInterval(String moveFileFromBkpToLocalInterval) {
		PCHelperConstant.moveFileFromBkpToLocalInterval = moveFileFromBkpToLocalInterval;
	}

	public static boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public static void setMuxedEnabled(boolean muxedEnabled) {
		PCHelperConstant.muxedEnabled = muxedEnabled;
	}

	public static void setOfficeThreadsValue(String officeThreadsValue) {
		PCHelperConstant.officeThreadsValue = officeThreadsValue;
	}

	public static boolean getPropertyFileValueDeleteBkptblWhenChunksNotFound() {
		return propertyFileValueDeleteBkptblWhenChunksNotFound;
	}

	public static void setPropertyFileValueDeleteBkptblWhenChunksNotFound(String propertyFileValueDeleteBkptblWhenChunksNotFound) {
		PCHelperConstant.propertyFileValueDeleteBkptblWhenChunksNotFound = Boolean.parseBoolean(propertyFileValueDeleteBkptblWhenChunksNotFound.trim());
	}

	/**
	 * Returns the raw text, not a parsed flag as the local-storage and FTP getters do.
	 */
	public static String getPropertyFileValueEncryptionEnabled() {
		return propertyFileValueEncryptionEnabled;
	}

	public static void setPropertyFileValueEncryptionEnabled(String propertyFileValueEncryptionEnabled) {
		PCHelperConstant.propertyFileValueEncryptionEnabled = propertyFileValueEncryptionEnabled;
	}

	public static String getPropertyFileValueGatewayname() {
		return propertyFileValueGatewayname;
	}

	/**
	 * The gateway name is stored as given, with no trimming, unlike the parsed settings.
	 */
	public static void setPropertyFileValueGatewayname(String propertyFileValueGatewayname) {
		PCHelperConstant.propertyFileValueGatewayname = propertyFileValueGatewayname;
	}

	public static boolean getPropertyFileValueLocalStorageEnabled() {
		return propertyFileValueLocalStorageEnabled;
	}

	public static void setPropertyFileValueLocalStorageEnabled(String propertyFileValueLocalStorageEnabled) {
		PCHelperConstant.propertyFileValueLocalStorageEnabled = Boolean.parseBoolean(propertyFileValueLocalStorageEnabled.trim());
	}

	public static void setPropertyFileValueSslAuthEnabled(String propertyFileValueSslAuthEnabled) {
		PCHelperConstant.propertyFileValueSslAuthEnabled = propertyFileValueSslAuthEnabled;
	}

	public static boolean getPropertyFileValueSyncFtpEnabled() {
		return propertyFileValueSyncFtpEnabled;
	}

	public static void setPropertyFileValueSyncFtpEnabled(String propertyFileValueSyncFtpEnabled) {
		PCHelperConstant.propertyFileValueSyncFtpEnabled = Boolean.parseBoolean(propertyFileValueSyncFtpEnabled.trim());
	}

	public static String getPropertyFileValueSyncUploadPath() {
		return propertyFileValueSyncUploadPath;
	}

	public static void setPropertyFileValueSyncUploadPath(String propertyFileValueSyncUploadPath) {
		PCHelperConstant.propertyFileValueSyncUploadPath = propertyFileValueSyncUploadPath;
	}

	/**
	 * Parsed by the same trim-then-parseBoolean rule as the other text flags, so only true, in any
	 * case, yields true.
	 */
	public static boolean getPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv() {
		return propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	}

	public static void setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(String propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv) {
		PCHelperConstant.propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv = Boolean.parseBoolean(propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv.trim());
	}

	public static String getProxyHost() {
		return proxyHost;
	}

	public static void setProxyHost(String proxyHost) {
		PCHelperConstant.proxyHost = proxyHost;
	}

	public static String getProxyPassword() {
		return proxyPassword;
	}

	public static void setProxyPassword(String proxyPassword) {
		PCHelperConstant.proxyPassword = proxyPassword;
	}

	public static int getProxyPort() {
		return proxyPort;
	}

	public static void setProxyPort(String proxyPort) {
		// Any int text is accepted, including 0 or values above 65535; no range check happens
		// here.
		PCHelperConstant.proxyPort = Integer.parseInt(proxyPort.trim());
	}

	public static String getProxyUserName() {
		return proxyUserName;
	}

	public static void setProxyUserName(String proxyUserName) {
		PCHelperConstant.proxyUserName = proxyUserName;
	}

	public static void setQueryLimit(String queryLimit) {
		PCHelperConstant.queryLimit = queryLimit;
	}

	public static void setRestoreQueryLimit(String restoreQueryLimit) {
		PCHelperConstant.restoreQueryLimit = restoreQueryLimit;
	}

	public static int getRetryOdbFolderValue() {
		return retryOdbFolderValue;
	}

	public static void setRetryOdbFolderValue(String retryOdbFolderValue) {
		// Trimmed and parsed like the other int settings; a negative value such as -1 parses and
		// is stored unchanged.
		PCHelperConstant.retryOdbFolderValue = Integer.parseInt(retryOdbFolderValue.trim());
	}

	/**
	 * Kept as one raw string; nothing in this class splits it into separate extensions.
	 */
	public static String getSearchExclusionExtName() {
		return searchExclusionExtName;
	}

	public static void setSearchExclusionExtName(String searchExclusionExtName) {
		PCHelperConstant.searchExclusionExtName = searchExclusionExtName;
	}

	public static String getSyncFtpHostProperty() {
		return syncFtpHostProperty;
	}

	public static void setSyncFtpHostProperty(String syncFtpHostProperty) {
		PCHelperConstant.syncFtpHostProperty = syncFtpHostProperty;
	}

	public static String getSyncFtpPwdProperty() {
		return syncFtpPwdProperty;
	}

	public static void setSyncFtpPwdProperty(String syncFtpPwdProperty) {
		PCHelperConstant.syncFtpPwdProperty = syncFtpPwdProperty;
	}

	public static String getSyncFtpUserProperty() {
		return syncFtpUserProperty;
	}

	public static void setSyncFtpUserProperty(String syncFtpUserProperty) {
		PCHelperConstant.syncFtpUserProperty = syncFtpUserProperty;
	}

	public static void setThreadLimit(String threadLimit) {
		PCHelperConstant.threadLimit = threadLimit;
	}
}
