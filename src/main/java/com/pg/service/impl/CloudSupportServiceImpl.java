package com.pg.service.impl;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.RateLimiter;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.dao.SyncFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.odb.util.BackBlazeUtil;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.odb.util.LocalDriveUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.GraphDownloadService;
import com.pg.service.Office365DownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jclouds.ContextBuilder;
import org.jclouds.apis.ApiMetadata;
import org.jclouds.azureblob.AzureBlobApiMetadata;
import org.jclouds.azureblob.AzureBlobClient;
import org.jclouds.azureblob.domain.AzureBlob;
import org.jclouds.b2.B2Api;
import org.jclouds.b2.B2ApiMetadata;
import org.jclouds.b2.domain.B2Object;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.domain.Location;
import org.jclouds.http.options.GetOptions;
import org.jclouds.io.Payload;
import org.jclouds.openstack.swift.v1.SwiftApi;
import org.jclouds.openstack.swift.v1.SwiftApiMetadata;
import org.jclouds.openstack.swift.v1.domain.SwiftObject;
import org.jclouds.openstack.swift.v1.features.ObjectApi;
import org.jclouds.s3.S3ApiMetadata;
import org.jclouds.s3.S3Client;
import org.jclouds.s3.domain.S3Object;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class CloudSupportServiceImpl implements CloudSupportService {

  /**
   * Provider id, matched case-insensitively against credentials; for this provider, files larger
   * than 5,242,880 bytes bypass jclouds on upload and go through BackBlazeUtil instead.
   */
  public static final String BACK_BLAZE = "b2";
  /**
   * Credential cloud name that marks the local file-system target; every comparison against it in
   * this class ignores case.
   */
  public static final String LOCAL_STORAGE = "localStorage";
  /**
   * Passed as the jclouds multipart part size (1,048,576 bytes) on every call to
   * getBlobStoreContext in this class.
   */
  private static final String NUM_1048576 = "1048576";
  private static final String UPLOADING_TO_CLOUD = " uploading to cloud .... ";
  private static final String CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE =
      " CONTAINER NAME IS EMPTY............ Remove this logic ... Testing purpose";
  private static final String FAILED = " failed.";
  /**
   * AWS_S3, S3 and BACK_BLAZE are the providers for which the user name becomes an object-key
   * prefix and the credential's own container name replaces the default.
   */
  private static final String AWS_S3 = "aws-s3";
  private static final String S3 = "s3";
  /**
   * Default container name and sync key prefix; most uses lower-case it, but local-storage restore
   * compares it as-is while ignoring case.
   */
  private static final String ZALLAVIA = "ZallaVia";
  private static final String IN_CONTAINER = " in container ...";
  private static final String EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER =
      "Exception While Download File From Local Server :";
  /**
   * Assigned only through setSyncFileDao, with no autowiring, so the sync paths that resolve
   * mini-cloud owners depend on that setter having run.
   */
  private SyncFileDao syncFileDao;

  /**
   * Injected collaborators: the two download services serve ODB restores, the upload service
   * serves folder counts and folder checks, and the DAOs supply users, tokens, policies, storage
   * mappings and blacklist entries.
   */
  @Autowired
  private Office365DownloadService office365DownloadService;

  @Autowired
  private UtilDao utilDao;

  @Autowired
  private Office365UploadServiceImpl office365UploadService;
  
  @Autowired
  private GraphDownloadService graphDownloadService;
  
  @Autowired
  private PciAuthorizationTokensDao pciAuthorizationTokensDao;

  @Autowired
  private BlackListUserDao blackListUserDao;
  private Logger logger = LoggerFactory.getLogger(CloudSupportServiceImpl.class);
  /**
   * Buffer size in bytes, used both for payload copying and for the buffered streams that restores
   * return.
   */
  private static final int BUFFER_CHUNK_SIZE = 1024;
  @Autowired
  private UserDao userDao;

  public void setSyncFileDao(SyncFileDao syncFileDao) {
    this.syncFileDao = syncFileDao;
  }

  public void setOffice365DownloadService(Office365DownloadService office365DownloadService) {
    this.office365DownloadService = office365DownloadService;
  }


  public void setUtilDao(UtilDao utilDao) {
    this.utilDao = utilDao;
  }

  public void setUserDao(UserDao userDao) {
    this.userDao = userDao;
  }

  /**
   * Builds a jclouds context for one provider; the caller owns it and must close it, which every
   * caller here does in a finally block. Identity and credential are set only when non-empty.
   * Proxy host and port are added only when both are configured, and proxy credentials only when
   * both user and password are present. The endpoint override is applied only for swift and s3;
   * other providers keep their built-in endpoints.
   */
  private BlobStoreContext getBlobStoreContext(String providerId, String identity,
      String passKey, String endpointUrl, String partSize, int numThreads) {

    Properties properties = new Properties();
    if (!StringUtils.isEmpty(identity))
      properties.setProperty(providerId + ".identity", identity);
    if (!StringUtils.isEmpty(passKey))
      properties.setProperty(providerId + ".credential", passKey);

    // Multipart part size and parallelism come from the caller; every call site in this class
    // passes 1,048,576 and 2.
    properties.setProperty("jclouds.mpu.parts.size", partSize);
    properties.setProperty("jclouds.mpu.parallel.degree",
        Integer.toString(numThreads));
    
    if(!StringUtils.isEmpty(PCHelperConstant.getProxyHost())&&!StringUtils.isEmpty(PCHelperConstant.getProxyPort())) {
      logger.debug("..inside proxy....for jclouds..."+PCHelperConstant.getProxyHost());
      properties.setProperty("jclouds.proxy-host",PCHelperConstant.getProxyHost());
      properties.setProperty("jclouds.proxy-port",""+PCHelperConstant.getProxyPort());
      if(!StringUtils.isEmpty(PCHelperConstant.getProxyUserName())&&!StringUtils.isEmpty(PCHelperConstant.getProxyPassword())) {
      properties.setProperty("jclouds.proxy-user",PCHelperConstant.getProxyUserName());
      properties.setProperty("jclouds.proxy-password",PCHelperConstant.getProxyPassword());
      }
    }
    logger.debug("...adding user agent before write and read....APN/1.0 ZallaViaInc/1.0 AzurePB/1.0......");
    properties.put("jclouds.user-agent",  "APN/1.0 ZallaViaInc/1.0 AzurePB/1.0");
    ContextBuilder credentials =
        ContextBuilder.newBuilder(providerId).overrides(properties);

    // For other providers endpointUrl is ignored, so changing it in a credential has no effect
    // unless the provider is swift or s3.
    if ("swift".equalsIgnoreCase(providerId) || "s3".equalsIgnoreCase(providerId))
      credentials.endpoint(endpointUrl);

    return credentials.buildView(BlobStoreContext.class);
  }

  /**
   * Uploads one file to one jclouds provider and reports the outcome as a boolean; exceptions and
   * Errors are logged rather than thrown. The blob name comes from the file name: an underscore
   * segment before the extension is removed, '_1' is added once chunk deletion has started, and
   * S3/B2 names get a directory prefix. The container is normalised and created on demand before
   * anything is sent.
   */
  @Override
  public boolean uploadToCloud(String provider, String identity, String passKey, String endpointUrl,
      String containerName, File file, String directoryName, boolean isSync, Cloud cloud, boolean isChunkDeleteProcessStarted) {
    boolean uploadSuccess = false;
    String containerNameTemp = containerName;
    String fileName = file.getName();
    logger.debug("..........."+"$$$$$$$$$$$$$$$$$$$$"+"..........."+fileName);
    try {
      // Example: data_7.bin gives unwantedChar '_7' and becomes data.bin. If the last underscore
      // comes after the last dot, substring throws and the catch keeps the name unchanged. replace
      // removes every occurrence of that segment, not only the last one.
      if(fileName.contains("_")&&fileName.contains(".")) {
      String unwantedChar = fileName.substring(fileName.lastIndexOf("_"), fileName.lastIndexOf("."));
      if(!StringUtils.isEmpty(unwantedChar)) {
        fileName = fileName.replace(unwantedChar, "");
      }
      }
    }catch(Exception e1) {
      logger.trace(""+e1);
      logger.error(fileName+" ...."+"unwantedChar"+" ...."+e1.getMessage());
    }
    logger.debug("AFTER...."+"&&&&&&&&&"+"..........."+"$$$$$$$$$$$$$$$$$$$$"+"..........."+fileName);
    logger.error(" inside uploadtocloud..........."+provider);
    BlobStoreContext context = null;
    try {
      context = getBlobStoreContext(provider, identity, passKey, endpointUrl, NUM_1048576, 2);

      // The container name is normalised the same way here, on download and on delete, so one raw
      // name always maps to the same container.
      containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);

      ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
      BlobStore blobStore = context.getBlobStore();
      // Only Swift gets an explicit location, the first assignable one; the other APIs pass null
      // to createContainerInLocation.
      Location location = null;
      if (apiMetadata instanceof SwiftApiMetadata)
        location = Iterables.getFirst(blobStore.listAssignableLocations(), null);

      // False means the container could be neither found nor created, or the check threw; the
      // upload then stops with false before any data is sent.
      boolean blobExists = createContainerIfNotExists(containerNameTemp, blobStore, location);

      logger.debug(provider + " blob exists vals......... " + blobExists);
      if (!blobExists)
        return false;
      // This suffix has to match the encoded name that the caller records, which appends the same
      // '_1' under the same flag.
      if(isChunkDeleteProcessStarted)
        fileName=fileName+"_1";
      // For S3 and B2 with a directory, the object key becomes 'directory/name', and sync uploads
      // use the lower-cased ZALLAVIA value as the directory instead of the user name. Example:
      // user alice backing up c.bin gives the key alice/c.bin; a sync upload of the same file puts
      // it under the ZALLAVIA prefix.
      if ((AWS_S3.equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider)
          || BACK_BLAZE.equalsIgnoreCase(provider)) && !StringUtils.isEmpty(directoryName)) {
        if (isSync) {
          directoryName = ZALLAVIA.toLowerCase();
        }
        fileName = directoryName + "/" + fileName;
      }
      logger.debug(provider + " upload to dir ...." + directoryName + ". flag..." + isSync + "..."
          + "filename..." + fileName + ".." + "blobexists .." + blobExists + "..." + "file length..."
          + file.length());
      String putBlobStr = "";
      Blob blob = blobStore.blobBuilder(fileName).payload(file).contentLength(file.length()).build();
      // Above 5,242,880 bytes, B2 uploads go through BackBlazeUtil. Success here only means that
      // no exception was thrown. For such files the caller turns a false result into status code
      // 6789.
      if (file.length() > 5242880 && BACK_BLAZE.equalsIgnoreCase(provider)) {
        BackBlazeUtil backBlazeUtil = new BackBlazeUtil();
        backBlazeUtil.uploadToBlackBlaze(identity, passKey, containerNameTemp, file, directoryName);

      } else {
        logger.debug("upload @@SUCCESSFUL....without multipart..." + fileName);
        // The string that putBlob returns is only logged.
        putBlobStr = blobStore.putBlob(containerNameTemp, blob);
      }
      logger.debug(putBlobStr + "...upload @@SUCCESSFUL......." + fileName);
      uploadSuccess = true;
    }catch(Error ee) {
      logger.error(fileName + " new......" + "upload error"+" .... " + ee.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      logger.trace(""+e);
      logger.error(fileName + " ...." + "upload failed"+" .... " + e.getMessage());
      uploadSuccess = false;

    } finally {
      // context stays null when getBlobStoreContext itself threw, hence the check before closing.
      if (context != null)
        context.close();
    }
    return uploadSuccess;
  }

  /**
   * Returns true when the container already exists or was created by this call. Any exception from
   * the store, such as a connection failure, is logged and gives false.
   */
  private boolean createContainerIfNotExists(String containerNameTemp, BlobStore blobStore,
      Location location) {
    boolean blobExists = false;
    try {
      boolean containerExists = blobStore.containerExists(containerNameTemp);
      if (containerExists)
        blobExists = true;
      else {
        boolean isContainerCreated =
            blobStore.createContainerInLocation(location, containerNameTemp);
        if (isContainerCreated)
          blobExists = true;
      }
    } catch (Exception ee) {
      logger.debug(" unable to connect to ccloud ... " + ee);
      logger.error("Exception while conecting cloud " + ee.getMessage());
      blobExists = false;
    }
    return blobExists;
  }

  /**
   * Normalises a container name for the target store. Precondition: the name must be non-null,
   * because it is lower-cased first. Names shorter than three characters get a fixed suffix. When
   * any credential of the cloud is local storage, every character other than a letter, digit or
   * comma becomes '-'. Otherwise space, dot, at-sign and underscore are replaced by fixed tokens.
   * Example without local storage: 'john.doe@x_y' becomes 'john-46doe-64x-95y'.
   */
  private String checkPreConditionForCreateContainer(String containerName, Cloud cloud) {
    String containerNameTemp = containerName;
    containerNameTemp = containerNameTemp.toLowerCase();
    StringBuilder sb = new StringBuilder();
    // An empty name skips all rewriting and comes back empty.
    if (!StringUtils.isEmpty(containerNameTemp)) {
      if (containerNameTemp.length() < 3)
        containerNameTemp = containerNameTemp + "-zallavia";
      boolean isLocalStorageEnabled = isLocalStorageEnabled(cloud);
      if (isLocalStorageEnabled) {
        containerNameTemp = containerNameTemp.replaceAll("[^A-Za-z0-9,]", "-");
        containerNameTemp = containerNameTemp.replaceAll(" ", "-");
      } else {
        containerNameTemp = containerNameTemp.replace(" ", "-");
        containerNameTemp = containerNameTemp.replace(".", "-46");
        containerNameTemp = containerNameTemp.replace("@", "-64");
        containerNameTemp = containerNameTemp.replace("_", "-95");
      }
      sb.append(containerNameTemp);
      return sb.toString();
    }
    return containerNameTemp;
  }

  /**
   * Main upload entry point. It resolves the credentials and feature flags for the cloud, then
   * runs each configured target in turn: jclouds credentials, FTP, ODB, Google Drive, then local
   * storage. Each target overwrites the shared FileStatusElement, so the final status reflects the
   * last target that ran, and it is forced false when allCloudUploadSuccess ends false. It returns
   * early for an unconfigured cloud, a large failed B2 upload, a missing ODB login under muxed
   * mode, and a drive id that cannot be resolved.
   */
  @Override
  public FileStatusElement uploadToCloud(Cloud cloud, String containerName, File encryptedFile,
      User user, boolean isSync, String lastStoragePathForSameFile, RateLimiter rateLimiter,
      BackupFile backupFile, String gateWayName, boolean isChunkDeleteProcessStarted, GraphServiceClient<Request> graphClient, okhttp3.OkHttpClient okHttpClient) {

    String containerNameTemp = containerName;
    String userNameTemp = "";
    boolean allCloudUploadSuccess = false;
    FileStatusElement fileStatusElement = new FileStatusElement();
    String cloudName = "";
    try {

      if (null != user) {
        userNameTemp = user.getUserName();
      }
      // Throttling applies to backup only. Permits are roughly kilobytes: the long length is cast
      // to int before the division. Example: 3,000,000 bytes gives 2,929 permits, while a 500-byte
      // file gives 0, which is raised to 1.
      if (null != rateLimiter && !isSync) {
        logger.debug("Inside rateLimiter not nulll>>>>>");

        rateLimiter.acquire(Math.max(1, (int) encryptedFile.length() / 1024));
      }
      // An empty container falls back to the lower-cased ZALLAVIA value; S3 and B2 credentials
      // below replace it with their own container.
      if (StringUtils.isEmpty(containerNameTemp)) {
        containerNameTemp = ZALLAVIA.toLowerCase();
      }
      List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
      boolean isODBEnabled = false;
      boolean isGDEnabled = false;
      boolean isODBUserLevelEnabled = false;
      // With the storage-mapping flag set, only credentials whose cloud name matches one of the
      // mapping's types are used, and the ODB/GD flags come from the mapping instead of from
      // license entries. A null mapping leaves an empty list and both flags false, so no upload
      // target runs except FTP when it is enabled.
      if (cloud.getBlukryptStorageEnabled() == 1) {
        BluKryptStorageMapping pgStorageMapping = utilDao.getBluKryptStorageMapping(cloud.getCloudId());
        logger.debug(".....inside pgstoragemapping ...." + PCHelperConstant.getComponentName());
        cloudCredentialsList = new ArrayList<>();
        if (null != pgStorageMapping) {
          List<String> cloudCredentialsTypeList = pgStorageMapping.getCloudCredentials();
          if (!CollectionUtils.isEmpty(cloudCredentialsTypeList)) {
            for (String cloudCredentialsType : pgStorageMapping.getCloudCredentials()) {
              for (CloudCredentials cloudCredentials : cloud.getCloudCredentials()) {
                if (null != cloudCredentials
                    && cloudCredentialsType.equalsIgnoreCase(cloudCredentials.getCloudName())) {
                  // The list is recreated on every match, so at most one credential survives: the
                  // last match in mapping order, then in credential order.
                  cloudCredentialsList = new ArrayList<>();
                  cloudCredentialsList.add(cloudCredentials);
                }
              }
            }
          }
          logger.debug(cloudCredentialsTypeList + ".....inside pgstoragemapping1 ...."
              + PCHelperConstant.getComponentName());
          isODBEnabled = pgStorageMapping.isODBEnabled();

          isGDEnabled = pgStorageMapping.isGDEnabled();
          logger.debug(cloudCredentialsTypeList + ".....inside pgstoragemapping latest 2...."
              + isODBEnabled + "....");
        }
      } else {
        logger.debug("......blukrypt general storage .....");

        // A user's backup policy can add its credential to the working list; when the list is
        // still empty afterwards, the cloud's credentials are read again.
        if (null != user && !StringUtils.isEmpty(user.getPolicyName())) {
          BackupPolicy backupPolicy =
              utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());
          if (null != backupPolicy) {
            CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
            if (null != cloudCredentials)
              cloudCredentialsList.add(cloudCredentials);
          }
        }
        if (CollectionUtils.isEmpty(cloudCredentialsList)) {
          cloudCredentialsList = cloud.getCloudCredentials();
        }
        List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
        isODBEnabled = isODBEnabled(licenseDetails);
        isGDEnabled = isGDEnabled(licenseDetails);
        isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);
        // With no credentials, neither ODB nor GD enabled, and local storage off in properties,
        // the upload fails at once. A '404_'+user-name marker is put in MemoryStore with a
        // lifetime argument of 30*60*1000 (1,800,000) unless one already exists, and only the
        // false status is returned.
        if (CollectionUtils.isEmpty(cloudCredentialsList) && !isODBEnabled && !isGDEnabled && !PCHelperConstant.getPropertyFileValueLocalStorageEnabled() ) {
          fileStatusElement.setUploadStatus(false);
          String userBlockedForWrite = "404_"+userNameTemp;
          Object obj = MemoryStore.get(userBlockedForWrite);
          if(null==obj) {
            MemoryStore.add(userBlockedForWrite, userNameTemp, 30 * 60 * 1000l);
          }
          return fileStatusElement;
        }
      }
      // Set inside the credential loop but used only after the ODB and GD steps, so local storage
      // runs last and its result replaces the status element.
      boolean isLocalStorageEnabled = false;
      if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
        for (CloudCredentials cc : cloudCredentialsList) {
          if (null == cc)
            continue;
          logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());
          if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
            logger.debug(" local storage flag ..... ");
            isLocalStorageEnabled = true;
          }
          // Credentials without a provider never reach jclouds; a local-storage entry still sets
          // the flag above before this check.
          if (!StringUtils.isEmpty(cc.getProvider())) {
            try {
              cloudName = cc.getCloudName();
              String directoryName = "";
              // For S3 and B2 the user name becomes the key prefix and the credential's container
              // replaces the default; when that container is empty, the identity is used as the
              // container name.
              if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
                  || BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
                directoryName = userNameTemp;
                containerNameTemp = cc.getContainerName();
                if (StringUtils.isEmpty(cc.getContainerName())) {
                  containerNameTemp = cc.getIdentity();
                  logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE
                      + containerNameTemp);
                }
              }
              logger.debug("... trying to upload to cloud ..... " + cc.getCloudName());
              boolean uploadToCloud = uploadToCloud(cc.getProvider(), cc.getIdentity(),
                  cc.getCredential(), cc.getEndPointUrl(), containerNameTemp, encryptedFile,
                  directoryName, isSync, cloud, isChunkDeleteProcessStarted);
              fileStatusElement.setUploadStatus(uploadToCloud);
              // A failed B2 upload above 5,242,880 bytes ends the whole method with status code
              // 6789, so FTP, ODB, GD and local storage are all skipped.
              if (!uploadToCloud && encryptedFile.length()>5242880 && BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
                logger.error("..... backblaze jcloud does not support large file so return false ....");
                fileStatusElement.setUploadStatus(uploadToCloud);
                fileStatusElement.setUploadStatuscode(6789);
                return fileStatusElement;
              }
              // The encoded name is the raw file name plus the same '_1' rule as the blob name; it
              // does not include the underscore stripping or directory prefix that are applied to
              // the blob key.
              String cloudUploadedName = encryptedFile.getName();
              if(isChunkDeleteProcessStarted)
                cloudUploadedName = cloudUploadedName+"_1";
              fileStatusElement.setEncodedFileName(cloudUploadedName);
              // Each credential overwrites this flag, so with several credentials only the last
              // one's result counts.
              allCloudUploadSuccess = uploadToCloud;
              if (uploadToCloud) {
                logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " completed ..");
              } else {
                logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " failed ..");
              }
            } catch (Exception e) {
              logger.trace("" + e);
              logger.error(" $$ upload to blob storage cloud  " + cloudName + FAILED +e.getMessage());
              fileStatusElement.setUploadStatus(false);
            }
          }
        }
      }


      // When FTP sync is enabled in properties, the FTP result replaces both the flag and the
      // status left by the credential loop.
      if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
        cloudName = "Ftp-Server";
        allCloudUploadSuccess = uploadFileToFTPPath(encryptedFile);
        fileStatusElement.setUploadStatus(allCloudUploadSuccess);
      }
   
      // ODB upload. From here on user must be non-null, because its fields are read directly.
      // Under sync, the user name may be replaced by the owner of the mini cloud that holds the
      // file.
      if (isODBEnabled) {
        logger.error(userNameTemp+" ISODB ENABLED ........ " + isODBEnabled+"......"+user.getOdbLoginId());
        if (isSync) {
          userNameTemp = getUserNameForSync(backupFile, userNameTemp);
        }
        // Graph path, which needs a client from the caller; without one the ODB step is marked
        // failed. The account id is the email id, replaced by the ODB login id and then by the
        // destination ODB login id when those are non-empty, and it is lower-cased.
        if(cloud.getGraphApiEnabled()==1) {
          if (null!=graphClient) {
              PciAuthorizationTokenElement pciTokenElement = new PciAuthorizationTokenElement();
              pciTokenElement.setCloudName(cloudName);
              pciTokenElement.setUserName(userNameTemp);
              OneDriveUtil odbUtil = OneDriveUtil.getInstance();
              String emailId = user.getEmailId();
              if(!StringUtils.isEmpty(user.getOdbLoginId())) {
              emailId = user.getOdbLoginId();
              }
              if(!StringUtils.isEmpty(user.getDestOdbLoginId())) {
              emailId = user.getDestOdbLoginId();
              }
              pciTokenElement.setAccountId(emailId.toLowerCase());
              boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
              logger.debug("...muxedEnabled......user OdbLoginId is empty or return..."+muxedEnabled);
              // Under muxed mode, a user without an ODB login id is marked as having no backup
              // target (error code 204) and saved, and the method returns with status false.
              if(null!=user&&muxedEnabled&&StringUtils.isEmpty(user.getOdbLoginId())) {
                fileStatusElement.setUploadStatus(false);
                logger.debug("...muxedEnabled..."+muxedEnabled+"...user OdbLoginId is empty or return...");
                user.setBackupTargetAssigned(false);
                user.setBackupTargetErrorCode(204);
                utilDao.saveUser(1, user);
                return fileStatusElement;
              }
              // A missing drive id, or one holding the error strings 404, 409 or 400, is looked up
              // again from the account. A value found this way is stored on the user and persisted
              // unless it is empty, 404 or 409.
              String driveId = user.getOdbDriveid();
              if(org.apache.commons.lang.StringUtils.isEmpty(driveId) || "404".equalsIgnoreCase(driveId) || "409".equals(driveId) || "400".equalsIgnoreCase(driveId)) {
                logger.debug(user.getUserName()+"%%%%%%%%%%%%%%%%%%%%get user for email%%%%%%%%%%%%%%%%%%"+emailId.toLowerCase());
                driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
                logger.debug("%%%%%%%%%%%%%%%%%%%%test%%%%%%%%%%%%%%%%%%"+driveId);
                if(!StringUtils.isEmpty(driveId) && !"404".equals(driveId) && !"409".equals(driveId)) {
                  user.setOdbDriveid(driveId);
                  utilDao.updateAzureProperties(cloud.getCloudId(), user.getUserName(),driveId);
                }
                logger.debug(user.getOdbDriveid()+"%%%%%%%%%%%%%^^^%%%%%%%%%%%%%%%%%%%%%%%%%"+user.getAzureUniqueId());
              }
              // isNumeric is what separates error codes from real ids here, so an all-digit value
              // is never used as a drive id.
              if(StringUtils.isEmpty(driveId) || org.apache.commons.lang.StringUtils.isNumeric(driveId)) {
                /**
                 * No drive id could be resolved (empty or an error code), so record the error state for the user
                 */
                return handle404And403Cases(userNameTemp,fileStatusElement,user,pciTokenElement);
              }
              // The stored name drops the '.'+backup-file-id part and everything from the first
              // underscore onward.
              String encryptedFileName = removeIdFromChunkName(backupFile.getId(),encryptedFile);
              // The returned element replaces the local one, so the status, path and codes from
              // earlier targets are discarded.
              fileStatusElement = odbUtil.uploadToODBUsingGraph(pciTokenElement, isSync, fileStatusElement,
                  encryptedFile, lastStoragePathForSameFile, backupFile.getDeviceUUID(), user.getUserName(), gateWayName,
                  encryptedFileName,driveId,graphClient,okHttpClient);
              // After a successful upload, a user flagged as having no backup target has that flag
              // cleared in the store, and any blacklist entry for the user is deleted.
              if(null!=user&&!user.isBackupTargetAssigned()&&fileStatusElement.isUploadStatus()) {
                logger.debug("...File uploaded but backup target assigned is false so update as true..."+user.getUserName());
                utilDao.updateBkpTargetStatus(cloud.getCloudId(),user.getUserName());
              }
              if(fileStatusElement.isUploadStatus()){
                blackListUserDao.deleteBlackListUserByUserName(1, user.getUserName());
              }
              // The flag is set true whenever a client was present, whatever the Graph upload
              // returned; the element's own status still carries that result to the caller.
              allCloudUploadSuccess = true;
             
          }else {
            allCloudUploadSuccess = false;
            logger.error(" Onedrive account has expired or not configured for user ..msg tokens null.. "
                + userNameTemp);  
            
          }
        
        }else {
        // Token path: user-level mode reads the user's own tokens; otherwise the cloud's shared
        // tokens are used and the element is marked as a service account.
        boolean isServiceAcct = false;
        PciAuthorizationTokens pciAuthorizationTokens;

        if (isODBUserLevelEnabled) {
          pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
        } else {
          pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
          isServiceAcct = true;
        }
        if (null != pciAuthorizationTokens) {
          PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
          pciTokenElement.setUserName(userNameTemp);
          pciTokenElement.setServiceAcct(isServiceAcct);
          boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
          logger.debug("...muxedEnabled......user OdbLoginId is empty or return..."+muxedEnabled);
          if(null!=user&&muxedEnabled&&StringUtils.isEmpty(user.getOdbLoginId())) {
            fileStatusElement.setUploadStatus(false);
            logger.debug("...muxedEnabled..."+muxedEnabled+"...user OdbLoginId is empty or return...");
            user.setBackupTargetAssigned(false);
            user.setBackupTargetErrorCode(204);
            utilDao.saveUser(1, user);
            return fileStatusElement;
          }
          OneDriveUtil odbUtil = OneDriveUtil.getInstance();
          // The account id is the lower-cased ODB login id, or the lower-cased email id when the
          // login id is empty.
          if (StringUtils.isEmpty(user.getOdbLoginId()))
            pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
          else
            pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
          logger.debug(user.getOdbLoginId() + " ....uploading using odbutil for user login id....... "
              + user.getEmailId());
          String encryptedFileName = removeIdFromChunkName(backupFile.getId(),encryptedFile);
          fileStatusElement = odbUtil.uploadToODB(pciTokenElement, isSync, fileStatusElement,
              encryptedFile, lastStoragePathForSameFile, backupFile.getDeviceUUID(), user.getUserName(), gateWayName,
              encryptedFileName,isChunkDeleteProcessStarted);
          if(null!=user&&!user.isBackupTargetAssigned()&&fileStatusElement.isUploadStatus()) {
            logger.debug("...File uploaded but backup target assigned is false so update as true..."+user.getUserName());
            utilDao.updateBkpTargetStatus(cloud.getCloudId(),user.getUserName());
            }
          if(fileStatusElement.isUploadStatus()){
            blackListUserDao.deleteBlackListUserByUserName(1, user.getUserName());
          }
          allCloudUploadSuccess = true;
        } else {
          allCloudUploadSuccess = false;
          logger.error(" Onedrive account has expired or not configured for user ... "
              + userNameTemp);
        }
      }}

      // Google Drive upload: service-account mode uses the cloud's shared tokens, otherwise the
      // user's own. Unlike the ODB path, the account id is not lower-cased, and the chunk name
      // passed on is the raw file name.
      if (isGDEnabled) {
        logger.error(userNameTemp + " Google drive " + "ENABLED ........ " + isODBEnabled + "......"
            + user.getOdbLoginId());
        if (isSync) {
          userNameTemp = getUserNameForSync(backupFile, userNameTemp);
        }
        boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(cloud.getCloudCustomisableDetails());
        PciAuthorizationTokens pciAuthorizationTokens;
        if (isGDServiceAcctEnabled) {
          pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
        } else {
          pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
        }
        if (null != pciAuthorizationTokens) {
          PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
          pciTokenElement.setUserName(userNameTemp);
          GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
          if (StringUtils.isEmpty(user.getOdbLoginId())) {
            pciTokenElement.setAccountId(user.getEmailId());
          } else
            pciTokenElement.setAccountId(user.getOdbLoginId());
          pciTokenElement.setCloudName(cloud.getCloudName());
          String cloudChunkName = encryptedFile.getName();
          logger.debug(user.getOdbLoginId()
              + " ....uploading using googleDriveUtil for user login id....... " + user.getEmailId());
          fileStatusElement = googleDriveUtil.uploadToGD(pciTokenElement, isSync, fileStatusElement,
              encryptedFile, lastStoragePathForSameFile, cloudChunkName, backupFile.getDeviceUUID(),user);
          allCloudUploadSuccess = true;
        } else {
          allCloudUploadSuccess = false;
          logger.error(" Google drive account has expired or not configured for user ... "
              + userNameTemp);
        }
      }

      // Local storage runs last and replaces the whole status element. The starting folder is the
      // user's stored sync or backup path, or the storage path left by the ODB step when ODB is
      // enabled too.
      if (isLocalStorageEnabled) {
        logger.debug(" local storage flag ..... ");
        cloudName = "Local";
        boolean uploadSuccess = false;
        String cloudStoragePath = getLocalStoragePath(cloudCredentialsList);
        if (isSync)
          lastStoragePathForSameFile = user.getCloudSyncStoragePath();
        else
          lastStoragePathForSameFile = user.getCloudBkpStoragePath();
        if (isODBEnabled) {
          lastStoragePathForSameFile = fileStatusElement.getCloudStoragePath();
        }
        fileStatusElement = uploadFileToLocalStorage(encryptedFile, uploadSuccess, userNameTemp,
            isSync, lastStoragePathForSameFile, cloud.getCloudName(), cloudStoragePath, isChunkDeleteProcessStarted);
        // Set true whatever the copy returned; the returned element's status carries the copy
        // result.
        allCloudUploadSuccess = true;
      }
    }

    catch (Exception e) {
      logger.trace(""+e);
      logger.error(" $$ upload to cloud  " + cloudName + FAILED +e.getMessage());
      if(null != e.getMessage() && e.getMessage().contains("ResourceNotFound")) {
        fileStatusElement.setUploadStatus(false);
        logger.debug("URL not found of that user so make backupTargetAssigned as false for "+user.getUserName());
        user.setBackupTargetAssigned(false);
        user.setBackupTargetErrorCode(404);
        utilDao.saveUser(1, user);
        BlackListUser blackListUserObj = blackListUserDao.getBlackListUserbyName(1, userNameTemp, PCHelperConstant.getComponentName());
        if(blackListUserObj==null) {
          BlackListUser blackListUser = new BlackListUser();
          blackListUser.setResponseCode("404");
          blackListUser.setUserName(userNameTemp);
          blackListUser.setLocalHost(PCHelperConstant.getComponentName());
          blackListUserDao.saveBlackListUser(1, blackListUser);
        }else if(!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
          blackListUserDao.updateBlackListUserWithCode(1, userNameTemp, PCHelperConstant.getComponentName(), "404");
        }
      }
      allCloudUploadSuccess = false;
    }

    logger.debug(allCloudUploadSuccess + " upload variable ");
    // When the last target that set the flag failed, the status is forced false even if an earlier
    // target had set it true.
    if (!allCloudUploadSuccess)
      fileStatusElement.setUploadStatus(false);
    return fileStatusElement;
  }

  /**
   * Strips the backup-file id and any underscore suffix from a chunk name before ODB storage.
   * Example: id 'B7' and name 'abc.B7_3' give 'abc_3' after the removal, then 'abc'. A name
   * without the id keeps its extension. Errors are logged, and the name as far as it was processed
   * is returned.
   */
  private String removeIdFromChunkName(String bkpFileId, File encryptedFile) {
    String encryptedFileName = encryptedFile.getName();
    try {
      logger.debug(encryptedFileName+">>>>>>>>>>>>>>> BEFORE...."+encryptedFileName);
      if(encryptedFileName.contains("."+bkpFileId)) {
      encryptedFileName = encryptedFileName.replaceAll("."+bkpFileId,"");
      }
      logger.debug(encryptedFileName);
      if(encryptedFileName.contains("_")) {
      encryptedFileName = encryptedFileName.substring(0, encryptedFileName.indexOf("_"));
      }
    }catch(Exception e) {
      logger.error("error in Encoding the chunk name "+encryptedFileName +e.getMessage());
      logger.trace(""+e);
    }
    return encryptedFileName;
  }

  /**
   * Under sync, a file stored in a mini cloud belongs to that mini cloud's owner. The mini cloud
   * name is the second segment of the file path; when it matches a known mini cloud, ignoring
   * case, its owner is returned, otherwise the given name.
   */
  private String getUserNameForSync(BackupFile backupFile, String userNameTemp) {
    List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
    String mcNameForPath = getMCName(backupFile.getFilePath());
    boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
    if (isPathIsideMiniCloud) {
      return getMiniCloudOwner(miniCloudElementList, mcNameForPath);
    } else {
      return userNameTemp;
    }
  }

  /**
   * License entries act as feature switches, matched by exact name while ignoring case; null
   * entries are skipped, but the list itself must be non-null.
   */
  private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
    boolean isODBEnabled = false;
    for (CloudCustomisableDetails license : licenseDetails) {
      if (null != license && "ODB Enabled".equalsIgnoreCase(license.getName())) {
        isODBEnabled = true;
        break;
      }
    }

    return isODBEnabled;
  }

  /**
   * The same lookup for the user-level switch; when it is on, tokens are read per user instead of
   * from the cloud's shared account.
   */
  private boolean isODBUserLevelEnabled(List<CloudCustomisableDetails> licenseDetails) {
    boolean isODBEnabled = false;
    for (CloudCustomisableDetails license : licenseDetails) {
      if (null != license && "ODB User Level Enabled".equalsIgnoreCase(license.getName())) {
        isODBEnabled = true;
        break;
      }
    }

    return isODBEnabled;
  }

  /**
   * The same lookup for the Google Drive switch, which decides whether the GD upload, restore and
   * delete steps run.
   */
  private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails) {
    boolean isGDEnabled = false;
    for (CloudCustomisableDetails license : licenseDetails) {
      if (null != license && "Google Drive Enabled".equalsIgnoreCase(license.getName())) {
        isGDEnabled = true;
        break;
      }
    }

    return isGDEnabled;
  }

  /**
   * The same lookup for the GD service-account switch; when it is on, the cloud's shared tokens
   * are used instead of per-user ones.
   */
  private boolean isGDServiceAcctEnabled(List<CloudCustomisableDetails> licenseDetails) {
    boolean isGDServiceAcctEnabled = false;
    for (CloudCustomisableDetails license : licenseDetails) {
      if (null != license && "GD Service Account Enabled".equalsIgnoreCase(license.getName())) {
        isGDServiceAcctEnabled = true;
        break;
      }
    }

    return isGDServiceAcctEnabled;
  }

  /**
   * Copies stored tokens and account data into the element that the drive utilities take, and
   * resolves the owning user's name by user id. A null input yields an empty element; otherwise
   * getUserId and getCloudStorageType must be non-null. Callers overwrite the user name, and often
   * the account id, afterwards.
   */
  private PciAuthorizationTokenElement getTokenElement(
      PciAuthorizationTokens pciAuthorizationTokens) {
    PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
    if (null == pciAuthorizationTokens)
      return tokenElement;

    tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
    tokenElement.setAuthenticationToken(pciAuthorizationTokens.getAuthenticationToken());
    tokenElement.setClientId(pciAuthorizationTokens.getClientId());
    tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
    tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
    tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
    tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
    tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
    tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
    tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
    tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());
    User user = utilDao.getUserInfo(1, "", pciAuthorizationTokens.getUserId().toString());
    if (null != user)
      tokenElement.setUserName(user.getUserName());
    return tokenElement;
  }

  /**
   * Copies the chunk into a numbered folder under the local storage root, laid out as root, then
   * sync or backup, then user name, then storage path, then chunk name. An empty storage path
   * starts at '1' and is written back to the user record. When the folder already holds
   * LocalDriveUtil's maximum number of entries, LocalDriveUtil picks the next folder. The returned
   * element carries the status, the folder used and the chunk name.
   */
  private FileStatusElement uploadFileToLocalStorage(File encryptedFile, boolean uploadSuccess,
      String userName, boolean isSync, String lastStoragePathForSameFile, String cloudName,
      String localStoragePath, boolean isChunkDeleteProcessStarted) {
    FileStatusElement fileStatusElement = new FileStatusElement();
    String lastCloudStoragePath = lastStoragePathForSameFile;
    String containerName = "backup";
    Properties properties = new Properties();
    String intermediateUploadFolder =
        PCHelperConstant.getPropertyFileValueSyncUploadPath();
    logger.debug(isSync + " local upload path for file@@@ .... " + intermediateUploadFolder
        + " ... storage path ...." + lastCloudStoragePath);
    // The intermediate upload folder must exist; if it cannot be created, the method throws
    // ParacloudBackupException with 500 instead of returning a status.
    File intermediateFolder = new File(intermediateUploadFolder);
    if (!intermediateFolder.exists()) {
      if (!intermediateFolder.mkdirs())
        throw new ParacloudBackupException("Folder Cannot be created", 500);
    }
    String bkpPath = null;
    if (isSync) {
      containerName = "sync";
      logger.debug(" ### inside sync path .......... " + containerName);

      bkpPath = (localStoragePath + "/" + "sync");

    } else {
      logger.debug(" ### inside backup path .......... " + containerName);
      try {
        bkpPath = (localStoragePath + "/" + "backup");
      } catch (Exception e) {
        logger.trace(""+e);
        logger.error("Exception While Uploading File Local Storage :" + e.getMessage());
      }
    }

    if (StringUtils.isEmpty(lastCloudStoragePath)) {
      lastCloudStoragePath = "1";
      userDao.updateUserStoragePath(1, userName, lastCloudStoragePath, isSync);
    }
    try {
      String cloudChunkName = encryptedFile.getName();
      if(isChunkDeleteProcessStarted) 
        cloudChunkName = cloudChunkName+"_1";
      // Example: root /mnt, backup, user alice, path 3 and chunk c.bin give
      // /mnt/backup/alice/3/c.bin; once chunk deletion has started, the name becomes c.bin_1.
      String filePath =bkpPath +"/"+ userName+"/" + lastCloudStoragePath;
      int filesInFoldercount = getFolderPathCount(filePath);
      LocalDriveUtil instance = LocalDriveUtil.getInstance();
      logger.debug("...filcount...."+filesInFoldercount+"...."+filePath);
      if (filesInFoldercount >= instance.getMaxFileCount()) {
        lastCloudStoragePath = instance.getNextFolderPath(userName, isSync, cloudName, bkpPath, filePath, filesInFoldercount);
      }
      String bkpCompletePath = bkpPath +"/"+ userName+"/" + lastCloudStoragePath +"/" + cloudChunkName;
      logger.debug("....................***************..............."+bkpCompletePath);
      // commons-io copyFile creates missing parent folders, so a newly chosen numbered folder
      // needs no mkdirs here.
      FileUtils.copyFile(encryptedFile.getAbsoluteFile(), new File(bkpCompletePath));
      fileStatusElement.setUploadStatus(true);
      fileStatusElement.setCloudStoragePath(lastCloudStoragePath);
      fileStatusElement.setEncodedFileName(cloudChunkName);
    } catch (IOException e) {
      logger.debug("..........Inside exception.........");
      logger.trace(""+e);
      logger.error("Exception While Uploading File Local Storage :" + e.getMessage());
      fileStatusElement.setUploadStatus(false);
    }
    return fileStatusElement;
  }

  /**
   * Counts all entries in the folder, files and subfolders alike; a missing folder counts as 0.
   */
  private int getFolderPathCount(String filePath) {
    int filesInFoldercount = 0;
    File folderPath = new File(filePath);
    if (folderPath.exists()) {
      filesInFoldercount = folderPath.list().length;
    }
    return filesInFoldercount;
  }

  /**
   * Picks the sync folder to write into. It counts the entries in base/container/lastPath, lets
   * checkDriveStoragePathAndCount decide whether to stay or move on, creates that folder, and
   * points the jclouds filesystem base directory at its parent. The element and the return value
   * get only the last path segment, so a two-level result such as '2/5' yields '5'. The method is
   * synchronized, so callers on one instance run it one at a time.
   */
  private synchronized String getSyncStoragePath(String userName,
      FileStatusElement fileStatusElement, String lastCloudStoragePath,
      ArrayList<Integer> folderNameList, String containerName, Properties properties,
      String localStoragePath) throws IOException {

    String containerNameTemp = containerName;
    String syncPath = localStoragePath + "/" + containerNameTemp;
    File file = new File(syncPath + "/" + lastCloudStoragePath);
    if (!file.exists()) {
      file.mkdirs();
    }
    // The stream from Files.list holds a directory handle, which is why it is closed right after
    // counting.
    Stream<Path> list = Files.list(Paths.get((syncPath + "/" + lastCloudStoragePath)));
    long count = list.count();
    list.close();
    String cloudStoragePath =
        checkDriveStoragePathAndCount(folderNameList, (int) count);
    String syncNewPath = (syncPath + "/" + cloudStoragePath);
    File newfile = new File(syncNewPath);
    if (!newfile.exists()) {
      newfile.mkdirs();
    }
    containerNameTemp = newfile.getName();
    properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
    fileStatusElement.setCloudStoragePath(containerNameTemp);
    logger.debug(cloudStoragePath + " .................sync................... " + count
        + "  .... containername .... " + containerNameTemp);
    return containerNameTemp;
  }

  /**
   * The backup counterpart of getSyncStoragePath: it counts entries in bkpPath/user/lastPath,
   * applies the same 4000-entry rotation, creates the chosen folder, and returns and records only
   * its last segment.
   */
  private synchronized String getBkpCurrentStoragePath(String userName,
      FileStatusElement fileStatusElement, String lastCloudStoragePath,
      ArrayList<Integer> folderNameList, Properties properties, String bkpPath) throws IOException {
    String bkpCompletePath = bkpPath +"/"+ userName+"/" + lastCloudStoragePath;
    File file = new File(bkpCompletePath);
    if (!file.exists()) {
      file.mkdirs();
    }
    Stream<Path> list = Files.list(Paths.get((bkpCompletePath)));
    long count = list.count();
    list.close();
    String cloudStoragePath =
        checkDriveStoragePathAndCount(folderNameList, (int) count);
    String bkpNewPath =  bkpPath + "/" + userName+ "/" + cloudStoragePath;
    File newfile = new File(bkpNewPath);
    if (!newfile.exists()) {
      newfile.mkdirs();
    }
    String containerName = newfile.getName();
    properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
    fileStatusElement.setCloudStoragePath(containerName);
    logger.debug(cloudStoragePath + " ............backup.........."+"getBkpCurrentStoragePath"+".............. " + count
        + "  .... containername .... " + containerName);
    return containerName;
  }

  /**
   * Sends the file to the FTP host from properties, into the sync upload path. It returns false on
   * a failed login, a failed store or any exception, and the finally block disconnects in every
   * case. The binary file type is set before the login result is checked.
   */
  private boolean uploadFileToFTPPath(File file) {
    FTPClient ftpClient = new FTPClient();
    boolean success = true;
    try {
      ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());
      boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(),
          PCHelperConstant.getSyncFtpPwdProperty());
      ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
      if (login) {
        logger.debug("Connection established...");
        boolean uploaded;
        try (InputStream inputStream = new FileInputStream(file)) {
          uploaded =  ftpClient.storeFile(
            PCHelperConstant.getPropertyFileValueSyncUploadPath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + file.getName(), inputStream);
        }
        logger.debug(file.getPath() + " .....File path and file name....   " + file.getName());
        if (uploaded) {
          logger.debug("File uploaded successfully !");
        } else {
          success = false;
          logger.debug("Error in uploading file !!!!! " + ftpClient.getReplyCode());
        }

        boolean logout = ftpClient.logout();
        if (logout) {
          logger.debug("Connection close...");
        }
      } else {
        success = false;
        logger.debug("Connection fail...");
      }

    } catch (Exception e) {
      success = false;
      logger.trace(""+e);
      logger.error("Exception While Uploading File to FTP Path :" + e.getMessage());
    } finally {
      try {
        ftpClient.disconnect();
      } catch (IOException ex) {
        logger.trace(""+ex);
        logger.error("Exception While Uploading File to FTP Path :" + ex.getMessage());
      }
    }
    return success;
  }

  /**
   * Fetches fileName from the FTP sync upload path into filePath, in passive mode with binary
   * type. Only one folder level is created for filePath. IOExceptions give false; any other
   * exception is rethrown as ParacloudBackupException with code 507. The local output file is
   * opened before the transfer, so a failed retrieve can leave an empty file behind.
   */
  private boolean downloadFileFromLocalServer(String fileName, String filePath) {
    File tempdownloadDir = new File(filePath);
    FTPClient ftpClient = new FTPClient();
    boolean downloaded = false;

    if (!tempdownloadDir.exists()) {
      tempdownloadDir.mkdir();
    }
    try {
      String downloadFileName =
          tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
      ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());
      boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(),
          PCHelperConstant.getSyncFtpPwdProperty());
      if (login) {
        logger.debug("Connection established...");
        try (FileOutputStream outputStream = new FileOutputStream(downloadFileName)) {
          ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
          ftpClient.enterLocalPassiveMode();
          ftpClient.setAutodetectUTF8(true);
          downloaded =  ftpClient.retrieveFile(
              PCHelperConstant.getPropertyFileValueSyncUploadPath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName, outputStream);
        }
        if (downloaded) {
          logger.debug("File downloaded successfully !");
        } else {
          logger.debug("Error in downloaded file !");
        }
        boolean logout = ftpClient.logout();
        if (logout) {
          logger.debug("Connection close...");
        }
      } else {
        logger.debug("Connection fail...");
      }

    } catch (IOException e) {
      logger.trace(""+e);
      logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
    } catch (Exception e) {
      logger.trace(""+e);
      logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
      throw new ParacloudBackupException("Azure download error", 507);
    } finally {
      try {
        ftpClient.disconnect();
      } catch (IOException ex) {
        logger.error("Exception while closing the Ftp connection..." + ex.getMessage());
        logger.error("Exception while closing the Ftp connection..." + ex);
      }
    }
    return downloaded;
  }

  /**
   * Returns null instead of throwing when the file is missing; getStream checks for that.
   */
  private InputStream convertFileToInputStream(String downloadFileName) {

    InputStream is = null;
    logger.debug("inside converting to file stream!!!!!!!!!!!!!!!!!1");
    try {
      is = new FileInputStream(downloadFileName);

    } catch (FileNotFoundException e) {
      logger.trace(""+e);
      logger.error("File does not exist in path ..... " + downloadFileName + e.getMessage());
    }
    return is;
  }

  /**
   * Restores one chunk as a stream. Credentials come from the user's backup policy; the storage
   * mapping replaces them when its flag is set, and otherwise the cloud's first credential is the
   * default. A blob-store credential downloads into a temporary folder and returns a stream over
   * that copy; a local-storage credential reads the file in place. If neither yields a stream, ODB
   * and then Google Drive are tried, each replacing the stream. Failures set code 507 on the
   * caller's element.
   */
  @Override
  public BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload, String userName,String deviceUUID,
      String containerName,  ChunkFile chunkFile, boolean isSync1, BackupFile backupFile, FileStatusElement fileStatusElement, String folderName,ChunkDetail chunkDetail, String driveId, GraphServiceClient<Request> graphClient, okhttp3.OkHttpClient okHttpClient) {
    String containerNameTemp = containerName;
    String userNameTemp = userName;
    BufferedInputStream bufferedInputStream = null;
    String cloudName = cloud.getCloudName();
    
    boolean isSync = isSync1;
    File tempdownloadDir = downloadPathDir(deviceUUID, cloudName, isSync, restorePathDir);
    if (!tempdownloadDir.exists()) {
      tempdownloadDir.mkdirs();
    }

    String downloadFileName =
        tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileNameToDownload;
    logger.debug(" Before download .... " + downloadFileName);
    CloudCredentials cc = null;
    User user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);
    if (null != user && !StringUtils.isEmpty(user.getPolicyName())) {
      BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());
      if (null != backupPolicy)
        cc = backupPolicy.getCloudCredentials();
    }
    boolean isODBEnabled = false;
    boolean isGDEnabled = false;
    boolean isODBUserLevelEnabled = false;
    // With the mapping flag set, the policy credential is dropped and the last credential that
    // matches a mapping type is used; the ODB and GD flags come from the mapping.
    if (cloud.getBlukryptStorageEnabled() == 1) {
      cc = null;
      BluKryptStorageMapping pgStorageMapping = utilDao.getBluKryptStorageMapping(cloud.getCloudId());
      logger.debug(".....inside pgstoragemapping ...." + PCHelperConstant.getComponentName());
      if (null != pgStorageMapping) {
        logger.debug(pgStorageMapping.getCloudCredentials() + ".....inside pgstoragemapping1 ...."
            + PCHelperConstant.getComponentName());
        isODBEnabled = pgStorageMapping.isODBEnabled();
        isGDEnabled = pgStorageMapping.isGDEnabled();
        List<String> cloudCredentialsTypeList = pgStorageMapping.getCloudCredentials();
        if (!CollectionUtils.isEmpty(cloudCredentialsTypeList)) {
          for (String cloudCredentialsType : pgStorageMapping.getCloudCredentials()) {
            for (CloudCredentials cloudCredentials : cloud.getCloudCredentials()) {
              if (null != cloudCredentials
                  && cloudCredentialsType.equalsIgnoreCase(cloudCredentials.getCloudName())) {
                cc = cloudCredentials;
              }
            }
          }
        }
        logger.debug(pgStorageMapping.getCloudCredentials()
            + ".....inside pgstoragemapping latest 2...." + isODBEnabled + "...." + cc);
      }
    } else {
      logger.debug(".....inside noraml cloud ....");
      // Without a policy credential, only the first configured credential is tried for restore,
      // while upload loops over all of them.
      if (null == cc) {
        List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
        if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
          cc = cloudCredentialsList.get(0);
        }
      }
      List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
      isODBEnabled = isODBEnabled(licenseDetails);
      isGDEnabled = isGDEnabled(licenseDetails);
      isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);
    }      

      logger.debug(isSync + "...cloud credentials...." + containerNameTemp);

      if (null != cc) {
        logger.debug(cc.getEndPointUrl() + "...cloud credentials nane...." + cc.getCloudName());
        if (!LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {

          if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
              || BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
            containerNameTemp = cc.getContainerName();
            if (StringUtils.isEmpty(cc.getContainerName())) {
              containerNameTemp = cc.getIdentity();
              logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE
                  + containerNameTemp);
            }
          }

          if (StringUtils.isEmpty(containerNameTemp)) {
            containerNameTemp = ZALLAVIA.toLowerCase();
          }
          logger.debug(cc.getProvider() + "....folder name......" + folderName);
          // Folder names are lower-cased for every provider except aws-s3, so keys under aws-s3
          // keep the case of the folder name.
          if (!StringUtils.isEmpty(folderName) && !AWS_S3.equalsIgnoreCase(cc.getProvider()))
            folderName = folderName.toLowerCase();
          boolean isFileDownloaded = downloadFromCloud(cc.getProvider(), cc.getIdentity(),
              cc.getCredential(), cc.getEndPointUrl(), containerNameTemp.toLowerCase(),
              userNameTemp.toLowerCase(), tempdownloadDir.getPath(), fileNameToDownload, cloudName,
              deviceUUID, isSync, fileStatusElement, folderName, cloud);
          // If the plain name is not found, the chunk's encoded name is tried once, and the local
          // file name switches to it so that getStream opens the right file.
          if (!isFileDownloaded) {
            if(null!=chunkDetail&&!StringUtils.isEmpty(chunkDetail.getEncodedName()))
              {
              logger.debug("trying file name download in "+chunkDetail.getEncodedName());
              isFileDownloaded = downloadFromCloud(cc.getProvider(), cc.getIdentity(),
                  cc.getCredential(), cc.getEndPointUrl(), containerNameTemp.toLowerCase(),
                  userNameTemp.toLowerCase(), tempdownloadDir.getPath(), chunkDetail.getEncodedName(), cloudName,
                  deviceUUID, isSync, fileStatusElement, folderName, cloud);
            downloadFileName = tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR +  chunkDetail.getEncodedName();
              }
            if (!isFileDownloaded) {
              fileStatusElement.setUploadStatuscode(507);
              return null;
            }
          }
          // getStream deletes the downloaded file right after opening it, so the caller reads from
          // the stream that is already open.
          bufferedInputStream = getStream(bufferedInputStream, tempdownloadDir, downloadFileName);
          return bufferedInputStream;
        } else {
          // Local-storage read, with the endpoint url as root. A container equal to ZALLAVIA
          // (ignoring case) means sync and reads root/sync/user; anything else means backup and
          // reads root/backup/container. The chunk's storage path is appended when set. Example:
          // root /mnt, container alice, path 4 and name c.bin give /mnt/backup/alice/4/c.bin. user
          // must be non-null here.
          String localStoragePath = cc.getEndPointUrl();
          String completeDownloadpath =
              localStoragePath + "/sync";
          completeDownloadpath =
              completeDownloadpath + "/" + user.getUserName();
          // An empty container on a sync restore falls back to ZALLAVIA, which then selects the
          // sync layout below.
          if (StringUtils.isEmpty(containerNameTemp) && isSync1) {
            containerNameTemp = ZALLAVIA;
          }
          if (containerNameTemp.equalsIgnoreCase(ZALLAVIA))
            isSync = true;
          else
            isSync = false;
          logger.debug("Is Sync value inside local storage>>" + isSync + "cloudStorage path>>" +chunkFile.getCloudStoragePath());
          if (!isSync) {
            completeDownloadpath = localStoragePath + "/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + containerNameTemp;
          }
          
          if(!StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
            completeDownloadpath = completeDownloadpath +  GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkFile.getCloudStoragePath();
          }
          
          logger.debug(
              " download from local storage ....... " + completeDownloadpath);
          downloadFileName =
              completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileNameToDownload;
          logger.debug(" @##@#@#@#@#download from local storage in path ....... " + downloadFileName);

          try {
            File file = new File(downloadFileName);
            // Fallbacks in order: folder '1' when no storage path was recorded, then the chunk's
            // encoded name, then, only with the global check enabled, the first file in the folder
            // whose name starts with the chunk's MD5.
            if(!file.exists()) {
             logger.debug("File not exists...");
              if (StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
               logger.debug("Chunk storage path is empty to try in folder 1");
               completeDownloadpath =
                    completeDownloadpath +  GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "1";
              downloadFileName =
                  completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileNameToDownload;
              logger.debug(" @##@#@#@#@# retry download from local storage in path ....... " + downloadFileName);
              file = new File(downloadFileName);
            }
          }
            if(!file.exists()&&null!=chunkDetail&&!StringUtils.isEmpty(chunkDetail.getEncodedName())) {
              logger.debug("File not exists...");
               logger.debug("Chunk storage path is empty to try in folder "+chunkDetail.getEncodedName());
              downloadFileName =
                   completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkDetail.getEncodedName();
               logger.debug(" @##@#@#@#@# retry download from local storage in path ....... " + downloadFileName);
               file = new File(downloadFileName);
             }
            if(PCHelperConstant.isGlobalCheckForLocalStorage()) {
              logger.debug("global check is enabled for restore ...");
              if(!file.exists()) {
            // chunkDetail must be non-null here. The prefix search takes the first entry that
            // File.list returns, and that order is not defined.
            logger.debug(" @##@#@#@#@# retry file does not exist after adding cloud storage path and checking encoded name: so try brute force with md5" + completeDownloadpath+"md5....."+chunkDetail.getMd5());
            File dir = new File(completeDownloadpath);
             String[] destFiles = dir.list(new PrefixFileFilter(chunkDetail.getMd5()));
             logger.debug("Check file exist or not for after adding md5 prefix :" + completeDownloadpath);
             if (ArrayUtils.isNotEmpty(destFiles)) {
               file = new File(completeDownloadpath+"/"+destFiles[0]);
             }
             logger.debug("End of brute force checking for local storage download....");
            }
            }
            if (!PCHelperConstant.isGlobalCheckForLocalStorage()) {
              logger.debug("global check is disabled for restore ...");
            }
            // A file that is still missing sets 507; the FileInputStream below then throws, the
            // catch logs it, and the stream stays null, so the ODB and GD steps get their turn.
            if (!file.exists()) {
              logger.debug("..file not exists3....");
              fileStatusElement.setUploadStatuscode(507);
              bufferedInputStream = null;
            }
            byte[] buffer = new byte[BUFFER_CHUNK_SIZE];
            bufferedInputStream =
                new BufferedInputStream(new FileInputStream(file), buffer.length);
          } catch (Exception e) {
            logger.trace(""+e);
            logger.error(
                " FILE DOES NOT EXISTS IN LOCAL STORAGE ...." + fileNameToDownload + e.getMessage());
          }
          // Only a real stream returns here; otherwise control goes on to the ODB and GD steps.
          if (null != bufferedInputStream)
            return bufferedInputStream;
        }
      }

      logger.error(userNameTemp+" ISODB ENABLED .for Download....... " + isODBEnabled);

      // ODB restore. Under sync, the user name is replaced by the mini cloud owner when the file
      // lies inside a mini cloud.
      if (isODBEnabled) {
        if (isSync) {
          List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
          String mcNameForPath = getMCName(backupFile.getFilePath());
          boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
          if (isPathIsideMiniCloud) {
            userNameTemp = getMiniCloudOwner(miniCloudElementList, mcNameForPath);
          }
        }
        // Graph path; the account id follows the same order of choice as on upload. The name to
        // fetch depends on who uploaded the chunk: for backup, another user's chunk is fetched by
        // its stored encoded name with '/' turned into '_', and the user's own chunk by the
        // recomputed encoding. For sync, the stored encoded name is used whenever it is present.
        if(cloud.getGraphApiEnabled()==1) {
          
          logger.debug("...inside graph api....."+userName);
            PciAuthorizationTokenElement pciTokenElement = new PciAuthorizationTokenElement();
            pciTokenElement.setCloudName(cloudName);
            pciTokenElement.setUserName(userNameTemp);
            String emailId = user.getEmailId();
            if(!StringUtils.isEmpty(user.getOdbLoginId())) {
            emailId = user.getOdbLoginId();
            }
            if(!StringUtils.isEmpty(user.getDestOdbLoginId())) {
              emailId = user.getDestOdbLoginId();
            }
            pciTokenElement.setAccountId(emailId.toLowerCase());
            logger.debug(userNameTemp+"...username latest...."+(null!=chunkDetail ? chunkDetail.getUserName() : null));
            String chunkuserName="";
            if(null!=chunkDetail&&!StringUtils.isEmpty(chunkDetail.getUserName())) {
               chunkuserName = chunkDetail.getUserName();
            }
            // Keeps the requested name, so the fS path default below is derived from it even after
            // fileNameToDownload has been rewritten.
            String originalFileName = fileNameToDownload;
            if(null!=chunkDetail&&!StringUtils.isEmpty(chunkDetail.getEncodedName()))
                if(!isSync) {
                  if(!userNameTemp.equalsIgnoreCase(chunkuserName)) {
                    fileNameToDownload = chunkDetail.getEncodedName().replaceAll("/", "_");
                  }else {
                    fileNameToDownload = getEncodedFileName(fileNameToDownload);
                  }
                }else {
                fileNameToDownload = chunkDetail.getEncodedName().replaceAll("/", "_");
                }
            else {
            fileNameToDownload = getEncodedFileName(fileNameToDownload);
            }
            // Missing fS path and storage path on the chunk file are filled with the encoded
            // original name and '1' before the service reads them.
            if(chunkFile.getfSPath()==null) {
              chunkFile.setfSPath(convertStringTOBase64(originalFileName).replaceAll("/", "_"));
            }
            if(chunkFile.getCloudStoragePath()==null) {
              chunkFile.setCloudStoragePath("1");
            }
            // user must be non-null here; the download service receives the caller's element and
            // the drive id as given.
            bufferedInputStream = graphDownloadService.downloadFileFromOneDriveWithPriority(pciTokenElement, fileNameToDownload, chunkFile,deviceUUID,user.getUserName(),driveId,user,fileStatusElement,graphClient,okHttpClient);
        }else {
          
          // Token path: the stored encoded name is used when present, otherwise the MD5/Base64
          // encoding of the requested name. Without a user, a new empty User is passed along, with
          // the chunk's ODB login id as the account.
          logger.debug("...inside sharepoint old api.....");
        PciAuthorizationTokens pciAuthorizationTokens;
        if (isODBUserLevelEnabled) {
          pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
        } else {
          pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
        }
        if (null != pciAuthorizationTokens) {
          PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
          pciTokenElement.setUserName(userNameTemp);
          if(null!=chunkDetail&&!StringUtils.isEmpty(chunkDetail.getEncodedName()))
          fileNameToDownload = chunkDetail.getEncodedName().replaceAll("/", "_");
          else
           fileNameToDownload = convertStringTOBase64(fileNameToDownload).replaceAll("/", "_");
          if(chunkFile.getfSPath()==null) {
            chunkFile.setfSPath(fileNameToDownload);
          }
          if(chunkFile.getCloudStoragePath()==null) {
            chunkFile.setCloudStoragePath("1");
          }
          logger.error(chunkFile.getfSPath()+" Try to download "+" from ODB..." + chunkFile.getCloudStoragePath());
          if (null != user) {
            if (StringUtils.isEmpty(user.getOdbLoginId()))
              pciTokenElement.setAccountId(user.getEmailId());
            else
              pciTokenElement.setAccountId(user.getOdbLoginId());
          }else if(null!=chunkDetail&&!StringUtils.isEmpty(chunkDetail.getOdbLoginId())) {
            user = new User();
            pciTokenElement.setAccountId(chunkDetail.getOdbLoginId());
          }
          if (!isODBUserLevelEnabled)
            pciTokenElement.setServiceAcct(true);
          // The timestamp comes from the chunk detail's id, or else from the backup file's backup
          // id, and stays 0 when neither is available.
          long uploadedTimeStamp=0;
          if(null!=chunkDetail&&!StringUtils.isEmpty(chunkDetail.getId())) {
            uploadedTimeStamp = chunkDetail.getId().getTime();
          }else if(null!=backupFile&&!StringUtils.isEmpty(backupFile.getId())) {
            uploadedTimeStamp = backupFile.getBackupId().getTime();
          }
          bufferedInputStream =
              this.office365DownloadService.downloadFileFromOneDrive(pciTokenElement,
                  fileNameToDownload, chunkFile, deviceUUID, user,uploadedTimeStamp);
          if(null==bufferedInputStream) {
            fileStatusElement.setUploadStatuscode(507);
          }
          logger.error(" After down load from ODB..." + bufferedInputStream);
        }  
      }}

      // Google Drive restore; a null stream sets 507. The fS path default is derived from the
      // chunk file's name, but the download itself uses fileNameToDownload, which the ODB step
      // above may already have rewritten.
      if (isGDEnabled) {
        if (isSync) {
          userNameTemp = getUserNameForSync(backupFile, userNameTemp);
        }
        boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(cloud.getCloudCustomisableDetails());
        PciAuthorizationTokens pciAuthorizationTokens;
        if (isGDServiceAcctEnabled) {
          pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
        } else {
          pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
        }
        if (null != pciAuthorizationTokens) {
          PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
          pciTokenElement.setUserName(userNameTemp);
          if(chunkFile.getfSPath()==null) {
            chunkFile.setfSPath(convertStringTOBase64(chunkFile.getFileName()).replaceAll("/", "_"));
          }
          if(chunkFile.getCloudStoragePath()==null) {
            chunkFile.setCloudStoragePath("1");
          }
          logger.error(chunkFile.getfSPath()+" Try to download "+" from GD..." + chunkFile.getCloudStoragePath());
          if (null != user) {
            if (StringUtils.isEmpty(user.getOdbLoginId()))
              pciTokenElement.setAccountId(user.getEmailId());
            else
              pciTokenElement.setAccountId(user.getOdbLoginId());
            if(StringUtils.isEmpty(userNameTemp))
              pciTokenElement.setUserName(user.getUserName());
            else
              pciTokenElement.setUserName(userNameTemp);
          }
          GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
          bufferedInputStream = googleDriveUtil.downloadFileFromGD(pciTokenElement, fileNameToDownload,isGDServiceAcctEnabled);
          if(null==bufferedInputStream) {
            fileStatusElement.setUploadStatuscode(507);
          }
          logger.error(" After down load from GD..." + bufferedInputStream);
        }  
      }
    
    return bufferedInputStream;
  }

  /**
   * Recomputes a chunk's encoded cloud name. Part-prefixed names lose their third dot segment and
   * anything from the first underscore; other names reduce to their MD5 part. The result is then
   * MD5-hashed, Base64-encoded and has '/' replaced by '_'. Example: 'abc.txt' becomes 'abc', then
   * the 22-character encoding of 'abc'.
   */
  private String getEncodedFileName(String fileNameToDownload) {
     if(fileNameToDownload.startsWith("part")) {
        fileNameToDownload = removeIdFromChunkName(fileNameToDownload);
        }else {
           fileNameToDownload = getMd5FromFileName(fileNameToDownload);
        }
        fileNameToDownload = convertStringTOBase64(fileNameToDownload).replaceAll("/", "_");
    return fileNameToDownload;
  }

  

  /**
   * Not plain Base64 of the name: it is the MD5 digest (16 bytes) in Base64, which has 24
   * characters ending in '==' and is cut to 22 characters. Callers replace '/' with '_' so that
   * the result can serve as a file name. A null name gives null.
   */
  private String convertStringTOBase64(String name) {
    String base64EncodeString=null;
    if(null!=name) {
    byte[] bytes = DigestUtils.md5(name);
    byte[] bytesEncoded = Base64.encodeBase64(bytes);
    base64EncodeString = new String(bytesEncoded);
    base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
    logger.debug("ecncoded value for given string is " +base64EncodeString);
  }
    return base64EncodeString;
  }

  /**
   * Extracts the MD5 part of a stored chunk name by counting dots. Examples: 'abc.bin' gives
   * 'abc', 'part3.abc' gives 'abc', 'abc' stays 'abc', and 'x.abc.9' gives 'abc'. Any underscore
   * suffix is then cut at the last underscore, so 'abc_2.bin' gives 'abc'.
   */
  private static String getMd5FromFileName(String fileName) {
    int occurance = StringUtils.countOccurrencesOf(fileName, ".");
    String md5 = "";
    if (occurance == 1 && !fileName.startsWith("part")) {
      md5 = fileName.substring(0, fileName.lastIndexOf('.'));
    } else if (occurance == 1 && fileName.startsWith("part")) {
      md5 = fileName.substring(fileName.lastIndexOf('.') + 1);
    } else if(occurance == 0) {
      md5 = fileName;
    } else if(occurance > 1){
      md5=fileName.substring(fileName.indexOf('.')+1,fileName.lastIndexOf('.'));
      
    }
    if(!StringUtils.isEmpty(md5)&&md5.contains("_")) {
      md5 = md5.substring(0, md5.lastIndexOf("_"));
    }
    return md5;
  }

  /**
   * Sync restores write straight into the restore path; backup restores use a tempdownloadbackup
   * subfolder. Both folders are created when missing.
   */
  private File downloadPathDir(String deviceUUID, String cloudName, boolean isSync, String restorePath) {
    File tempdownloadDir;
    if (isSync) {
      
      String path = restorePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
      tempdownloadDir = new File(restorePath);
      logger.debug(tempdownloadDir.getPath()+" path inside sync ........... " + path);
      if (!tempdownloadDir.exists()) {
        tempdownloadDir.mkdirs();
      }
    } else {
      String path = restorePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
      tempdownloadDir = new File(path + "tempdownloadbackup");
      if (!tempdownloadDir.exists()) {
        tempdownloadDir.mkdirs();
      }
    }
    return tempdownloadDir;
  }

  /**
   * Opens a buffered stream on the downloaded file, then deletes the file and the temporary
   * folder; deleting the folder only succeeds when it is empty. If the file cannot be opened, the
   * stream passed in is returned, and the only call site passes null.
   */
  private BufferedInputStream getStream(BufferedInputStream bufferedInputStream,
      File tempdownloadDir, String downloadFileName) {

    BufferedInputStream bufferedInputStreamTemp=bufferedInputStream;
    InputStream inputStream = convertFileToInputStream(downloadFileName);
    if (inputStream != null) {
      logger.debug("inside change input stream..................");
      byte[] buffer = new byte[BUFFER_CHUNK_SIZE];
      bufferedInputStreamTemp = new BufferedInputStream(inputStream, buffer.length);
    }

    File file = new File(downloadFileName);
    if(file.exists()) {
      file.delete();
    }
    tempdownloadDir.delete();
    return bufferedInputStreamTemp;
  }

  /**
   * Downloads one object into filePath/fileName through the jclouds API that matches the provider,
   * then falls back to FTP when FTP sync is enabled. It returns true only when a payload was fully
   * written. The container is normalised as on upload, so one raw name resolves to the same
   * container.
   */
  private boolean downloadFromCloud(String provider, String identity, String passKey,
      String endpointUrl, String containerName, String userName, String filePath, String fileName,
      String cloudName,String deviceUUID, boolean isSync, FileStatusElement fileStatusElement, String folderName, Cloud cloud) {
    String containerNameTemp = containerName;
    boolean isFileDownloaded = false;
    ContextBuilder credentials =
        ContextBuilder.newBuilder(provider).credentials(identity, passKey);
    if ("swift".equalsIgnoreCase(provider) || "s3".equalsIgnoreCase(provider))
      credentials.endpoint(endpointUrl);
    containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);
    BlobStoreContext context =
        getBlobStoreContext(provider, identity, passKey, endpointUrl, NUM_1048576, 2);
    try {
      if (StringUtils.isEmpty(containerNameTemp)) {
        containerNameTemp = ZALLAVIA.toLowerCase();
      }
      containerNameTemp = containerNameTemp.replaceAll(" ", "-");
      ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
      if (apiMetadata instanceof S3ApiMetadata) {
        logger.debug(folderName + " downloading  from S3 .... " + fileName + IN_CONTAINER
            + containerNameTemp);
        S3Client api = context.unwrapApi(S3Client.class);
        // The S3 key mirrors upload: 'folder/name', or the lower-cased ZALLAVIA prefix under sync.
        String as3fileName=folderName + "/" + fileName;
        if(isSync) {
          as3fileName = ZALLAVIA.toLowerCase() + "/" + fileName;
          }
        S3Object result = api.getObject(containerNameTemp ,as3fileName, new GetOptions());
        Payload payload = result.getPayload();
        isFileDownloaded = writeFile(filePath, fileName, payload);
      } else if (apiMetadata instanceof SwiftApiMetadata) {
        logger.debug(" downloading  from IBM Softlayer .... " + fileName + IN_CONTAINER
            + containerNameTemp);
        SwiftApi swiftApi = context.unwrapApi(SwiftApi.class);
        // Swift reads use the fixed region 'RegionOne' and the bare file name, with no directory
        // prefix.
        ObjectApi objectApi = swiftApi.getObjectApi("RegionOne", containerNameTemp);
        SwiftObject result = objectApi.get(fileName, new GetOptions());
        Payload payload = result.getPayload();
        isFileDownloaded = writeFile(filePath, fileName, payload);
      } else if (apiMetadata instanceof AzureBlobApiMetadata) {
        logger.debug(
            " downloading  from Azure blob .... " + fileName + IN_CONTAINER + containerNameTemp);
        AzureBlobClient api = context.unwrapApi(AzureBlobClient.class);
        AzureBlob result = api.getBlob(containerNameTemp, fileName, new GetOptions());
        // A null Azure result means the blob is missing; 507 is set for the caller.
        if(null==result) {
          logger.debug("Blob doesnt exist in the azure....");
          fileStatusElement.setUploadStatuscode(507);
          isFileDownloaded=false;
        }else {
        Payload payload = result.getPayload();
        isFileDownloaded = writeFile(filePath, fileName, payload);
      }}else if(apiMetadata instanceof B2ApiMetadata) {
        logger.debug(folderName+" downloading  from b2 .... " + fileName + IN_CONTAINER
            + containerNameTemp);
        B2Api b2Api = context.unwrapApi(B2Api.class);
        if (isSync) {
          folderName = ZALLAVIA.toLowerCase();
        }
        // The B2 key uses the same layout as S3, including the ZALLAVIA prefix under sync.
        String b2fileName = folderName + "/" + fileName;
        B2Object downloadFileByName =
            b2Api.getObjectApi().downloadFileByName(containerNameTemp, b2fileName, new GetOptions());
        Payload payload = downloadFileByName.payload();
        isFileDownloaded = writeFile(filePath, fileName, payload);
        logger.debug(" downloaded  from b2 .... ");
      }
    } catch (Exception e) {
      logger.trace(""+e);
      logger.error(" File not downloaded ..... " + e.getMessage());

    } finally {
      context.close();
    }
    // Any failure above, exceptions included, falls back to the FTP copy when FTP sync is enabled.
    if (!isFileDownloaded && PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
      isFileDownloaded = downloadFileFromLocalServer(fileName, filePath);
    }
    return isFileDownloaded;
  }

  /**
   * Streams the payload to filePath/fileName in 1,024-byte reads and returns true only when the
   * copy completes. Errors are logged and give false, and may leave a partial file behind.
   */
  private boolean writeFile(String filePath, String fileName, Payload payload) {
    try (InputStream inputStream = payload.openStream();
        FileOutputStream outputStream = new FileOutputStream(new File(filePath + "/" + fileName))) {
      byte[] bytes = new byte[BUFFER_CHUNK_SIZE];
      int read;
      while ((read = inputStream.read(bytes)) != -1) {
        outputStream.write(bytes, 0, read);
      }

      outputStream.close();
      logger.debug("Done!............. "+filePath+"..File length>>>"+new File(filePath + "/" + fileName).length());
      return true;
    } catch (Exception e) {
      logger.trace(""+e);
      logger.error(filePath + " Error " + " trying to download .... " + e.getMessage());
    }
    return false;

  }

  /**
   * Finds the storage folder of the user's most recent sync or backup file, defaulting to '1' when
   * there is none.
   */
  private synchronized String checkDriveStoragePath(String cloudName, String userName,
      boolean isSync) {

    com.zallavia.pcbd.domain.BackupFile latestFile;
    if (isSync)
      latestFile = syncFileDao.getLastSyncFile(1, cloudName, userName);
    else
      latestFile = utilDao.getLastBackupFile(1, cloudName, userName);
    logger.debug(isSync + "**************************8 latest files ...... " + latestFile);
    String cloudStoragePath = "1";
    if (null != latestFile) {
      logger.debug("latestfile storagepath>>>>>>>>>>>>  " + latestFile.getId().toString());
      cloudStoragePath = getLastStoragePath(latestFile);
    }
    logger.debug(userName+"Inside check storagepath>>>>>>>>>>>>" + cloudStoragePath);
    return cloudStoragePath;
  }

  /**
   * Parses a path such as '2/15' into [2, 15]. An empty path gives an empty list, and a
   * non-numeric segment throws NumberFormatException.
   */
  private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
    ArrayList<Integer> pathListNumbers = new ArrayList<>();
    if (!StringUtils.isEmpty(cloudStoragePath)) {
      String[] pathList = cloudStoragePath.split("/");
      for (String path : pathList) {
        pathListNumbers.add(Integer.parseInt(path));
      }
    }
    return pathListNumbers;
  }

  /**
   * Chooses the folder to write into from the current folder numbers and their entry count,
   * allowing 4000 entries per folder. With one level, a count under 4000 stays put, a full folder
   * moves to the next number, and 900 rolls over to '1/1'. With two levels the last number
   * advances the same way, and at 900 the one before it advances while the last resets to 1.
   * Examples: [5] at 4000 gives '6', [900] gives '1/1', [2, 900] gives '3/1'. The list is updated
   * in place.
   */
  private synchronized String checkDriveStoragePathAndCount(ArrayList<Integer> folderNameList,
      int count) {
    int countTemp = count;
    String cloudStoragePath = "";
    int folderDepthSize = folderNameList.size();
    int maxFileCount = 4000;
    if (folderDepthSize == 1) {
      int folderValue = folderNameList.get(0);
      if (!(folderValue > 900)) {
        if (countTemp < maxFileCount) {
          cloudStoragePath = String.valueOf(folderValue);
        } else {
          if (folderValue < 900) {
            countTemp = 0;
            folderNameList.set(0, folderValue + 1);
            cloudStoragePath = String.valueOf(folderValue + 1);
          } else if (folderValue >= 900) {
            folderNameList.clear();
            countTemp = 0;
            folderNameList.add(0, 1);
            folderNameList.add(1, 1);
            cloudStoragePath = "1/1";
          }
        }
        // countTemp feeds only the log line at the end of the method.
        countTemp = countTemp + 1;
      } else {
        countTemp = countTemp + 1;
      }


    } else {
      // With two or more levels only the last two numbers are read, and the path is built from
      // those two alone.
      int lastFolder = folderNameList.get(folderDepthSize - 1);
      int previousFolder = folderNameList.get(folderDepthSize - 2);
      if (!(lastFolder > 900)) {
      if (countTemp < maxFileCount) {
        cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
      } else {
        if (lastFolder < 900) {
          countTemp = 0;
          folderNameList.set(folderDepthSize - 1, lastFolder + 1);
          lastFolder = lastFolder + 1;
          cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
        } else if (lastFolder >= 900) {
          countTemp = 0;
          folderNameList.set(folderDepthSize - 1, 1);
          folderNameList.set(folderDepthSize - 2, previousFolder + 1);
          previousFolder = previousFolder + 1;
          cloudStoragePath = previousFolder + "/" + 1;
        }
      }
      countTemp = countTemp + 1;
      } else {
        countTemp = countTemp + 1;
      }
      
    }
    logger.debug(maxFileCount+" max size "+cloudStoragePath + " endo of method ........"+ countTemp);
    return cloudStoragePath;
  }

  /**
   * Sorts the file's chunks newest first by upload timestamp, in place, and returns the newest
   * chunk's storage path, or '1' when there are no chunks or that path is empty.
   */
  private String getLastStoragePath(com.zallavia.pcbd.domain.BackupFile fileInfo) {
    String lastStoragePathForSameFile = "1";
    List<com.zallavia.pcbd.domain.ChunkFile> files = fileInfo.getChunkFiles();
    if (!CollectionUtils.isEmpty(files)) {
      Collections.sort(files, new Comparator<com.zallavia.pcbd.domain.ChunkFile>() {
        @Override
        public int compare(com.zallavia.pcbd.domain.ChunkFile c1, com.zallavia.pcbd.domain.ChunkFile c2) {
          long t1 = c1.getUploadedTimeStamp();
          long t2 = c2.getUploadedTimeStamp();
          if (t2>t1) {
            return 1;
          } else if (t1>t2) {
            return -1;
          } else {
            return 0;
          }
        }
      });
      com.zallavia.pcbd.domain.ChunkFile chunkFile = files.get(0);
      if (!StringUtils.isEmpty(chunkFile.getCloudStoragePath()))
        lastStoragePathForSameFile = chunkFile.getCloudStoragePath();
    }
    return lastStoragePathForSameFile;
  }

  /**
   * Matches the mini cloud name ignoring case; an empty name is never inside a mini cloud.
   */
  private boolean isPathInsideMC(List<MiniCloud> cloudElementList, String mcNameFromPath) {
    if (StringUtils.isEmpty(mcNameFromPath))
      return false;
    boolean isPathInsideMC = false;
    for (MiniCloud miniCloudElement : cloudElementList) {
      if (mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())) {
        isPathInsideMC = true;
        break;
      }
    }
    return isPathInsideMC;
  }

  /**
   * Returns the second '/'-separated segment. For '/team/docs/a.txt' the split gives ['', 'team',
   * ...], so the result is 'team'; a path without any slash gives an empty string.
   */
  private static String getMCName(String path) {
    String list[] = path.split("/");
    if (null != list && list.length == 1)
      return "";
    return list[1];
  }

  /**
   * Returns null when no mini cloud matches.
   */
  private String getMiniCloudOwner(List<MiniCloud> miniCloudList, String miniCloudName) {

    for (MiniCloud miniCloud : miniCloudList) {
      if (miniCloud.getMiniCloudName().equalsIgnoreCase(miniCloudName))
        return miniCloud.getOwner();
    }
    return null;
  }

  /**
   * Deletes one chunk. With Graph enabled, the Graph ODB delete runs whether or not ODB is
   * flagged; otherwise the token-based ODB delete runs when ODB is enabled. The credential loop
   * then returns on the first credential that does not throw, deleting from local storage by the
   * chunk details or through jclouds, and replaces any ODB status. Google Drive is reached only
   * when no credential returned.
   */
  @Override
  public FileStatusElement deleteFromCloud(Cloud cloud, String containerName, String fileName,
      String userName, boolean isSync, ChunkDetail chunkDetail) {
    String containerNameTemp = containerName;
    String userNameTemp = userName;
    FileStatusElement fileElement = new FileStatusElement();
    fileElement.setDeleteStatus(false);
    String cloudName = "";
    User user = null;
    try {

      // Spring's isEmpty(Object) is false for any non-null Boolean, so this test comes down to
      // isSync.
      if (!StringUtils.isEmpty(isSync) && isSync) {
        containerNameTemp = ZALLAVIA.toLowerCase();
      }
      List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
      user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);
      if (null != user && !StringUtils.isEmpty(user.getPolicyName())) {
        BackupPolicy backupPolicy =
            utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());
        if (null != backupPolicy) {
          CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
          if (null != cloudCredentials) {
            cloudCredentialsList.add(cloudCredentials);
          }
        }

      }
      if (CollectionUtils.isEmpty(cloudCredentialsList)) {
        cloudCredentialsList = cloud.getCloudCredentials();
      }
      boolean isODBEnabled = false;
      boolean isGDEnabled = false;
      // With the mapping flag set, the working list is rebuilt from the mapping as on upload,
      // keeping the last match; otherwise it is reset to cloud.getCloudCredentials().
      if (cloud.getBlukryptStorageEnabled() == 1) {
        cloudCredentialsList = new ArrayList<CloudCredentials>();
        BluKryptStorageMapping pgStorageMapping = utilDao.getBluKryptStorageMapping(cloud.getCloudId());
        logger.debug(".....inside pgstoragemapping ...." + PCHelperConstant.getComponentName());
        if (null != pgStorageMapping) {
          List<String> cloudCredentialsTypeList = pgStorageMapping.getCloudCredentials();
          if (!CollectionUtils.isEmpty(cloudCredentialsTypeList)) {
            for (String cloudCredentialsType : pgStorageMapping.getCloudCredentials()) {
              for (CloudCredentials cloudCredentials : cloud.getCloudCredentials()) {
                if (null != cloudCredentials
                    && cloudCredentialsType.equalsIgnoreCase(cloudCredentials.getCloudName())) {
                  cloudCredentialsList = new ArrayList<CloudCredentials>();
                  cloudCredentialsList.add(cloudCredentials);
                }
              }
            }
          }
          logger.debug(cloudCredentialsTypeList + ".....inside pgstoragemapping1 ...."
              + PCHelperConstant.getComponentName());
          isODBEnabled = pgStorageMapping.isODBEnabled();

          isGDEnabled = pgStorageMapping.isGDEnabled();
          logger.debug(cloudCredentialsTypeList + ".....inside pgstoragemapping latest 2...."
              + isODBEnabled + "....");
        }
      } else {
        cloudCredentialsList = cloud.getCloudCredentials();
        List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
        isODBEnabled = isODBEnabled(licenseDetails);
        isGDEnabled = isGDEnabled(licenseDetails);
      }

      List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
      logger.debug("######is isGDEnabled....." + isGDEnabled);
      logger.debug(
          cloud.getGraphApiEnabled()+" graph ######is odb enabled....." + isODBEnabled);
      // The Graph branch needs a non-null user. The drive id is looked up again when the stored
      // one is empty or an error code, but unlike upload the new value is not persisted.
      if(cloud.getGraphApiEnabled()==1) {
        
        logger.debug("###### graph enabled....." + cloud.getGraphApiEnabled());
        PciAuthorizationTokenElement pciTokenElement = new PciAuthorizationTokenElement();
        pciTokenElement.setUserName(userNameTemp);
        String emailId = user.getEmailId();
        if(!StringUtils.isEmpty(user.getOdbLoginId())) {
        emailId = user.getOdbLoginId();
        }
        if(!StringUtils.isEmpty(user.getDestOdbLoginId())) {
          emailId = user.getDestOdbLoginId();
        }
        pciTokenElement.setAccountId(emailId.toLowerCase());
        String driveId = user.getOdbDriveid();
        if(org.apache.commons.lang.StringUtils.isEmpty(driveId) || "404".equalsIgnoreCase(driveId) || "409".equals(driveId) || "400".equalsIgnoreCase(driveId)) {
          driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
        }
        logger.debug(user.getUserName()+".....drive id...."+driveId);
        fileElement = deleteFileFromODBUsingGraph(cloud, fileName, isSync, chunkDetail, userNameTemp, fileElement, user, pciTokenElement, driveId);
      }else {
      if (isODBEnabled) {
        fileElement = deleteFileFromODB(cloud, fileName, isSync, chunkDetail, userNameTemp, fileElement, user, licenseDetails);
      }}

      if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
        boolean isLocalStorageEnabled = false;
        for (CloudCredentials cc : cloudCredentialsList) {
          if (null == cc)
            continue;
          logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());
          try {
            cloudName = cc.getCloudName();
            if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
              isLocalStorageEnabled = true;
            }
            String directoryName = "";
            if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
                || BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
              directoryName = userNameTemp;
              containerNameTemp = cc.getContainerName();
              if (StringUtils.isEmpty(cc.getContainerName())) {
                containerNameTemp = cc.getIdentity();
                logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE
                    + containerNameTemp);
              }
            }
            // The method returns after the first non-null credential either way, so a later
            // credential is acted on only when earlier ones threw.
            if(isLocalStorageEnabled) {
              deleteChunkFromLocalStorage(isSync, chunkDetail, fileElement, cloudCredentialsList, cc);
              return fileElement;
            }
            // S3 and B2 deletes use the same 'directory/name' key layout as upload.
            fileElement.setDeleteStatus(deleteFromAppropriateCloud(cc.getProvider(),
                cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(), containerNameTemp,
                fileName, directoryName, isSync, cloud));
            logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " completed .."+ fileElement.getDeleteStatuscode());
            return fileElement;
          } catch (Exception e) {
            logger.trace(""+e);
            logger.error(
                " $$ upload to blob storage cloud  " + cloudName + FAILED +e.getMessage());
          }
        }
      }


      if (isGDEnabled) {
        return deleteChunkFromGD(cloud, chunkDetail, userNameTemp, fileElement, user, licenseDetails, isODBEnabled);
      }

      if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
      }

    }

    catch (Exception e) {
      logger.trace(""+e);
      logger.error(" $$ upload to cloud  " + cloudName + FAILED +e.getMessage());
      fileElement.setDeleteStatus(false);
    }
    logger.debug(fileElement.isDeleteStatus() + " deleteFromCloud status ");
    return fileElement;
  }

  /**
   * Token-based ODB delete. chunkDetail must be non-null. The file name is resolved as in the
   * Graph restore: the stored encoded name for chunks uploaded by another user, otherwise the
   * recomputed encoding. When the chunk has no device UUID, each of the user's devices is tried
   * until one reports success, and a last attempt uses the chunk's own device UUID.
   */
  private FileStatusElement deleteFileFromODB(Cloud cloud, String fileName, boolean isSync, ChunkDetail chunkDetail, String userNameTemp,
      FileStatusElement fileElement, User user, List<CloudCustomisableDetails> licenseDetails) {
    boolean isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);
    logger.error(userNameTemp + " ISODB ENABLED inside delete file from odb........ " );
    boolean isServiceAcct = false;
    PciAuthorizationTokens pciAuthorizationTokens;

    if (isODBUserLevelEnabled) {
      pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
    } else {
      pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
      isServiceAcct = true;
    }
    if (null != pciAuthorizationTokens) {
      PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
      pciTokenElement.setUserName(userNameTemp);
      pciTokenElement.setServiceAcct(isServiceAcct);

      OneDriveUtil odbUtil = OneDriveUtil.getInstance();
      if (null != user) {
        if (StringUtils.isEmpty(user.getOdbLoginId()))
          pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
        else
          pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
        logger.debug(user.getOdbLoginId() + " ....uploading using odbutil for user login id....... "
            + user.getEmailId());
      }else
        logger.debug("user is null inside delete from odb...");
      String deviceUUID = chunkDetail.getDeviceUUID();
      logger.debug("fileName123........."+fileName);
      String chunkuserName="";
      if(!StringUtils.isEmpty(chunkDetail.getUserName())) {
         chunkuserName = chunkDetail.getUserName();
      }
      
      if(null!=chunkDetail&&!StringUtils.isEmpty(chunkDetail.getEncodedName()))
          if(!userNameTemp.equalsIgnoreCase(chunkuserName)) {
            fileName = chunkDetail.getEncodedName().replaceAll("/", "_");
          }else {
            fileName = getEncodedFileName(fileName);
          }
      else {
        fileName = getEncodedFileName(fileName);
      }
      logger.debug("fileName.....fileName...."+fileName);
     if(StringUtils.isEmpty(chunkDetail.getDeviceUUID())) {
       List<Device> devices = utilDao.getAllDevicesForUser(cloud.getCloudId(),user.getUserName());
       if(!CollectionUtils.isEmpty(devices)) {
         for(Device device:devices) {
           if(null==device)
             continue;
           fileElement = odbUtil.deleteFromODB(pciTokenElement,
               fileName, chunkDetail.getCloudStoragePath(), device.getDeviceUUID());
           if(fileElement.isDeleteStatus())
             return fileElement;
         }
       }
     }
      fileElement = odbUtil.deleteFromODB(pciTokenElement,
          fileName, chunkDetail.getCloudStoragePath(), deviceUUID);
    }
    return fileElement;
  }
  
  /**
   * Same name resolution and device fallback as deleteFileFromODB, but through Graph with the
   * given drive id, and with the token element supplied by the caller instead of read from stored
   * tokens.
   */
  private FileStatusElement deleteFileFromODBUsingGraph(Cloud cloud, String fileName, boolean isSync, ChunkDetail chunkDetail, String userNameTemp,
      FileStatusElement fileElement, User user, PciAuthorizationTokenElement pciTokenElement, String driveId) {
    logger.debug("...inside delete from cloud....");
    if (null != pciTokenElement) {

      OneDriveUtil odbUtil = OneDriveUtil.getInstance();
      if (null != user) {
        if (StringUtils.isEmpty(user.getOdbLoginId()))
          pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
        else
          pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
        logger.debug(user.getOdbLoginId() + " ....uploading using odbutil for user login id....... "
            + user.getEmailId());
      }else
        logger.debug("user is null inside delete from odb...");
      String deviceUUID = chunkDetail.getDeviceUUID();
      logger.debug(chunkDetail.getEncodedName()+"....fileName........."+fileName);
      String chunkuserName="";
      if(!StringUtils.isEmpty(chunkDetail.getUserName())) {
         chunkuserName = chunkDetail.getUserName();
      }
      
      if(null!=chunkDetail&&!StringUtils.isEmpty(chunkDetail.getEncodedName()))
          if(!userNameTemp.equalsIgnoreCase(chunkuserName)) {
            fileName = chunkDetail.getEncodedName().replaceAll("/", "_");
          }else {
            fileName = getEncodedFileName(fileName);
          }
      else {
        fileName = getEncodedFileName(fileName);
      }
      logger.debug(chunkDetail.getCloudChunkName()+"...fileName.....fileName...."+fileName);
     if(StringUtils.isEmpty(chunkDetail.getDeviceUUID())) {
       List<Device> devices = utilDao.getAllDevicesForUser(cloud.getCloudId(),user.getUserName());
       if(!CollectionUtils.isEmpty(devices)) {
         for(Device device:devices) {
           if(null==device)
             continue;
           fileElement = odbUtil.deleteFromODBUsingGraph(pciTokenElement,
               fileName, chunkDetail.getCloudStoragePath(), device.getDeviceUUID(),driveId);
           if(fileElement.isDeleteStatus())
             return fileElement;
         }
       }
     }
      fileElement = odbUtil.deleteFromODBUsingGraph(pciTokenElement,
          fileName, chunkDetail.getCloudStoragePath(), deviceUUID,driveId);
    }
    return fileElement;
  }

  /**
   * For part-prefixed names: with two or more dots the third dot segment is removed, then anything
   * from the first underscore is cut. Examples: 'part1.abc.123' gives 'part1.abc', and
   * 'part1.abc_2' has one dot and gives 'part1.abc'.
   */
  private String removeIdFromChunkName(String encryptedFileName) {
    try {
      long count = encryptedFileName.chars().filter(ch -> ch == '.').count();
      if(count>=2) {
         String[] split = encryptedFileName.split("\\.");
         encryptedFileName = encryptedFileName.replaceAll("."+split[2],"");
      }
      if(encryptedFileName.contains("_")) {
        encryptedFileName = encryptedFileName.substring(0, encryptedFileName.indexOf("_"));
      }
    }catch(Exception e) {
     logger.error("error in Encoding the chunk name "+encryptedFileName +e.getMessage());
     logger.trace(""+e);
    }
    logger.debug("..encryptedFileName.."+encryptedFileName);
   return encryptedFileName;
  }

  /**
   * Sets the passed credential's provider to 'filesystem', then deletes by the chunk's container,
   * cloud chunk name and storage path.
   */
  private void deleteChunkFromLocalStorage(boolean isSync, ChunkDetail chunkDetail, FileStatusElement fileElement,
      List<CloudCredentials> cloudCredentialsList, CloudCredentials cc) {
    cc.setProvider("filesystem");
    fileElement.setDeleteStatus(deleteFromLocalStorage(cloudCredentialsList, cc.getProvider(), chunkDetail.getContainerName(),
        chunkDetail.getCloudChunkName(), chunkDetail.getCloudStoragePath(), isSync));
  }

  /**
   * Deletes by the chunk's cloud chunk name using service-account or user tokens; user must be
   * non-null. Missing tokens set the delete status to false.
   */
  private FileStatusElement deleteChunkFromGD(Cloud cloud, ChunkDetail chunkDetail, String userNameTemp,
      FileStatusElement fileElement, User user, List<CloudCustomisableDetails> licenseDetails, boolean isODBEnabled) {
    boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
    logger.error(userNameTemp + " Google drive " + "ENABLED ........ " + isODBEnabled + "......"
        + user.getOdbLoginId());
    PciAuthorizationTokens pciAuthorizationTokens;
    if (isGDServiceAcctEnabled) {
      pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
    } else {
      pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
    }
    if (null != pciAuthorizationTokens) {
      PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
      pciTokenElement.setUserName(userNameTemp);
      GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
      if (StringUtils.isEmpty(user.getOdbLoginId())) {
        pciTokenElement.setAccountId(user.getEmailId());
      } else
        pciTokenElement.setAccountId(user.getOdbLoginId());
      pciTokenElement.setCloudName(cloud.getCloudName());
      logger.debug(user.getOdbLoginId()
          + " ....uploading using googleDriveUtil for user login id....... " + user.getEmailId());
      boolean deleteStatus = googleDriveUtil.deleteFromGD(pciTokenElement, chunkDetail.getCloudChunkName(),isGDServiceAcctEnabled);
      logger.debug("Chunk got deleted.........."+deleteStatus);
      fileElement.setDeleteStatus(deleteStatus);
    } else {
      fileElement.setDeleteStatus(false);
      logger.error(" Google drive account has expired or not configured for user ... "
          + userNameTemp);
    }
    return fileElement;
  }

  /**
   * Deletes one blob through jclouds, creating the container first when it is missing; true means
   * removeBlob did not throw. The key uses the same directory rules as upload.
   */
  public boolean deleteFromAppropriateCloud(String provider, String identity, String passKey,
      String endpointUrl, String containerName, String fileName, String directoryName,
      boolean isSync, Cloud cloud) {
    boolean deleteSuccess = false;
    String containerNameTemp = containerName;


    BlobStoreContext context =
        getBlobStoreContext(provider, identity, passKey, endpointUrl, NUM_1048576, 2);
    containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);

    try {
      ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();

      BlobStore blobStore = context.getBlobStore();
      Location location = null;
      if (apiMetadata instanceof SwiftApiMetadata)
        location = Iterables.getFirst(blobStore.listAssignableLocations(), null);

      if (!blobStore.containerExists(containerNameTemp))
        blobStore.createContainerInLocation(location, containerNameTemp);
      if ((AWS_S3.equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider)
          || BACK_BLAZE.equalsIgnoreCase(provider)) && !StringUtils.isEmpty(directoryName)) {
        if (isSync) {
          directoryName = ZALLAVIA.toLowerCase();
        }
        fileName = directoryName + "/" + fileName;
      }
      logger.debug("containerNameTemp..." + containerNameTemp + provider
          + " upload to dir ...." + directoryName + ". flag..." + isSync + "....." + "fileName....."
          + fileName);
      blobStore.removeBlob(containerNameTemp, fileName);
      logger.debug("delete @@SUCCESSFUL.......");
      deleteSuccess = true;

    } catch (Exception e) {
      logger.trace(""+e);
      logger.error(" ...." + "delete failed"+" .... " + e.getMessage());
      deleteSuccess = false;

    } finally {
      context.close();
    }
    return deleteSuccess;
  }

  /**
   * True when any credential of the cloud is the local-storage entry; the cloud's credential list
   * must be non-null.
   */
  private boolean isLocalStorageEnabled(Cloud cloud) {
    boolean isLocalStorageEnabled = false;
    for (CloudCredentials cc : cloud.getCloudCredentials()) {
      if (null != cc && LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
        isLocalStorageEnabled = true;
        break;
      }
    }
    return isLocalStorageEnabled;
  }

  /**
   * Deletes root/productType/container/storagePath/fileName, with the storage path defaulting to
   * '1'. The folder is created when missing, and a missing file still counts as success; only an
   * exception gives false. Example: root /mnt, backup, container alice, no path and file c.bin
   * give /mnt/backup/alice/1/c.bin.
   */
  private boolean deleteFromLocalStorage(List<CloudCredentials> cloudCredentialsList, String provider,
      String containerName, String fileName, String cloudStoragePath,
      boolean isSync) {
    boolean deleteSuccess = false;
    String productType = "";
    String loaclStorageBasePath = getLocalStoragePath(cloudCredentialsList);
    logger.debug("..........loaclStorageBasePath...."+loaclStorageBasePath);
    if (isSync) {
      productType = "sync";
    } else {
      productType = "backup";
    }
    if (StringUtils.isEmpty(cloudStoragePath)) {
      cloudStoragePath = "1";
    }
    String pathByProductType = loaclStorageBasePath + "/" + productType;
    String pathByContainerName = pathByProductType + "/" + containerName;
    String chunkFolderPath = pathByContainerName + "/" + cloudStoragePath;
    File newfile = new File(chunkFolderPath);
    if (!newfile.exists()) {
      newfile.mkdirs();
    }

    try {
      logger.debug(provider + " upload to dir ...." + cloudStoragePath
          + ". flag..." + isSync);

      File localFile = new File(newfile.getAbsolutePath() + "/" + fileName);
      if(localFile.exists()) {
      localFile.delete();
      }
      else {
        logger.debug("File not exists...:");
      }
      logger.debug("delete @@SUCCESSFUL.......");
      deleteSuccess = true;

    } catch (Exception e) {
      logger.trace(""+e);
      logger.error(" ...." + "delete failed"+" .... " + e.getMessage());
      deleteSuccess = false;
    }
    return deleteSuccess;
  }

  /**
   * Deletes every chunk of a backup file through the cloud's first credential only, using blob
   * names 'fileName.backupFileId' in the default container. Nothing happens when the cloud has no
   * credentials; otherwise the chunk list must be non-null.
   */
  @Override
  public void deleteFile(Cloud cloud, BackupFile backupFile) {

    List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
    CloudCredentials cc = null;
    if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
      cc = cloudCredentialsList.get(0);
    }
    List<ChunkFile> chunkFiles = backupFile.getChunkFiles();
    if (null != cc) {
      for (ChunkFile file : chunkFiles) {
        String fileNameToDelete = file.getFileName() + "." + backupFile.getId();
        logger.debug(" file to delete from cloud ........." + fileNameToDelete);
        deleteFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(),
            fileNameToDelete, cloud);
      }
    }

  }

  /**
   * Like deleteFromAppropriateCloud, but with the fixed default container and no directory prefix;
   * errors are only logged, and no result reaches the caller.
   */
  private void deleteFromCloud(String provider, String identity, String passKey, String endpointUrl,
      String fileName, Cloud cloud) {
    String containerNameTemp = ZALLAVIA.toLowerCase();
    BlobStoreContext context =
        getBlobStoreContext(provider, identity, passKey, endpointUrl, NUM_1048576, 2);
    containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);

    try {
      ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();

      BlobStore blobStore = context.getBlobStore();
      Location location = null;
      if (apiMetadata instanceof SwiftApiMetadata)
        location = Iterables.getFirst(blobStore.listAssignableLocations(), null);

      if (!blobStore.containerExists(containerNameTemp))
        blobStore.createContainerInLocation(location, containerNameTemp);
     
        blobStore.removeBlob(containerNameTemp, fileName);
      logger.debug("delete @@SUCCESSFUL.......");

    } catch (Exception e) {
      logger.trace(""+e);
      logger.error(" ...." + "delete failed"+" .... " + e.getMessage());
    } finally {
      context.close();
    }
  }

  /**
   * Starts from the mount point in properties and takes the endpoint of the local-storage
   * credential; when there are several such credentials, the last one wins.
   */
  private String getLocalStoragePath(List<CloudCredentials> cloudCredentialsList) {
    String cloudStoragePath = PCHelperConstant.getPropertyFileValueParacloudMountPoint();
    for (CloudCredentials cc : cloudCredentialsList) {
      if (null == cc)
        continue;
      logger.debug(" uploading to cloud .... " + cc.getCloudName());
      if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName()))
        cloudStoragePath = cc.getEndPointUrl();
    }
    return cloudStoragePath;
  }



  public void setOffice365UploadService(Office365UploadServiceImpl office365UploadService) {
    this.office365UploadService = office365UploadService;
  }

  /**
   * Counts the items in an ODB folder through the upload service, using service-account or user
   * tokens; returns 0 when there are no tokens. The user must exist whenever tokens are found.
   */
  @Override
  public int getCountOfFilesInFolder(Cloud cloud, String cloudStoragePath, String deviceUUID,
      String userName) {
    int itemCount = 0;
    boolean isServiceAcct = false;
    boolean isODBUserLevelEnabled = isODBUserLevelEnabled(cloud.getCloudCustomisableDetails());
    PciAuthorizationTokens pciAuthorizationTokens;
    if (isODBUserLevelEnabled) 
      pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userName);
    else {
      pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
      isServiceAcct = true;
    }
      if (null != pciAuthorizationTokens) {
        PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
        pciTokenElement.setUserName(userName);
        pciTokenElement.setServiceAcct(isServiceAcct);
        User user = utilDao.getUserForName(cloud.getCloudId(), userName);
        if (StringUtils.isEmpty(user.getOdbLoginId()))
          pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
        else
          pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
        itemCount = office365UploadService.getCountOfFilesInFolder(pciTokenElement, cloudStoragePath,
            deviceUUID);
      } else 
        logger.debug(".........pci token is null......");
    
    return itemCount;
  }

  /**
   * Builds the library URL from the token's SharePoint URL, the given login id and the fixed name
   * 'PB', and passes the folder check to the upload service; returns an empty string when there
   * are no tokens.
   */
  @Override
  public String checkOdbFolders(Cloud cloud, String userName, String odbLoginId,
      Map<String, Long> foldersMap, StringBuilder response) {
    boolean isODBUserLevelEnabled = isODBUserLevelEnabled(cloud.getCloudCustomisableDetails());
    PciAuthorizationTokens pciAuthorizationTokens;
    if (isODBUserLevelEnabled)
      pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userName);
    else
      pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
    
      if (null != pciAuthorizationTokens) {
        PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
        pciTokenElement.setUserName(userName);
        pciTokenElement.setAccountId(odbLoginId);
        if (!isODBUserLevelEnabled)
          pciTokenElement.setServiceAcct(true);
        String folderUrl = PCHelperConstant.getZallaviaLibrarySizeUrl(pciTokenElement.getSharePointUrl(),
            pciTokenElement.getAccountId(), "PB");
        return office365UploadService.checkOdbFolders(pciTokenElement, folderUrl,foldersMap, response);
      }
      logger.debug("token is empty.....");
      return "";
  }

  /**
   * Writes a decrypted file back to the user's OneDrive through Graph, looking the user up under
   * cloud id 1. The account is the email id, or the destination ODB login id when set. 'Files/' is
   * removed from the path and a bare 'Files' becomes empty. A custom path is converted to Unix
   * separators and placed in front of the path, or replaces it for in-place restores. Example:
   * 'Files/a/b' with custom 'C:\r' gives 'C:/r/a/b'.
   */
  @Override
  public void uploadToOneDrive(int cloudId, String userName, File decryptedFile,
      BackupFile backupFile, String customPath, boolean inplaceRestore) {
    logger.debug("...custompath...."+customPath);
    String userNameTemp = userName;
    User userByName = utilDao.getUserForName(1, userNameTemp);
      PciAuthorizationTokenElement pciTokenElement = new PciAuthorizationTokenElement();
      pciTokenElement.setUserName(userNameTemp);
      pciTokenElement.setUserName(userNameTemp);
      OneDriveUtil odbUtil = OneDriveUtil.getInstance();
      String emailId = userByName.getEmailId();
      if(!StringUtils.isEmpty(userByName.getDestOdbLoginId())) {
      emailId = userByName.getDestOdbLoginId();
      }
      pciTokenElement.setAccountId(emailId.toLowerCase());
      String driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
      String path=backupFile.getFilePath();
      if(!StringUtils.isEmpty(path)) {
        path = path.replaceAll("Files/", "");
        if(path.equalsIgnoreCase("Files")) {
          path = "";
        }
      }
      if(!StringUtils.isEmpty(customPath)) {
        customPath = FilenameUtils.separatorsToUnix(customPath);
        customPath = customPath.replaceAll("//", "/");
        if(!inplaceRestore) {
          path = customPath + "/"+path;
        }else {
          path = customPath;
        }
      }
      okhttp3.OkHttpClient okHttpClient=Graph.getInstance().getOkHttpClient();
      odbUtil.uploadToOneDriveUsingGraph(pciTokenElement, decryptedFile, backupFile.getFileName(), driveId, path,okHttpClient);
    
  
  }

  /**
   * Queries the drive id for the account again and acts on the code returned. For '404': the
   * status becomes false, the user is marked without a backup target (404) and saved, and a '404'
   * blacklist entry is created or its code updated. For '403': the user is marked (403) and saved;
   * when no '403_'+user marker is in MemoryStore, one is added and a '403' blacklist entry is
   * created if none exists. Any other code changes nothing.
   */
  private FileStatusElement handle404And403Cases(String userName, FileStatusElement fileStatusElement, User userByName,
      PciAuthorizationTokenElement pciTokenElement) {
    String errorDriveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(pciTokenElement.getAccountId());
    logger.debug("......error code from getPBFolderItemIdWithErrorCode "+errorDriveId);
    if(!StringUtils.isEmpty(errorDriveId)) {
      BlackListUser blackListUserObj = blackListUserDao.getBlackListUserbyName(1, userName, PCHelperConstant.getComponentName());
      
      if("404".equals(errorDriveId)) {
        fileStatusElement.setUploadStatus(false);
        userByName.setBackupTargetAssigned(false);
        userByName.setBackupTargetErrorCode(404);
        utilDao.saveUser(1, userByName);
        if(blackListUserObj==null) {
          BlackListUser blackListUser = new BlackListUser();
          blackListUser.setResponseCode("404");
          blackListUser.setUserName(userName);
          blackListUser.setLocalHost(PCHelperConstant.getComponentName());
          blackListUserDao.saveBlackListUser(1, blackListUser);
        }else if(!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
          blackListUserDao.updateBlackListUserWithCode(1, userName, PCHelperConstant.getComponentName(), "404");
        }
      }
      if("403".equals(errorDriveId)) {
        userByName.setBackupTargetAssigned(false);
        userByName.setBackupTargetErrorCode(403);
        utilDao.saveUser(1, userByName);
        String userBlockedForWrite = "403_"+userName;
        Object obj = MemoryStore.get("BlackListUsers");
        obj = MemoryStore.get(userBlockedForWrite);
        if(null==obj) {
          MemoryStore.add(userBlockedForWrite, userName, 30 * 60 * 1000l);
          if(null==blackListUserObj) {
            BlackListUser blackListUser = new BlackListUser();
            blackListUser.setResponseCode("403");
            blackListUser.setUserName(userName);
            blackListUser.setLocalHost(PCHelperConstant.getComponentName());
            blackListUserDao.saveBlackListUser(1, blackListUser);
          }
        }
      }}
    return fileStatusElement;
  }
}
