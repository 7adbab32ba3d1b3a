/*
 * Loads startup configuration into the static settings held by PCHelperConstant. It reads
 * componentName from the classpath file privacygateway.properties and fetches that component's
 * record and property map, the cloud property element and the MS app settings through
 * ComponentSettingService, plus a job config through JobConfigService. A copy is made for each
 * known key present in the property map; an absent key leaves the earlier static value. Any
 * exception is caught and logged, and it stops every copy after the point of failure. Both
 * services must be set through their setters before initiateComponentProperty is called.
 */
package com.pg.listener;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ComponentSettingService;
import com.pg.service.JobConfigService;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class InitiateSettings {

	private static Logger logger = LoggerFactory
			.getLogger(InitiateSettings.class);
	/**
	 * Set through setComponentSettingService; if it is still null when loading runs, the resulting
	 * NullPointerException is caught and only logged, so no settings are applied.
	 */
	private ComponentSettingService componentSettingService;
	private JobConfigService jobConfigService;

	public ComponentSettingService getComponentSettingService() {
		return componentSettingService;
	}

	public void setComponentSettingService(
			ComponentSettingService componentSettingService) {
		this.componentSettingService = componentSettingService;
	}

	public void setJobConfigService(JobConfigService jobConfigService) {
		this.jobConfigService = jobConfigService;
	}

	/**
	 * Returns normally even when loading fails, so a caller cannot tell from this call whether any
	 * settings were applied.
	 */
	public void initiateComponentProperty() {
		initiatePropertiesFromDB();
	}

	private void initiatePropertiesFromDB() {
		logger.debug("Inside InitiateSettings");
		Properties props = null;
		try {
			// A missing properties file throws IOException here, which the catch below logs before
			// anything is set.
			Resource resource = new ClassPathResource("privacygateway.properties");
			props = PropertiesLoaderUtils.loadProperties(resource);
			// If no component record comes back, the next line's getComponentName throws and
			// loading stops before any setting is copied.
			Components components = componentSettingService.getComponents(
					props.getProperty("componentName"), 1);
			logger.debug("getting components properties from db of"
					+ components.getComponentName());
			Map<String, String> componentProperties = components
					.getComponentsProperties();
			CloudPropertyElement cloudPropertyElement =componentSettingService.getCloudPropertyElement(1);
			// With no stored cloud element, an in-memory one with four defaults is used for this
			// run; nothing in this method stores it back.
			if(cloudPropertyElement == null) {
				logger.debug("cloud property element is null at the first time so setting default values");
				cloudPropertyElement = new CloudPropertyElement();
				setDefaultValuesToCloudPropertyElement(cloudPropertyElement);
				logger.debug("Cloud property element vlaue adfsurl>>"+cloudPropertyElement.getAdfsUrl());
			}
			
			MSAppSetting msAppSetting = componentSettingService.getMSAppSettingsDetails(1);
			// MS client settings are copied only when a row exists; otherwise the previous static
			// values stay.
			if(msAppSetting != null) {
				PCHelperConstant.setMSClientId(msAppSetting.getClientId());
				PCHelperConstant.setMSClientSecret(msAppSetting.getClientSecretKey());
				PCHelperConstant.setMSTenantId(msAppSetting.getTenantId());
				PCHelperConstant.setMSSharePointUrl(msAppSetting.getClientResourceURL());
			}
			
			
			// These cloud-element values are applied unconditionally. With the defaults, search
			// exclusion and muxed take whatever a new CloudPropertyElement holds.
			PCHelperConstant.setBrevityLogging(cloudPropertyElement
					.isBrevityLogging());
			PCHelperConstant.setGlobalCheckForLocalStorage(cloudPropertyElement
					.isGlobalCheckForLocalStorage());
			// The name comes from the properties file, not from the fetched record;
			// BluKryptListener's updater reports under this value.
			PCHelperConstant.setComponentName(props
					.getProperty("componentName"));
			PCHelperConstant
					.setPropertyFileValueParacloudMountPoint(cloudPropertyElement
							.getMntParacloudPath());
			PCHelperConstant
					.setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement
							.getSslAuthEnabled()));
			
			PCHelperConstant.setSearchExclusionExtName(cloudPropertyElement.getSearchExclusionExtName());

			logger.debug("Paracloud path----"
					+ PCHelperConstant.getPropertyFileValueParacloudMountPoint());
			PCHelperConstant.setMuxedEnabled(cloudPropertyElement
					.isMuxedEnabled());

			// From here, each block copies one key's raw string only when the key is present; a
			// key mapped to null still passes the check and hands null to the setter. Any parsing
			// is up to the setters. If the property map itself is null, this first check throws
			// and every copy below is skipped.
			if (componentProperties.containsKey("encryptionEnabled")) {
				PCHelperConstant
						.setPropertyFileValueEncryptionEnabled(componentProperties
								.get("encryptionEnabled"));
			}

			if (componentProperties.containsKey("ftpHost")) {
				PCHelperConstant.setSyncFtpHostProperty(componentProperties
						.get("ftpHost"));
			}
			
			if (componentProperties.containsKey("syncUploadPath")) {
				PCHelperConstant
						.setPropertyFileValueSyncUploadPath(componentProperties
								.get("syncUploadPath"));
			}
			if (componentProperties.containsKey("syncFtpEnabled")) {
				PCHelperConstant
						.setPropertyFileValueSyncFtpEnabled(componentProperties
								.get("syncFtpEnabled"));
			}
			
			if (componentProperties.containsKey("localStorageEnabled")) {
				PCHelperConstant
						.setPropertyFileValueLocalStorageEnabled(componentProperties
								.get("localStorageEnabled"));
			}

			if (componentProperties.containsKey("ftpUser")) {
				PCHelperConstant.setSyncFtpUserProperty(componentProperties
						.get("ftpUser"));
			}
			if (componentProperties.containsKey("ftpPwd")) {
				PCHelperConstant.setSyncFtpPwdProperty(componentProperties
						.get("ftpPwd"));
			}
			if (componentProperties.containsKey("odbFrequencyCallValue")) {
				PCHelperConstant.setODBCallFrequency(componentProperties
						.get("odbFrequencyCallValue"));
			}

			if (componentProperties.containsKey("queryLimit")) {
				PCHelperConstant.setQueryLimit(componentProperties
						.get("queryLimit"));
			}

			if (componentProperties.containsKey("proxyPassword")) {
				PCHelperConstant.setProxyPassword(componentProperties
						.get("proxyPassword"));
			}

			if (componentProperties.containsKey("paracloudUrl")) {
				PCHelperConstant
						.setPropertyFileValueParacloudUrl(componentProperties
								.get("paracloudUrl"));
			}

			if (componentProperties.containsKey("gatewayName")) {
				PCHelperConstant
						.setPropertyFileValueGatewayname(componentProperties
								.get("gatewayName"));
			}

			if (componentProperties.containsKey("googleDriveRootUrl")) {
				PCHelperConstant.setGoogleDriveRootUrl(componentProperties
						.get("googleDriveRootUrl"));
			}

			if (componentProperties.containsKey("graphBaseUrl")) {
				PCHelperConstant.setGraphBaseUrl(componentProperties
						.get("graphBaseUrl"));
			}

			if (componentProperties.containsKey("odbUserAgentVal")) {
				PCHelperConstant
						.setODBDecorationValue(componentProperties
								.get("odbUserAgentVal"));
			}
			if (componentProperties.containsKey("officeDownloadThreads")) {
				PCHelperConstant
						.setOfficeThreadsValue(componentProperties
								.get("officeDownloadThreads"));
			}
			if (componentProperties.containsKey("odbRetryFolderVal")) {
				PCHelperConstant
						.setRetryOdbFolderValue(componentProperties
								.get("odbRetryFolderVal"));
			}

			if (componentProperties.containsKey("bkpColQueryRequired")) {
				PCHelperConstant
						.setBackupCollectionQueryRequired(componentProperties
								.get("bkpColQueryRequired"));
			}
			if (componentProperties.containsKey("chunkColQueryRequired")) {
				PCHelperConstant
						.setChunkCollectionQueryRequired(componentProperties
								.get("chunkColQueryRequired"));
			}

			if (componentProperties.containsKey("chunkTotalBuckets")) {
				PCHelperConstant
						.setChunkTotalBuckets(componentProperties
								.get("chunkTotalBuckets"));
			}

			if (componentProperties
					.containsKey("updateGatewayWhenChunkNotFound")) {
				PCHelperConstant
						.setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(componentProperties
								.get("updateGatewayWhenChunkNotFound"));
			}

			if (componentProperties
					.containsKey("deleteBkpTblWhenChnkNotFound")) {
				PCHelperConstant
						.setPropertyFileValueDeleteBkptblWhenChunksNotFound(componentProperties
								.get("deleteBkpTblWhenChnkNotFound"));
			}
			
			// noOfJobThreads and noOfThreads feed two separate limits; only the job thread limit
			// is logged at the end.
			if (componentProperties.containsKey("noOfJobThreads")) {
				PCHelperConstant
						.setJobThreadLimit(componentProperties
								.get("noOfJobThreads"));
			}
			
			if (componentProperties.containsKey("chunkUpdateMaxRetry")) {
				PCHelperConstant
						.setMaxRetryForChunkUpdate(componentProperties
								.get("chunkUpdateMaxRetry"));
			}
			
			if (componentProperties.containsKey("proxyHost")) {
				PCHelperConstant
						.setProxyHost(componentProperties
								.get("proxyHost"));
			}
			
			if (componentProperties.containsKey("proxyPort")) {
				PCHelperConstant
						.setProxyPort(componentProperties
								.get("proxyPort"));
			}
			
			if (componentProperties.containsKey("proxyUserName")) {
				PCHelperConstant
						.setProxyUserName(componentProperties
								.get("proxyUserName"));
			}
			
			if (componentProperties.containsKey("pgOverloadLimit")) {
				PCHelperConstant.setPGOverloadLimit(componentProperties
						.get("pgOverloadLimit"));
			}
			
			if (componentProperties.containsKey("pgOverLoadInactivityPeriod")) {
				PCHelperConstant.setPGOverLoadInactivityPeriod(componentProperties
						.get("pgOverLoadInactivityPeriod"));
			}
			
			if (componentProperties.containsKey("resoreQueryLimit")) {
				PCHelperConstant.setRestoreQueryLimit(componentProperties
						.get("resoreQueryLimit"));
			}
			
			if (componentProperties.containsKey("stopJobsEnabled")) {
				PCHelperConstant.setJobsStopEnabled(componentProperties.get("stopJobsEnabled"));
			}
			
			if (componentProperties.containsKey("noOfThreads")) {
				PCHelperConstant.setThreadLimit(componentProperties
						.get("noOfThreads"));
			}
			
			if (componentProperties.containsKey("delayInUploadInSec")) {
				PCHelperConstant.setDelayInUploadInSec(componentProperties
						.get("delayInUploadInSec"));
			}
			if (componentProperties.containsKey("delayIn429CaseInSec")) {
				PCHelperConstant.setDelayIn429CaseInSec(componentProperties
						.get("delayIn429CaseInSec"));
			}
			if (componentProperties.containsKey("countOfContinuous429")) {
				PCHelperConstant.setCountOfContinuous429(componentProperties
						.get("countOfContinuous429"));
			}
			if (componentProperties.containsKey("countOfODBFiles")) {
				PCHelperConstant.setCountOfODBFiles(componentProperties
						.get("countOfODBFiles"));
			}
			
			if (componentProperties.containsKey("addn429WaitMultiplier")) {
				logger.debug(".... additional wait for 429 like 1x of sleep... " +componentProperties.get("addn429WaitMultiplier"));
				PCHelperConstant.setAddn429WaitMultiplier(componentProperties
						.get("addn429WaitMultiplier"));
			}
			
			// The config is stored only when the lookup returns non-null; the lookup uses the
			// record's component name rather than the one from the properties file.
			if (jobConfigService.getJobConfigByServerName(1,components.getComponentName()) != null) {
				PCHelperConstant.setJobConfig(jobConfigService.getJobConfigByServerName(1,components.getComponentName()));
			}
			if (componentProperties.containsKey("ODBDownloadPriorityTimeStamp")) {
				logger.debug(".... ODBDownloadPriorityTimeStamp... " +componentProperties.get("ODBDownloadPriorityTimeStamp"));
				PCHelperConstant.setODBDownloadPriorityTimeStamp(componentProperties
						.get("ODBDownloadPriorityTimeStamp"));
			}
			
			// The second log reads the value back through the getter, so it shows the value as the
			// setter stored it.
			if (componentProperties.containsKey("moveFileFromBkpToLocalInterval")) {
				logger.debug(".... MOVE_FILES_FROM_BKP_TO_LOCAL_INTERVAL... " +componentProperties.get("moveFileFromBkpToLocalInterval"));
				PCHelperConstant.setMoveFileFromBkpToLocalInterval(componentProperties.get("moveFileFromBkpToLocalInterval"));
				logger.debug(".... PCHELPER_MOVE_FILES_FROM_BKP_TO_LOCAL_INTERVAL... "+PCHelperConstant.getMoveFileFromBkpToLocalInterval());
			}
			
			
			// Reached only when every step above succeeded.
			logger.debug("Job Thread Limit"
					+ PCHelperConstant.getJobThreadLimit());
		} catch (Exception e) {
			logger.error(
					"  ********************EXCEPTION while trying to load "
							+ e);
		}
	}

	/**
	 * Sets four fields on the passed object in place; the local variable is the same object, not a
	 * copy.
	 */
	private void setDefaultValuesToCloudPropertyElement(
			CloudPropertyElement cloudProperty) {
		CloudPropertyElement cloudPropertyElement = cloudProperty;
		cloudPropertyElement.setMntParacloudPath("/mnt/");
		cloudPropertyElement.setSslAuthEnabled(false);
		cloudPropertyElement.setBrevityLogging(true);
		cloudPropertyElement.setGlobalCheckForLocalStorage(false);
	}
}
