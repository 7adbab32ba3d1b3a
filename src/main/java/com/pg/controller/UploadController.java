package com.pg.controller;

import com.mongodb.MongoException;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UploadController extends BaseController {

    /**
     * MemoryStore key for a Boolean shutdown flag; upload paths read it and refuse work with 502
     * when it is false, and an absent key counts as running.
     */
    private static final String IS_TOMCAT_RUNNING  = "isTomcatRunning";
    /**
     * Gateway type used when the gatewayType header is missing or is neither Incremental nor Full;
     * isBackupAllowed skips the full/incremental swap for this type.
     */
    public static final String   HYPHEN_BOTH        = "-Both";
    private static Logger logger = LoggerFactory.getLogger(UploadController.class);

    @Autowired
    private UploadService uploadService;
    
    @Autowired
    private ChunkableUploadService chunkableUploadService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private UtilService utilService;
    
    /**
     * Log text only; the storage-limit response itself is status 449.
     */
    private  static final String USER_STORAGE_LIMIT_REACHED   = " User Storage limit reached ..... ";
   private  static final String DIRECT_CALL_STORAGE_LIMIT  =" direct call .... storage limit .......";
   /**
    * MemoryStore key for a running Integer count of backup entries created; it is only changed
    * inside the class-level lock in insertEntryForBackupFromBK.
    */
   private  static final String UPLOAD_COUNT="uploadCount";
   /**
    * MemoryStore key for the shared device admission map: keys are a device UUID plus "-FULL" or
    * "-INCRE", values are last-access millis, and the map size is compared against the PG overload
    * limit.
    */
   private  static final String DEVICEUUID_MAP_IN_MEMSTORE="deviceUUIDMapInMemstore";
   private  static final String HYPHEN_FULL="-FULL";
   public   static final String FILE_NOT_EXISTS="File Not exists";
   private  static final String HYPHEN_INCRE="-INCRE";
   private static final String JOB_ID="JobId";
   private static final String CHUNK="chunk";
   private static final String UNABLE_TO_DELETE=" unable to delete ... ";
   private static final String PG_OVERLOAD_LIMIT_REACHED=" PG OVERLOAD limit reached ..... ";
   /**
    * Backup id returned by the backup service when the file is already recorded; the upload
    * methods then answer 200 without moving chunks or saving FileInfo.
    */
   private static final String ALREADY_EXISTS = "ALREADY_EXISTS";
   private static final String BATCH_ID_LOG = "##batch id >>>>";
   private static final String IS_A_CHUNK_FILE = "isAChunkFile";
   private static final String PARACLOUD_CLOUD ="/paracloud/cloud/" ;
   private static final String BACKUP_ID ="backupId" ;
   private static final String FALSE ="false" ;
   private static final String IS_NORMAL_FILE ="isNormalFile" ;
   /**
    * Batch error codes checked on every part: 1207 and 1209 make the request end with 429, and
    * 1992 and 1208 make it end with 428.
    */
   private static final String STOPPED_BACKUP_ERROR_CODE ="1207" ;
   private static final String STOPPED_BACKUP_ADMIN_ERROR_CODE ="1209" ;
   private static final String PAUSED_BACKUP_ERROR_CODE ="1992" ;
   private static final String PAUSED_BACKUP_ADMIN_ERROR_CODE ="1208" ;
   

   private TimerTask contentChunkWatchTask = null ;
   private Timer   contentChunkWatchTimer  = null ;
   
    /**
     * Main backup endpoint. Each part passes the shutdown and recent-limit-change gates, the
     * device and batch check (first part only), the stop/pause error codes, user quota, backup
     * target, disk space and the restore-in-progress gate before upload() handles it. The response
     * stays 500 unless at least one part returned 200, in which case the backup log is updated and
     * 200 is sent. Batch totals and overview are written after the loop either way.
     */
    @RequestMapping(value = "/upload/files/all", method = RequestMethod.POST)
    public void uploadMultiPartFiles(final HttpServletRequest request,
            final HttpServletResponse httpResponse) {
    	logger.debug("Start multipart file DEBUG.........");
        // The client must delimit parts with exactly this marker; MultipartStream matches its
        // bytes, taken in the platform default charset.
        final String boundary = "--PARABLUEOF";
        final byte[] bryBytes = boundary.getBytes();
        String deviceUUID = "";
        String batchId = "";
        InputStream in = null;
        Map<String, String> headerMap = null;
        int response = 0;
        long startTimeStamp = System.currentTimeMillis();
        // A 10240-byte buffer over the servlet stream; MultipartStream below keeps its own
        // 4096-byte buffer for boundary scanning.
        try {
            in = new BufferedInputStream(request.getInputStream(), 10240);
            MultipartStream multipartStream =new MultipartStream(in, bryBytes, 4096);
            
            // skipPreamble returns false for a body with no parts, so the loop never runs and the
            // batch update after it still runs with the initial empty device UUID and batch id.
            boolean nextPart = multipartStream.skipPreamble();
            logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
            boolean isFirstPart=false;
            int	totalNoOfFiles = 0;
            long totalSize=0;
            // Cloud id 1 is fixed; every service call below uses the id read from this cloud.
            Cloud cloud=utilService.getCloud(1);
            Device device = null; 
            int  cloudId = cloud.getCloudId();
            String cloudName=cloud.getCloudName();
            String userName="";
            boolean isFullBackup = false;
            boolean anySuccessUpload = false;
            // Collects parts that failed inside upload(); it is written to the backup log only
            // when some other part succeeded.
            List<BackupFile> failedList = new ArrayList<BackupFile>();
            long totalSizeToUpload=0;
            while (nextPart) {
                    final String header = multipartStream.readHeaders();
                    logger.debug(header+" header:");
                    headerMap = parseHeader(header);
                    boolean isTomcatRunning = true;
                    // Read per part, so a shutdown flag set during a long request stops it at the
                    // next part.
                    if (MemoryStore.get(IS_TOMCAT_RUNNING) != null) {
						isTomcatRunning = (boolean) MemoryStore.get(IS_TOMCAT_RUNNING);
					}
                    printLogs("........Is tomcat running........." + isTomcatRunning,PCHelperConstant.isBrevityLogging());
                    if(!isTomcatRunning){
                    	httpResponse.setStatus(502);
						logger.error("..Tomcat is going to be stopped.. so not accepting backup....");
						return;
                    }
                    // updateProperties stores a timestamp under this key. Within 240000 ms (4
                    // minutes) of it, every part is refused with 502; after that, the key and the
                    // whole device map are cleared so admission restarts from an empty map.
                    // Example: a change at time T and a part at T+100000 gives a diff of 100000,
                    // which is 240000 or less, so the part gets 502.
                    if(MemoryStore.get("threadsCountModified")!=null){
    					long diff = getTheadsModifiedValDiff();
    					if(diff <=240000L){
    				        httpResponse.setStatus(502);
    				    	logger.error("..pg overload limit changed so wait for 4 mins...."+diff);
    				    	return;
    					}else{
        					logger.error("..pg overload limit changed waited for 4 mins...."+diff);
        					MemoryStore.delete("threadsCountModified");
        					MemoryStore.delete(DEVICEUUID_MAP_IN_MEMSTORE);
        				}
    				}
                    // Device, batch id and user name are taken from the first part only and reused
                    // for every later part, so the same headers on later parts are ignored.
                    if(!isFirstPart){
	                    deviceUUID = headerMap.get("deviceUUID");
	                    batchId = headerMap.get("backupBatchId");
	                    device = utilService.getDeviceForUUID(cloudId, deviceUUID);
	                    if(device==null){
							httpResponse.setStatus(400);
							logger.error(userName + "...Invalid device......" + deviceUUID);
							return;
						}
	                    // Full backup until the device overview records a first backup end time;
	                    // this picks the -FULL or -INCRE suffix of the device's map key.
	                    isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
	                    logger.debug("valof...batchid."+batchId+"..."+"-1".equals(batchId));
	                    // A missing or "-1" batch id is answered with 502 and logged as an
	                    // overload, the same response as a refused admission.
	                    if(StringUtils.isEmpty(batchId) || "-1".equals(batchId)){
	                    	logger.debug("#$#$... batchid -1... "+batchId+"...device..."+deviceUUID);
	                    	httpResponse.setStatus(502);
					    	logger.error(PG_OVERLOAD_LIMIT_REACHED);
					    	return;
	                    }
	                    userName = headerMap.get("userName");
	                    isFirstPart= true;
                    }
                    
                    // Looked up again for every part, so a stop or pause set on the batch during
                    // this request takes effect at the next part.
                    BackupBatch backupBatch = utilService.getBackupBatchById(cloudId,batchId);
                    
                    if(backupBatch!=null && org.apache.commons.lang.StringUtils.isNotEmpty(backupBatch.getErrorCode()) && (backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE) || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ADMIN_ERROR_CODE)  )){
                    	
                    	if(backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE))
                    		httpResponse.setStatus(429);//stopping the backup
                    	else 
                    		httpResponse.setStatus(428);//pausing the backup
                    	
                    	// Closing the buffered stream ends reading at once; the finally block
                    	// still closes the request stream.
                    	if (in != null) {
							in.close();
						}
						return;
						
                    }
                    
                    // Refreshes this device's last-access time without checking the limit, which
                    // keeps handshake-time eviction in updateInterruptedBackup from treating an
                    // active upload as idle.
                    updateDeviceMapForChunk(deviceUUID, isFullBackup);
					// Built from the file-size header in bytes, rounded up to whole KB, then to MB
					// with two decimals; a missing or non-numeric header throws and ends in the
					// generic 500 handler.
					double fileSizeInMb = getFileSizeInMb(headerMap);
					User user = utilService.getUserInfoByName(cloudId, userName);
					boolean isUserStorageLimitReached = utilService.isUserStorageLimitReached(1, fileSizeInMb, user, deviceUUID);
	                // A full user quota gives status 449 and posts a warning mail with the user's
	                // storage limit before returning.
	                if( isUserStorageLimitReached ){
	                	httpResponse.setStatus(449);
	                	sendWarningMail(headerMap,utilService.userStorageLimit(cloudId, cloudName, device),device.getDeviceName());
	                	logger.error(userName + USER_STORAGE_LIMIT_REACHED);
	                	return;
	                }
	                
	                // When the cloud has the "ODB Enabled" entry, a known user without an assigned
	                // backup target gets 543; an unknown user (null) passes this gate.
	                if(isODBEnabled(cloud.getCloudCustomisableDetails()) && null !=user && !user.isBackupTargetAssigned())
					{
				        logger.debug(".....backupTargetAssigned is false so return..." + userName);
				        httpResponse.setStatus(543);
						return;
					}
	                String fileSizeInString = headerMap.get("file-size");
	                // Compares free space on the mount point with this part's byte size; see
	                // checkMachineStorage.
	                boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
	                if( isMachineStorageReached ){
	                	httpResponse.setStatus(507);
	                	logger.error(userName + "...Server disk full...");
	                	return;
	                }
                    List<EventHub> eventHubForDeviceUUID = uploadService.getEventHubForDeviceUUID(cloudId, deviceUUID);
                    List<String> actions = eventHubForDeviceUUID.stream().filter(line -> Objects.nonNull(line.getAction())).
					     map(line -> line.getAction()).collect(Collectors.toList());
                    // With this event-hub action set for the device, any part is refused with 500
                    // while the device's last restore batch has status STARTED (case-insensitive).
                    if(actions.contains("STOP_BACKUP_WHILE_RESTORE")){
                    	logger.debug("STOP_BACKUP_WHILE_RESTORE.....is enabled..");
                    	BackupBatch lastRestoreBatch = utilService.getLastRestoreBatch(cloudId,deviceUUID);
						if(lastRestoreBatch!=null && !org.apache.commons.lang.StringUtils.isEmpty(lastRestoreBatch.getStatus()) && lastRestoreBatch.getStatus().equalsIgnoreCase("STARTED")){
							logger.debug("batch is started so return ....");
							httpResponse.setStatus(500);
							return;
						}
                    }
                	logger.debug("...valueof BatchID&...."+batchId+"...");
                	// Set before the part is processed so that any exception or early return
                	// inside upload() leaves a failure status.
                	httpResponse.setStatus(500);
                    response = upload(headerMap, multipartStream, httpResponse, cloud, device, failedList);
                    // 400 comes back only when no backup id could be created or the interim save
                    // failed; it aborts the whole request and skips the batch update after the
                    // loop.
                    if(response==400){
                    	httpResponse.setStatus(500);
                    	return;
                    }
                    if(!anySuccessUpload && response==200 ){
                    	anySuccessUpload = true;
                    }  
                    String isChunkOfAFile =FALSE;
					if(headerMap.get(IS_A_CHUNK_FILE)!=null){
						isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
					}
                    boolean isChunkOfFile=Boolean.parseBoolean(isChunkOfAFile);
                    // Only whole-file parts that returned 200 are counted; chunk parts return 203.
                    // Example: two chunk parts and then their file part of 5000 bytes give
                    // totalNoOfFiles 1 and totalSize 5000.
                    if (response == 200 && !isChunkOfFile) {
                        totalNoOfFiles++;
                        long fileSize = Long.parseLong(headerMap.get("file-size"));
                        totalSize = totalSize + fileSize;
                    }
                    // The last nonzero planned size seen on the batch is kept and passed to the
                    // batch and overview update.
                    if(backupBatch !=null && backupBatch.getTotalSizeToUpload()!=0){
                    	totalSizeToUpload = backupBatch.getTotalSizeToUpload();
                    }
                    logger.debug("Upload response code#####....." + response);
                    // readBoundary returns false after the closing boundary, which ends the loop.
                    nextPart = multipartStream.readBoundary();
            }
    		if(anySuccessUpload){
    			// Uses the last part's headers for batch id, restart id, cloud name and device.
    			updateBackupLog(headerMap,false,failedList);
    			httpResponse.setStatus(200);    
    		}  
    		logger.debug("[backupBatch]["+userName+"]["+deviceUUID+"]["+batchId+"]["+startTimeStamp+"]["+System.currentTimeMillis()+"]");
        	// Runs even when no part succeeded, so the batch is updated with zero files and zero
        	// size.
        	utilService.updateBackBatchAndOverview(cloudId,batchId,totalNoOfFiles,totalSize,deviceUUID,totalSizeToUpload);
		} catch (final IOException e) {
			closeInputStreamIfExists(request);
			logger.trace(""+e);
			utilService.updateInterruptedBackBatch(1,deviceUUID);
			if(MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE)!=null){
			  Map<String, Long> deviceUUIDMap = (Map<String, Long>)MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
	    		 deviceUUIDMap.remove(deviceUUID + HYPHEN_FULL);
	    		 deviceUUIDMap.remove(deviceUUID + HYPHEN_INCRE);
		    	}
			logger.error(batchId+".....IOException While Uploading Multipart Files :" + e.getMessage());
		} catch(DataAccessResourceFailureException| MongoException e){
          	logger.debug("................Inside DataAccessResourceFailureException..."+e.getMessage());
			httpResponse.setStatus(500);
			return;
        } catch (final Exception e) {
			closeInputStreamIfExists(request);
			logger.trace(""+e);
			logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
			httpResponse.setStatus(500);
		} finally {
			closeInputStreamIfExists(request);
		}
        logger.debug("End multipart file.........DEBUG");
    }
	
	/**
	 * Handles one part for the main endpoint and returns 200 (stored or already existing), 203
	 * (chunk stored, no entry yet), 400 (entry or interim save failed) or 500/502 (error or
	 * shutdown). A part is a normal file unless the isNormalFile header says otherwise, a chunk
	 * when isAChunkFile is true, and a chunk list when both are false. Data of normal files and
	 * chunks is streamed to the chunk upload service. For a chunk list, the body text replaces the
	 * chunk names before the backup entry and FileInfo are written.
	 */
	private int upload(Map<String, String> headerMap, MultipartStream multipartStream,
            HttpServletResponse httpResponse, Cloud cloud, Device device, List<BackupFile> failedList) {
        String backupId = "";
        String cloudName = "";
        String batchId = "";
        final ByteArrayOutputStream restoreFileOutput = new ByteArrayOutputStream();
        Base64InputStream stream = null;
        boolean clientDedupEnabled = false ;
        FileInfo fileInfo = null ;
        try {
        	int cloudId = cloud.getCloudId();
        	String deviceUUID = headerMap.get("deviceUUID");
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			
			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile =FALSE;
			String orgChunkName="chunkHeader";
			String md5=headerMap.get("fileMD5");
			String checkSum = md5;
			String isCompressed = headerMap.get("isCompressed");
			String isNormalFile="true";
			if(headerMap.get(IS_A_CHUNK_FILE)!=null){
				isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
			}
			if(headerMap.get(IS_NORMAL_FILE)!=null){
				isNormalFile = headerMap.get(IS_NORMAL_FILE);
			}
			logger.debug(BATCH_ID_LOG+batchId);
			List<String> list = getChunkNames(headerMap);
			cloudName = bluKryptElement.getCloudName();
			if (Boolean.parseBoolean(isNormalFile)) {
				orgChunkName = checkSum;
			}else if(Boolean.parseBoolean(isChunkOfAFile)){
			     orgChunkName = chunkFileName;
			}
			// The whole part body is buffered in memory before decoding, so part size is bounded
			// by heap.
			multipartStream.readBodyData(restoreFileOutput);
			final InputStream in = new ByteArrayInputStream(restoreFileOutput.toByteArray());
			// Decodes base64 lazily as the stream is read; false selects decoding rather than
			// encoding.
			stream = new Base64InputStream(in, false);
			restoreFileOutput.flush();
			restoreFileOutput.close();
			// Computed for every part but used only for the search index path and the index row.
			String fsPath=getFsPath(md5);
			String indexPath=null;
			boolean isSearchEnabled= false;
			// Search indexing happens only when the cloud flag is 1, the user's policy has content
			// indexing on, and the file name passes the policy's extension filter.
			if(cloud.getContentSearchEnabled()==1){
				BackupPolicy backupPolicy=uploadService.getBackupPolicyForUser(cloudId, bluKryptElement.getUserName());
			  boolean isFileAllowed=	checkForExtensions(bluKryptElement.getFileName(),backupPolicy.getSearchInclusionFilter(),backupPolicy.getFilterType());
			  if(backupPolicy.isContentIndexEnabled() && isFileAllowed){
				  isSearchEnabled=true;
			  }
			}
			if(isSearchEnabled){
				indexPath=getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())+"ZallaVia"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
			}
			// For a normal file the element is named by the file checksum; for a chunk it carries
			// the chunk name and checksum (see createChunkFileElement).
			if(Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)){
				ChunkFileElement chunkFileElement= createChunkFileElement(deviceUUID, bluKryptElement,
						chunkFilechecksum, chunkFileName, checkSum, list);
			    String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName,bluKryptElement.getGatewayName(), stream, chunkFileElement, osType,indexPath,batchId);
			}else if(stream!=null){
				list.clear();
				final StringWriter writer = new StringWriter();
				IOUtils.copy(stream, writer);
				String chunkList = writer.toString();
				// Copied into an ArrayList so the list can grow later, when the checksum is added
				// to an empty list.
				list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
				// The MD5 of the chunk-list text becomes the file checksum and is written back
				// into headerMap, so insertEntryForBackupFromBK and addFailedFileList record it.
				checkSum = MD5Generator.generateMD5OfString(chunkList);
				headerMap.put("fileMD5", checkSum);
			}
            // Chunks return before any database entry; the whole-file or chunk-list part that
            // follows in the request creates the entry that refers to them.
            if (Boolean.parseBoolean(isChunkOfAFile)) {
            	logger.debug(BATCH_ID_LOG+batchId+ " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
            	closeInputStreamAndDelTempFile(stream);
                return 203;
            } else {
            	logger.debug(" Before calling insert query not chunkable ...........");

					// Checked again right before the entry is created, so a shutdown flag set
					// while the body was uploading stops the database write.
					boolean isTomcatRunning = true;
					if (MemoryStore.get(IS_TOMCAT_RUNNING) != null) {
						isTomcatRunning = (boolean) MemoryStore.get(IS_TOMCAT_RUNNING);
					}
					logger.debug("........Is tomcat running........." + isTomcatRunning);
					if (!isTomcatRunning) {
						httpResponse.setStatus(502);
						logger.error("..Tomcat is going to be stopped.. so not accepting backup....");
						return 502;
					}
				// Exceptions are caught inside and return the element created at its start, so
				// failures show up here as an empty backup id.
				FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap,cloudName,bluKryptElement.getUserName(),device,batchId);  
				backupId = fileUploadDetailsElement.getBkpId();
				// An empty id gives 400, which makes the caller abort the remaining parts.
				if(StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())){
					httpResponse.setStatus(500);
					closeInputStreamAndDelTempFile(stream);
					return 400;	
				}
				httpResponse.setStatus(200);
                if (ALREADY_EXISTS.equalsIgnoreCase(fileUploadDetailsElement.getBkpId())) {
                	closeInputStreamAndDelTempFile(stream);
                    return 200;
                }
			    // A file sent without chunk names is stored as one chunk named by its checksum,
			    // the same fallback createChunkFileElement applies.
			    if(CollectionUtils.isEmpty(list)){
                	logger.debug(BATCH_ID_LOG+batchId+ " List is empty sooo adding md5checksum"+checkSum);
			    	list.add(checkSum);
			    }
                if (!StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
                    fileInfo = getFileInfo(bluKryptElement,backupId,list);
                    boolean isFullBackup = isFullBackupEnabled(headerMap);
                    if(isFullBackup){
                    	fileInfo.setFullBackup(true);
                    }
                    fileInfo.setRebackupFile(false);
                    // Moves the chunks from the temp folder, records storage use and saves
                    // FileInfo; false, which includes a shutdown flag found after the move,
                    // removes the new backup record and adds the file to the failed list.
                    boolean saveSuccess=saveToInterimDb(fileInfo,cloudName,fileUploadDetailsElement,batchId,bluKryptElement,chunkFilechecksum,isCompressed,list,false);
                    if(!saveSuccess){
                    	uploadService.removeBackupFile(cloudId, backupId, device.getDestCollection());
                    	addFailedFileList(headerMap,failedList);
                    	httpResponse.setStatus(500);
                    	closeInputStreamAndDelTempFile(stream);
                    	return 400;
                    }
                	httpResponse.setStatus(200);
                	logger.debug(BATCH_ID_LOG+batchId+ " End of uploading multi part file...........");
                	
                	
                	logger.debug(".. start of adding search index...."+md5);
                	bluKryptElement.setDeviceUUID(device.getDeviceUUID());
            	if(isSearchEnabled){
				    // The index row is keyed by the new backup id; ObjectId throws for an id that
				    // is not 24 hex characters, which ends in the catch below.
				    SearchIndex index = formSearchIndex(1, bluKryptElement, new ObjectId(backupId), fsPath,device.getId());
				    index.setDeviceType(device.getDeviceType());
				    index.setDeviceName(device.getDeviceName());
					utilService.addFileToTable( index, bluKryptElement.getCloudName());
					logger.debug(index.getDeviceUUID()+".. end of adding search index...."+index.getDeviceId());
					}
                	closeInputStreamAndDelTempFile(stream);
                } else {
            		logger.error(BATCH_ID_LOG+batchId+ " Unable to get backupid from EBMS .. ");
            		addFailedFileList(headerMap,failedList);
            		httpResponse.setStatus(500);
            		closeInputStreamAndDelTempFile(stream);
                	return 500;	
                }
            }
        } catch (final Exception e) {
        	if(device != null)
				utilService.deleteBackupFile(cloud.getCloudId(), backupId, device);
            httpResponse.setStatus(500);
            logger.trace(""+e);
            addFailedFileList(headerMap,failedList);
            logger.error(BATCH_ID_LOG+batchId+ " Exception While Uploading :" + e.getMessage());
            return 500;
        } finally {
        	logger.debug("New finally for close inout stream..");
        	// The stream may already be closed on the paths that return early; the finally block
        	// closes it again.
        	try {
				closeInputStreamAndDelTempFile(stream);
			} catch (IOException e) {
				logger.error("couldn't close the input stream.."+e);
			}
        }
        return 200;

    }
	
	
	
	/**
	 * Content-chunk variant of the main endpoint. Missing-chunk parts skip device resolution and
	 * the storage gates, and the first content-chunking part starts a single-thread job that
	 * tracks chunk rows in a table named by tableNameHash. Each whole-file or chunk-list part
	 * appends an "endoffile" marker row that lets the job finish. After the loop, if some part
	 * returned 200, the response body receives filler lines while the job runs and then the list
	 * of unresolved chunks.
	 */
	@RequestMapping(value = "/upload/files/all/contentchunk", method = RequestMethod.POST)
    public void uploadMultiPartFilesContent(final HttpServletRequest request,
            final HttpServletResponse httpResponse) {
    	logger.debug("Start multipart file DEBUG.........");
        final String boundary = "--PARABLUEOF";
        final byte[] bryBytes = boundary.getBytes();
        String deviceUUID = "";
        String batchId = "";
        InputStream in = null;
        Map<String, String> headerMap = null;
        int response = 0;
        long startTimeStamp = System.currentTimeMillis();
        ExecutorService executor = null ;
        CompletionService<String> pool=null;
        try {
            in = new BufferedInputStream(request.getInputStream(), 10240);
            MultipartStream multipartStream =new MultipartStream(in, bryBytes, 4096);
            boolean nextPart = multipartStream.skipPreamble();
            logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
            boolean isFirstPart=false;
            int	totalNoOfFiles = 0;
            long totalSize=0;
            Cloud cloud=utilService.getCloud(1);
            Device device = null; 
            int  cloudId = cloud.getCloudId();
            String cloudName=cloud.getCloudName();
            String userName="";
            boolean isFullBackup = false;
            boolean anySuccessUpload = false;
            List<BackupFile> failedList = new ArrayList<BackupFile>();
            long totalSizeToUpload=0;
            String contentChunking="false";
            String tablenameHash=null;
            String isChunkOfAFile =FALSE;
            boolean isChunkOfFile=false ;
            String isNormalFile = "";
            String isChunkList = "true";
            List<ContentChunkFile> noContentChunkFileList = new ArrayList<ContentChunkFile>();
            while (nextPart) {
                    final String header = multipartStream.readHeaders();
                    logger.debug(header+" header:");
                    headerMap = parseHeader(header);
                    // These headers are re-read on every part, so the values left after the loop
                    // come from the last part and decide the final log update and table cleanup.
                    tablenameHash = headerMap.get("tableNameHash");
                    String missingChunk = headerMap.get("missing-chunk");
                    isChunkList= headerMap.get("isChunkList");
                    isNormalFile = headerMap.get(IS_NORMAL_FILE);
                    batchId = headerMap.get("backupBatchId");
                    userName = headerMap.get("userName");
                    if(MemoryStore.get("threadsCountModified")!=null){
    					long diff = getTheadsModifiedValDiff();
    					if(diff <=240000L){
    				        httpResponse.setStatus(502);
    				    	logger.error("..pg overload limit changed so wait for 4 mins...."+diff);
    				    	return;
    					}else{
        					logger.error("..pg overload limit changed waited for 4 mins...."+diff);
        					MemoryStore.delete("threadsCountModified");
        					MemoryStore.delete(DEVICEUUID_MAP_IN_MEMSTORE);
        				}
    				}
                    // If the request starts with a missing-chunk part, the job is started at once
                    // and the old "endoffile" row is removed first, so the job waits for a new end
                    // marker instead of stopping at the one left by an earlier request.
                    if((!isFirstPart && isMissingChunkPart(missingChunk)) && executor==null){
                    		logger.debug("first part and it is missing chunk so start content chunk heck job....");
                    		executor = Executors.newFixedThreadPool(1);
                    		pool = new ExecutorCompletionService<String>(executor);
                    		uploadService.removeContentChunkFileByName("endoffile",tablenameHash,cloudName);
                    		startContentChunkCheckJob(tablenameHash,userName,pool,executor,noContentChunkFileList,batchId);
                    }
                    // isFirstPart stays false through leading missing-chunk parts, so the first
                    // part that is not a missing chunk resolves the device and validates the
                    // batch.
                    if(!isFirstPart && !isMissingChunkPart(missingChunk)){
	                    deviceUUID = headerMap.get("deviceUUID");
	                    device = utilService.getDeviceForUUID(cloudId, deviceUUID);
	                    if(device==null){
							httpResponse.setStatus(400);
							logger.error(userName + "...Invalid device......" + deviceUUID);
							stopContentJbExecutor(executor);
							return;
						}
	                    isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
	                    logger.debug("valof...batchid."+batchId+"..."+"-1".equals(batchId));
	                    if(StringUtils.isEmpty(batchId) || "-1".equals(batchId)){
	                    	logger.debug("#$#$... batchid -1... "+batchId+"...device..."+deviceUUID);
	                    	httpResponse.setStatus(502);
					    	logger.error(PG_OVERLOAD_LIMIT_REACHED);
					    	stopContentJbExecutor(executor);
					    	return;
	                    }
	                    contentChunking=headerMap.get("content-chunking");
	                    // Starts the job only if none is running; rows already stored under the
	                    // same table hash are deleted first so the job sees only this request's
	                    // rows.
	                    if(org.apache.commons.lang.StringUtils.isNotEmpty(contentChunking) && contentChunking.equalsIgnoreCase("true") && executor==null){
	                    	executor = Executors.newFixedThreadPool(1);
	                    	pool = new ExecutorCompletionService<String>(executor);
	                    	deleteTablenChunkEntriesIfExistsWithSameHash(tablenameHash);
	                    	startContentChunkCheckJob(tablenameHash,userName,pool,executor,noContentChunkFileList,batchId);
	                    }
	                    isFirstPart= true;
                    }
                    User user = utilService.getUserInfoByName(cloudId, userName);
                    // Checked only once the device has been resolved, so leading missing-chunk
                    // parts are not refused by this gate.
                    if(isFirstPart && isODBEnabled(cloud.getCloudCustomisableDetails()) && null !=user && !user.isBackupTargetAssigned())
					{
				        logger.debug(".....backupTargetAssigned is false so return..." + userName);
				        httpResponse.setStatus(543);
						return;
					}
                    
                    BackupBatch backupBatch = utilService.getBackupBatchById(cloudId,batchId);
                    
                    if(backupBatch!=null && org.apache.commons.lang.StringUtils.isNotEmpty(backupBatch.getErrorCode()) && (backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE) || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ADMIN_ERROR_CODE)  )){
                    	
                    	if(backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE))
                    		httpResponse.setStatus(429);//stopping the backup
                    	else 
                    		httpResponse.setStatus(428);//pausing the backup
                    	
                    	if (in != null) {
							in.close();
						}
                    	stopContentJbExecutor(executor);
                    	return;
						
                    }
                    if(headerMap.get(IS_A_CHUNK_FILE)!=null){
						isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
					}
					// Quota and disk checks apply only to normal files and new chunk parts;
					// missing-chunk and chunk-list parts skip them.
					boolean isChunkPartToUpload = Boolean.valueOf(isChunkOfAFile) && !isMissingChunkPart(missingChunk);
                    			if(Boolean.valueOf(isNormalFile) || isChunkPartToUpload ){
                    				updateDeviceMapForChunk(deviceUUID, isFullBackup);
                    				double fileSizeInMb = getFileSizeInMb(headerMap);
                	        	   boolean isUserStorageLimitReached = utilService.isUserStorageLimitReached(1, fileSizeInMb, user, deviceUUID);
                	                if( isUserStorageLimitReached ){
                	                	httpResponse.setStatus(449);
                	                	sendWarningMail(headerMap,utilService.userStorageLimit(cloudId, cloudName, device),device.getDeviceName());
                	                	logger.error(userName + USER_STORAGE_LIMIT_REACHED);
                	                	stopContentJbExecutor(executor);
                	                	return;
                	                }
                	                
                	                
                    				String fileSizeInString = headerMap.get("file-size");
                    				boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
                    				if (isMachineStorageReached) {
                    					httpResponse.setStatus(507);
                    					logger.error(userName + "...Server disk full...");
                    					stopContentJbExecutor(executor);
                    					return;
                    				}
                    			}
                	logger.debug("...valueof BatchID&...."+batchId+"...");
                	httpResponse.setStatus(500);
                    response = uploadContentChunk(headerMap, multipartStream, httpResponse, cloudId, device, failedList,cloud);
                    if(response==400){
                    	httpResponse.setStatus(500);
                    	stopContentJbExecutor(executor);
                    	return;
                    }
                    if(!anySuccessUpload && response==200 ){
                    	anySuccessUpload = true;
                    }  
                    isChunkOfFile=Boolean.parseBoolean(isChunkOfAFile);
                    // Every part that is not a chunk and not a missing chunk, such as a normal
                    // file or a chunk list, appends the "endoffile" row that checkChunkStatus
                    // waits for.
                    if(!isChunkOfFile && !isMissingChunkPart(missingChunk)){
                    	createContentChunkAndSave(headerMap,"endoffile",false,cloudName);
                    }
                    // Counted only when the part's isChunkList header is "true"; a missing header
                    // parses as false, so such a part is not counted.
                    if (response == 200 && !isChunkOfFile && Boolean.parseBoolean(isChunkList)) {
                        totalNoOfFiles++;
                        long fileSize = Long.parseLong(headerMap.get("file-size"));
                        totalSize = totalSize + fileSize;
                    }
                    if(backupBatch !=null && backupBatch.getTotalSizeToUpload()!=0){
                    	totalSizeToUpload = backupBatch.getTotalSizeToUpload();
                    }
                    logger.debug("Upload response code#####....." + response);
                    nextPart = multipartStream.readBoundary();
            }
            
    		if(anySuccessUpload){
    			logger.debug("Check the task is completed>>>>>>>>");
    			
    			httpResponse.setStatus(200);
    			// CompletionService.poll does not block: it returns null until the job finishes.
    			// Each null writes one filler line to the response, then polls again.
    			if (executor != null && pool != null) {
    				Future<String> future = pool.poll();
    				while (future == null) {
    					logger.debug("check chunk status task is going on so write dummy content...");
    					setDummycontentInResponse(httpResponse);
    					future = pool.poll();
    				}
    				logger.debug("FUTURE DONE:" + future.isDone());
    				// A future returned by poll has already completed, so this branch runs
    				// whenever the loop above ends.
    				if(future.isDone()){
    					logger.debug("Thread is completed so assign new task>>>>>>>>>>>noContentChunkFileList size:"+noContentChunkFileList.size());
    					  noContentChunkFileList = setAllDedupNotFoundFiles(tablenameHash,httpResponse,noContentChunkFileList);
    				}
    			}
    			// Depends on the last part only: the backup log is updated, the content-chunk
    			// table dropped and the chunk details moved from the temp collection when that
    			// part was a chunk list or a normal file.
    			if((!isChunkOfFile && Boolean.parseBoolean(isChunkList))  || Boolean.parseBoolean(isNormalFile)  ){
    				updateBackupLog(headerMap,false,failedList);
    				uploadService.removeContentChunkTableFromMongo(tablenameHash,"contentChunk");
    				uploadService.moveChunkDetailFromTempColl(tablenameHash);
    			}
    		}  
    		logger.debug("[backupBatch]["+userName+"]["+deviceUUID+"]["+batchId+"]["+startTimeStamp+"]["+System.currentTimeMillis()+"]");
    		if((!isChunkOfFile && Boolean.parseBoolean(isChunkList))  || Boolean.parseBoolean(isNormalFile)   )
    			utilService.updateBackBatchAndOverview(cloudId,batchId,totalNoOfFiles,totalSize,deviceUUID,totalSizeToUpload);
		} catch (final IOException e) {
			closeInputStreamIfExists(request);
			logger.trace(""+e);
			utilService.updateInterruptedBackBatch(1,deviceUUID);
			if(MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE)!=null){
			  Map<String, Long> deviceUUIDMap = (Map<String, Long>)MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
	    		 deviceUUIDMap.remove(deviceUUID + HYPHEN_FULL);
	    		 deviceUUIDMap.remove(deviceUUID + HYPHEN_INCRE);
		    	}
			logger.error(batchId+".....IOException While Uploading Multipart Files :" ,e);
		} catch(DataAccessResourceFailureException| MongoException e){
          	logger.debug("................Inside DataAccessResourceFailureException..."+e.getMessage());
			httpResponse.setStatus(500);
			return;
        } catch (final Exception e) {
			closeInputStreamIfExists(request);
			logger.trace(""+e);
			logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
			httpResponse.setStatus(500);
		} finally {
			closeInputStreamIfExists(request);
			// Also runs after a normal finish, when the job has already ended, and after every
			// early return.
			stopContentJbExecutor(executor);
		}
        logger.debug("End multipart file.........DEBUG");
    }
	
	/**
	 * shutdownNow interrupts the job thread; the loop waits in 1-second steps and interrupts again
	 * until the pool terminates. checkChunkStatus tests the interrupt flag each round and returns
	 * from its sleep, so it exits. The interrupt status is restored if this thread is itself
	 * interrupted.
	 */
	private void stopContentJbExecutor(ExecutorService executor) {
		if (executor != null) {
			logger.debug("interrupting the content chunk check thread..");
			executor.shutdownNow();
			try {
				while(!executor.awaitTermination(1, TimeUnit.SECONDS)){
					logger.debug("executor is  not terminated so interrupt again in loop..");
					executor.shutdownNow();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void deleteTablenChunkEntriesIfExistsWithSameHash(String tablenameHash) {
		logger.debug("inside delete table if laready exists witht same hash");
		uploadService.deleteTablenChunkEntriesIfExistsWithSameHash(tablenameHash);
		
	}

	/**
	 * True only for a case-insensitive "true"; null, empty or any other value means a normal part.
	 */
	private boolean isMissingChunkPart(String missingChunk) {
		return org.apache.commons.lang.StringUtils.isNotEmpty(missingChunk) && missingChunk.equalsIgnoreCase("true");
	}

	/**
	 * Reads the table's "NoDedupNoContent" rows from offset 0 and writes "name,offset,size|" for
	 * each row that has no content and no found chunk, then removes that row. Reading stops at the
	 * "endoffile" row. Example: a chunk "a" with offset 0 and endOffset 4096 is written as
	 * "a,0,4096|". The writer is closed afterwards, so nothing more can go into the response. The
	 * given list is returned unchanged, including when an exception is logged.
	 */
	private List<ContentChunkFile> setAllDedupNotFoundFiles(String tablenameHash, HttpServletResponse httpResponse, List<ContentChunkFile> contentChunkFileDedupNotFoundList) {
		try {
			List<ContentChunkFile> contentChunkFileList = uploadService.getFilesForContentChnkStatus(tablenameHash,"NoDedupNoContent",0);
			if(CollectionUtils.isEmpty(contentChunkFileList)){
				logger.debug("No chunks found....");
				return contentChunkFileDedupNotFoundList;
			}
			logger.debug("Chunk not found list.....size:"+contentChunkFileList.size());
			for (ContentChunkFile contentChunkFile : contentChunkFileList) {
				if(contentChunkFile.getFileName().equalsIgnoreCase("endoffile")){
					logger.debug("WE hit the end of the table  so break...");
					break;
				}
				if(!contentChunkFile.isContentPresent() && !contentChunkFile.isChunkFound()){
					logger.debug("Content present is false and chunk found is false...");
	    			httpResponse.getWriter().write(contentChunkFile.getFileName()+","+contentChunkFile.getOffset()+","+contentChunkFile.getSize()+"|");
	    			uploadService.removeContentChunkFileInfoInMongo(contentChunkFile,tablenameHash,"");
	    		}
			}
			httpResponse.getWriter().flush();
			httpResponse.getWriter().close();
			return contentChunkFileDedupNotFoundList;
		} catch (Exception e) {
			logger.error("exception in sending dedup not found dataaa",e);
		}
		return contentChunkFileDedupNotFoundList;
	}

	/**
	 * Keeps the response active while the job runs; the client receives these lines before the
	 * final list.
	 */
	private void setDummycontentInResponse(HttpServletResponse httpResponse) {
		try {
			httpResponse.getWriter().write("reject this content\n");
   		} catch (Exception e) {
   			logger.error("exception in sending dedup not found dataaa",e);
   		}
	}

	/**
	 * Submits checkChunkStatus to the completion service with result "" so pool.poll can report
	 * when it ends; "-CCT" is appended to the worker thread name. With a null executor nothing is
	 * submitted and null is returned.
	 */
	private Runnable startContentChunkCheckJob(final String tablenameHash, final String userName, final CompletionService<String> pool, final ExecutorService executor, final List<ContentChunkFile> contentChunkFileList, final String batchId) {
		if(executor==null){
			logger.debug("Executor is null....so return");
			return null;
		}
		final Runnable uploadJob = () -> {
			Thread.currentThread().setName(Thread.currentThread().getName() + "-CCT");
			checkChunkStatus(tablenameHash,userName,executor,contentChunkFileList,batchId);
		};
		pool.submit(uploadJob, "");
		return uploadJob;
	}
	

	/**
	 * Pages through the table's "NoDedupNoContent" rows, moving the offset forward by the size of
	 * each page. Example: pages of 3 and 2 rows read offsets 0, then 3, and the offset becomes 5.
	 * Rows not yet found are passed to updateStatusOfContentChnkFile together with the shared
	 * list. An empty page sleeps 1 second and retries. The loop ends only after a non-empty page
	 * containing the "endoffile" row, or on interruption.
	 */
	private void checkChunkStatus(String filenameHash, String userName, ExecutorService executor,List<ContentChunkFile> NoContentChunkFileList, String batchId) {
		logger.debug("inside check chunk status.."+filenameHash);
		List<ContentChunkFile> contentChunkFileList;
		int skipValue = 0;
		boolean endOfCollection = false;
		do {
			if (Thread.currentThread().isInterrupted()) {
				logger.debug("thread is interrrupted so return.....");
				return;
			}
			contentChunkFileList = uploadService.getFilesForContentChnkStatus(filenameHash, "NoDedupNoContent", skipValue);
			logger.debug(skipValue + ":skip value........list size............" + contentChunkFileList.size());
			skipValue += contentChunkFileList.size();
			if (!CollectionUtils.isEmpty(contentChunkFileList)) {
				for (ContentChunkFile contentChunkFile : contentChunkFileList) {
					logger.debug("content chunk file name:$$$$$$$$$$$$$$$" + contentChunkFile.getFileName());
					if(contentChunkFile.getFileName().equalsIgnoreCase("endoffile")){
						logger.debug("WE hit the end of the table  so break...");
						endOfCollection = true;
						break;
					}
					if (!contentChunkFile.isChunkFound()) {
						logger.debug("chunk found is false...");
						uploadService.updateStatusOfContentChnkFile(userName,contentChunkFile, filenameHash, NoContentChunkFileList, batchId);
					}
				}	
			}else{//wait for 1 sec if content table is empty
				logger.debug("inside check chunk status and list is empty so wait and retry..");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					logger.error("interruption",e);
					logger.debug("thread is interrrupted so return.....");
					return;
				}
			}	
	     }while(CollectionUtils.isEmpty(contentChunkFileList) || !endOfCollection );
	}
		
	/**
	 * Per-part handler for the content-chunk endpoint, returning the same codes as upload().
	 * Content-chunk parts without data only record a row and return 203. Content-chunk parts with
	 * data are uploaded and also recorded, with a destination path. Parts that are none of chunk,
	 * chunk list or normal file return 200 without a database entry. File entries are marked as
	 * client-dedup, and missing temp chunk files are tolerated when they are moved.
	 */
	private int uploadContentChunk(Map<String, String> headerMap, MultipartStream multipartStream,
		HttpServletResponse httpResponse, int cloudId, Device device, List<BackupFile> failedList,Cloud cloud) {
        String backupId = "";
        String cloudName = "";
        String batchId = "";
        final ByteArrayOutputStream restoreFileOutput = new ByteArrayOutputStream();
        Base64InputStream stream = null;
        try {
        	String missingChunk = headerMap.get("missing-chunk");
        	String deviceUUID = headerMap.get("deviceUUID");
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			
			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile =  FALSE;
			String md5=headerMap.get("fileMD5");
			String checkSum = md5;
			String isCompressed = headerMap.get("isCompressed");
			String isContentChunking=headerMap.get("content-chunking");
			String isChunkList= "true";
			String isNormalFile="true";
			String contentChunkDataPresent="false";
			boolean isContentChunk=false;
			String tablenameHash=headerMap.get("tableNameHash");
			if(headerMap.get(IS_A_CHUNK_FILE)!=null){
				isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
			}
			if(headerMap.get(IS_NORMAL_FILE)!=null){
				isNormalFile = headerMap.get(IS_NORMAL_FILE);
			}
			if(headerMap.get("isChunkList")!=null){
				isChunkList= headerMap.get("isChunkList");
			}
			// content-chunk-data-present is read only when content-chunking is true; otherwise it
			// stays "false" and every chunk with data is uploaded as in upload().
			if(org.apache.commons.lang.StringUtils.isNotEmpty(isContentChunking) && isContentChunking.equalsIgnoreCase("true")){
				isContentChunk = true;
				contentChunkDataPresent =headerMap.get("content-chunk-data-present");
			}
			logger.debug(BATCH_ID_LOG+batchId);
			List<String> list = getChunkNames(headerMap);
			cloudName = bluKryptElement.getCloudName();
			if (Boolean.parseBoolean(isNormalFile)) {
				String orgChunkName = checkSum;
			}else if(Boolean.parseBoolean(isChunkOfAFile)){
			     String orgChunkName = chunkFileName;
			}
			multipartStream.readBodyData(restoreFileOutput);
			final InputStream in = new ByteArrayInputStream(restoreFileOutput.toByteArray());
			if(contentChunkDataPresent.equalsIgnoreCase("true") || isChunkList.equalsIgnoreCase("true")){//we will have stream only if data is present or chunk list
				stream = new Base64InputStream(in, false);
			}
			restoreFileOutput.flush();
			restoreFileOutput.close();
			String fsPath=getFsPath(md5);
			String indexPath=null;
			boolean isSearchEnabled= false;
			if(cloud.getContentSearchEnabled()==1){
				BackupPolicy backupPolicy=uploadService.getBackupPolicyForUser(cloudId, bluKryptElement.getUserName());
			  boolean isFileAllowed=	checkForExtensions(bluKryptElement.getFileName(),backupPolicy.getSearchInclusionFilter(),backupPolicy.getFilterType());
			  if(backupPolicy.isContentIndexEnabled() && isFileAllowed){
				  isSearchEnabled=true;
			  }
			}
			if(isSearchEnabled){
				indexPath=getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())+"ZallaVia"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
			}
			logger.debug("Content chunk data present....."+contentChunkDataPresent+"%%%%%%%%%"+isChunkList);
			if(Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)){
				// Only a table row with isContentPresent false is saved, which the job later
				// resolves or reports as missing; nothing is uploaded.
				if(isContentChunk && contentChunkDataPresent.equalsIgnoreCase("false")){//chunk file is the content chunk and no data present
					logger.debug("inside content chunk.... data present false.....");
					createContentChunkAndSave(headerMap, chunkFilechecksum,false,cloudName);
					closeInputStreamAndDelTempFile(stream);
					return 203;
				}
				ChunkFileElement chunkFileElement= createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum, chunkFileName, checkSum, list);
			    String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName,bluKryptElement.getGatewayName(), stream, chunkFileElement, osType,indexPath,batchId);
				if(isContentChunk && contentChunkDataPresent.equalsIgnoreCase("true")){//chunk file is the content chunk and  data present
					logger.debug("inside saving content chunk...");
					createContentChunkAndSave(headerMap, chunkFilechecksum,true,bluKryptElement.getCloudName());//save only if its marked as content chunk with data
				}
			}else if(isChunkList.equalsIgnoreCase("true") && stream!=null){
				list.clear();
				final StringWriter writer = new StringWriter();
				IOUtils.copy(stream, writer);
				String chunkList = writer.toString();
				list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
				checkSum = MD5Generator.generateMD5OfString(chunkList);
				headerMap.put("fileMD5", checkSum);
				logger.debug("chunk list size...xyz"+list.size());
			}
            if (Boolean.parseBoolean(isChunkOfAFile)) {
            	logger.debug(BATCH_ID_LOG+batchId+ " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
            	closeInputStreamAndDelTempFile(stream);
                return 203;
            } else if(!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isChunkList) && !Boolean.parseBoolean(isNormalFile)){
            	logger.debug("inside chunk list.....");
            	return 200;
            } else {
            	logger.debug(" Before calling insert query not chunkable ...........");
            	
				FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap,cloudName,bluKryptElement.getUserName(),device,batchId);  
				backupId = fileUploadDetailsElement.getBkpId();
				if(StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())){
					httpResponse.setStatus(500);
					closeInputStreamAndDelTempFile(stream);
					return 400;	
				}
				httpResponse.setStatus(200);
                if (ALREADY_EXISTS.equalsIgnoreCase(fileUploadDetailsElement.getBkpId())) {
                	closeInputStreamAndDelTempFile(stream);
                    return 200;
                }
			    if(CollectionUtils.isEmpty(list)){
                	logger.debug(BATCH_ID_LOG+batchId+ " List is empty sooo adding md5checksum"+checkSum);
			    	list.add(checkSum);
			    }
                if (!StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
                    FileInfo fileInfo = getFileInfo(bluKryptElement,backupId,list);
                    boolean isFullBackup = isFullBackupEnabled(headerMap);
                    if(isFullBackup){
                    	fileInfo.setFullBackup(true);
                    }
                    fileInfo.setRebackupFile(false);
                    // Marks the entry as client-deduplicated, unlike entries written by upload().
                    fileInfo.setClientDedupEnabled(true);
                    // The last argument is true, so chunk names whose temp files are absent are
                    // kept unchanged instead of failing the move.
                    boolean saveSuccess=saveToInterimDb(fileInfo,cloudName,fileUploadDetailsElement,batchId,bluKryptElement,chunkFilechecksum,isCompressed,list,true);
                    if(!saveSuccess){
                    	uploadService.removeBackupFile(cloudId, backupId, device.getDestCollection());
                    	addFailedFileList(headerMap,failedList);
                    	httpResponse.setStatus(500);
                    	closeInputStreamAndDelTempFile(stream);
                    	return 400;
                    }
                	httpResponse.setStatus(200);
                	logger.debug(BATCH_ID_LOG+batchId+ " End of uploading multi part file...........");
                	
                	logger.debug(".. start of adding search index...."+md5);
                	bluKryptElement.setDeviceUUID(device.getDeviceUUID());
                	
                	if(isSearchEnabled){
                		SearchIndex index = formSearchIndex(1, bluKryptElement, new ObjectId(backupId), fsPath,device.getId());
                		utilService.addFileToTable( index, bluKryptElement.getCloudName());
                		logger.debug(index.getDeviceUUID()+".. end of adding search index...."+index.getDeviceId());
                			
                	}
                	closeInputStreamAndDelTempFile(stream);
                } else {
            		logger.error(BATCH_ID_LOG+batchId+ " Unable to get backupid from EBMS .. ");
            		addFailedFileList(headerMap,failedList);
            		httpResponse.setStatus(500);
            		closeInputStreamAndDelTempFile(stream);
                	return 500;	
                }
            }
        } catch (final Exception e) {
        	// As in upload(), the backup record is deleted only when the device is known, and
        	// backupId is empty if the failure came before the entry.
        	if(device != null)
				utilService.deleteBackupFile(cloudId, backupId, device);
            httpResponse.setStatus(500);
            logger.trace(""+e);
            addFailedFileList(headerMap,failedList);
            logger.error(BATCH_ID_LOG+batchId+ " Exception While Uploading :" + e.getMessage());
            return 500;
        } finally {
        	try {
				closeInputStreamAndDelTempFile(stream);
			} catch (IOException e) {
				logger.error("Couldn't close input stream.."+e);
			}
        }
        return 200;

    }
		
	/**
	 * Builds a row for the table named by tableNameHash. A missing-chunk part saves it as an
	 * update; any other part returns early when a row with the same chunk name already exists.
	 * Offset and size come from the offset and endOffset headers, defaulting to 0. For the
	 * "endoffile" marker the name is forced to "endoffile" and no offsets are set.
	 */
	private void createContentChunkAndSave(Map<String, String> headerMap, String chunkFilechecksum, boolean isContentPresent,String cloudName) {
		String missingChunk = headerMap.get("missing-chunk");
		boolean isUpdate = isMissingChunkPart(missingChunk);
		String chunkFileName = headerMap.get("chunkFileName");
		String batchId = headerMap.get("backupBatchId");
		String filenameHash = headerMap.get("tableNameHash");
		if(!isUpdate){
		logger.debug("before checking content file"+filenameHash);
		ContentChunkFile contentChunkFile = uploadService.getContentChunkFileInfo(filenameHash,chunkFileName,cloudName);
		logger.debug("after checking content file"+contentChunkFile);
		if( contentChunkFile != null){
			logger.debug("Content chunk file already exists.."+contentChunkFile.getFileName());
			logger.debug("Content chunk already present and data not present so return");
			return;
		}
		}
		ContentChunkFile contentChunkfile = new ContentChunkFile();
		contentChunkfile.setChunkFound(false);
		contentChunkfile.setContentPresent(isContentPresent);
		contentChunkfile.setFileName(chunkFileName);
		contentChunkfile.setMd5(chunkFilechecksum);
		contentChunkfile.setUserName(headerMap.get("userName"));
		if(!chunkFilechecksum.equalsIgnoreCase("endoffile")){
		contentChunkfile.setOffset( headerMap.get("offset")!=null ? Long.valueOf(headerMap.get("offset")) : 0);
		contentChunkfile.setSize( headerMap.get("endOffset")!=null ? Long.valueOf(headerMap.get("endOffset")) : 0);
		}else{
			contentChunkfile.setFileName("endoffile");
		}
		if(isContentPresent){
			String deviceUUID = headerMap.get("deviceUUID");
			String uploadFilePath = getUploadFilePath(deviceUUID, cloudName, batchId);
			String destPath = uploadFilePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkFileName;
			int dedupCount = 1;
			// Picks a free destination by adding "_1", "_2" and so on: if "c1" and "c1_1" exist,
			// the row gets ".../c1_2". Only the path is recorded here; no file is created.
			while (new File(destPath).exists()) {
				printLogs("file is exist in destination path>>>>>>: " + destPath, PCHelperConstant.isBrevityLogging());
				destPath = uploadFilePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkFileName + "_" + dedupCount;
				dedupCount = dedupCount + 1;
			}
			contentChunkfile.setfSPath(destPath);
		}
		logger.debug("before saving content chunk isupdate:"+isUpdate);
		saveToContentChunkTable(filenameHash,"",contentChunkfile,isUpdate);
	}
	
	/**
	 * The second argument of this method is the table hash passed by createContentChunkAndSave,
	 * and the cloud name is handed on as given.
	 */
	private void saveToContentChunkTable(String fileName,String cloudName, ContentChunkFile contentChunkfile,boolean isUpdate) {
		uploadService.saveContentChunkFileInfo(cloudName,fileName, contentChunkfile,isUpdate);
	}

	/**
	 * An empty filter list allows every file. Extensions in the configured default exclusion list
	 * are refused first. With filterType "exclusion" every filter's extensions form an exclusion
	 * set; otherwise they form an inclusion set in which "all" allows everything. Example:
	 * exclusion filters "exe,dll" allow "a.PDF" (extension "pdf") and refuse "b.exe". Matching is
	 * on lowercase extensions, and a file with no extension is checked as "".
	 */
	private static boolean checkForExtensions(String fileName, List<InclusionFilter> inclusionFilters, String filterType) {
        boolean allow=false;
        
        if (CollectionUtils.isEmpty(inclusionFilters)) {
        	return true;
        }
        HashSet<String> filterExclusionExtensions = new HashSet<String>();
        HashSet<String> filterInclusionExtensions = new HashSet<String>();
        HashSet<String> defaultFilterExclusionExtensions = new HashSet<String>();
        if(!org.apache.commons.lang.StringUtils.isEmpty(PCHelperConstant.getSearchExclusionExtName())){
        	String [] extensions=PCHelperConstant.getSearchExclusionExtName().split(",");
            for (String ext : extensions) {
            	
            	ext=ext.toLowerCase();
            	defaultFilterExclusionExtensions.add(ext);
			}
        }
        for (InclusionFilter inclusionFilter : inclusionFilters) {
           if( inclusionFilter !=null && !org.apache.commons.lang.StringUtils.isEmpty(filterType) && filterType.equalsIgnoreCase("exclusion") ){
        	   String [] extensions=inclusionFilter.getExtensionName().split(",");
               for (String ext : extensions) {
            	   ext=ext.toLowerCase();
            	   filterExclusionExtensions.add(ext);
               }
            	   
           }else{
        	   String [] extensions=inclusionFilter.getExtensionName().split(",");
                for (String ext : extensions) {
                	ext=ext.toLowerCase();
                	filterInclusionExtensions.add(ext);
                } 
           }
		}
        if(defaultFilterExclusionExtensions.size()>0 && defaultFilterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))){
        	logger.error("... ext added in default exclusion list...");
        	return false;
        }
        boolean allowAllextensions = filterInclusionExtensions.contains("all");
        if (allowAllextensions) {
			return true;
		}
        // A non-empty exclusion set allows anything outside it; otherwise the extension must be in
        // the inclusion set, and false is returned when neither applies.
        if(filterExclusionExtensions.size()>0 && !filterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))){
			allow = true;
		}else if (filterInclusionExtensions.size()>0 &&  filterInclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase())) ) {
			allow = true;
		}
       return allow; 
     }
	
	
	
	/**
	 * Mount point, cloud name, then "/f/"; callers add a fixed folder name and the fsPath to build
	 * the index path.
	 */
	public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
		return PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + "/f/";
	}
	
	/**
	 * Index row for a backed-up file. Its last-modified time is the time of indexing, not the
	 * file's own, and its size is the element's file size as text.
	 */
	protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement, ObjectId consId, String fsPath, ObjectId deviceId) {
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setConsolidatedImageId(consId);
		searchIndex.setPresent(true);
		searchIndex.setCloudName(bluKryptElement.getCloudName());
		searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
		searchIndex.setFileName(bluKryptElement.getFileName());
		searchIndex.setFolder(false);
		searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
		searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
		searchIndex.setFsPath(fsPath);
		searchIndex.setMiniCloud(false);
		searchIndex.setUserName(bluKryptElement.getUserName());
		searchIndex.setStatus("ACTIVE");
		searchIndex.setBackup(true);
		searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
		searchIndex.setDeviceId(deviceId);
		return searchIndex;
	}

	
	/**
	 * Day-month-year folder, separator, current epoch millis, then the MD5 with no separator in
	 * between: millis 1000 and MD5 "abc" give "<date>" + separator + "1000abc". Two calls in the
	 * same millisecond with the same MD5 produce the same path.
	 */
	public static String getFsPath(String md5) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		String baseFolder = sdfDate.format(date) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + String.valueOf(date.getTime());
		return baseFolder + md5;
	}

	/**
	 * Re-backup counterpart of saveToInterimDb: a missing temp chunk always throws, storage use
	 * comes from updateSizeForRebackup rather than the chunk sizes, and reducePGSize is false.
	 * FileInfo is saved only when an existing image was found; otherwise true is returned without
	 * saving.
	 */
	private boolean saveToInterimDbForRebkp(FileInfo fileInfo,Cloud cloud,String batchId,BluKryptElement bluKryptElement,String chunkFilechecksum,String isCompressed
						,List<String> list,Device device) throws Exception{
		String deviceUUID = fileInfo.getDeviceUUID();
		if(!org.apache.commons.lang.StringUtils.isEmpty(isCompressed)){
			fileInfo.setCompressed(Boolean.valueOf(isCompressed));
		}
		fileInfo.setBatchId(batchId);
		String chunkPath=getUploadFilePath(deviceUUID,cloud.getCloudName(),batchId);
		// Chunk files are read from the temp chunk root under "<deviceUUID>/<batchId>" and moved
		// into the device's upload chunk folder.
		List<String> destChunkNames = moveFilesFromTmpPath(deviceUUID+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId, list, chunkPath,false);
		
		boolean isTomcatRunning = true;
		if(MemoryStore.get(IS_TOMCAT_RUNNING)!=null){
			isTomcatRunning = (boolean)MemoryStore.get(IS_TOMCAT_RUNNING);
		}
		logger.debug("........Is tomcat running........."+isTomcatRunning);
		if(!isTomcatRunning){
			return false;
		}
		// The moved names replace the list, since collisions may have added "_n" suffixes; for a
		// chunk-checksum file each name also gets ".<backupId>" and the list is sorted.
		fileInfo.getChunkFiles().clear();
		fileInfo.getChunkFiles().addAll(destChunkNames);
		if(!org.apache.commons.lang.StringUtils.isEmpty(chunkFilechecksum)){
			List<String> resChunkList = getBackupIdAppendedToChunks(destChunkNames, fileInfo.getId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(resChunkList );
		}
		fileInfo.setGatewayName(bluKryptElement.getGatewayName());
		fileInfo.setReducePGSize(false);
		boolean sucess = updateSizeForRebackup(fileInfo,cloud,device,deviceUUID);
		if(sucess){
			return uploadService.saveFileInfo(cloud.getCloudName(),bluKryptElement.getUserName(), fileInfo);
		}
		return true;
	}
	
	/**
	 * Finds the existing image by id, or else the first version by name and path whose status is
	 * not DELETED, and takes over that image's id. If the stored size is nonzero and differs from
	 * the new size in KB (rounded up), the image and the storage totals are updated by the
	 * difference. Example: a 3000-byte file gives 3 KB; a stored 5 KB gives a delta of -2 for both
	 * totals. A stored size of 0 changes nothing but still counts as success.
	 */
	private boolean updateSizeForRebackup(FileInfo fileInfo, Cloud cloud, Device device, String deviceUUID) {
		boolean sucess = false;
		logger.debug("...........Latest changes..........");
		if(fileInfo!=null && !org.apache.commons.lang.StringUtils.isEmpty(fileInfo.getId())){
			BackUpImage backupImage = uploadService.getBkpFileByIdAndDevice(cloud.getCloudId(),new ObjectId(fileInfo.getId()), device);
			if(backupImage==null){
				List<BackUpImage> versions = uploadService.getVersions(cloud.getCloudId(),cloud.getCloudName(),fileInfo.getFileName(),fileInfo.getFilePath(),device);
				Optional<BackUpImage> bkpImages = versions.stream().filter(bkpFile -> !bkpFile.getStatus().equalsIgnoreCase(PCHelperConstant.REVISION_STATUS.DELETED.toString())).findFirst();
				if(bkpImages.isPresent()){
					backupImage=bkpImages.get();
				}
			}
			if(backupImage!=null){
				fileInfo.setId(backupImage.getId().toString());
				sucess=true;
				if(backupImage.getSize()!=0){
					long privBkpImageSize = backupImage.getSize();
					long filesizeInKB = (long) Math.ceil(fileInfo.getSize() / 1024D);
					logger.debug("...filesizeInKB..."+filesizeInKB+"...privBkpImageSize..."+privBkpImageSize);
					if(filesizeInKB!=backupImage.getSize()){
						backupImage.setSize(filesizeInKB);
						backupImage.setSizeInBytes(fileInfo.getSize());
						logger.debug("..updated size in bytes...");
						uploadService.saveImageToBackUp(cloud.getCloudId(),backupImage,device);
						long deltaChangeInSize = filesizeInKB - privBkpImageSize;
						utilService.updateStorageUtilized(1, deviceUUID, deltaChangeInSize,deltaChangeInSize,null);
					}
				}
			}else{
				logger.debug("...bkpImage not found..."+fileInfo.getId()+"..."+device.getDeviceUUID());
			}
		}
		return sucess;
	}

	/**
	 * Case-insensitive mapping: "Incremental" gives "-INCRE", "Full" gives "-FULL", and null or
	 * anything else gives "-Both".
	 */
	private String getBluKryptBackupType(final String gatewayHeader) {
		String gatewayType = Optional.ofNullable(gatewayHeader).orElse(HYPHEN_BOTH);
		if ("Incremental".equalsIgnoreCase(gatewayType)) {
			gatewayType = HYPHEN_INCRE;
			logger.debug("Set Gateway Type INCRE");
		} else if ("Full".equalsIgnoreCase(gatewayType)) {
			logger.debug("Set Gateway Type FULL ..Recived : " + gatewayType);
			gatewayType = HYPHEN_FULL;
		} else {
			gatewayType = HYPHEN_BOTH;
		}
		return gatewayType;
	}

	/**
	 * Default upload path for the cloud, then device UUID, then batch id when not empty, then
	 * "chunk". Example: device "d1" and batch "b1" give base + "d1/b1/chunk" (separator shown as
	 * "/"); an empty batch gives base + "d1/chunk".
	 */
	private String getUploadFilePath(String deviceUUID,String cloudName,String batchId) {
		String deviceTempPath=PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID;
		if(!org.apache.commons.lang.StringUtils.isEmpty(batchId)){
			deviceTempPath=PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID +  GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
		}
		return deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
	}

	private void checkNThrottleAndUploadFileV2(String cloudName,String gatewayName, final InputStream inputStream,
			ChunkFileElement chunkFileElement,String osType,String indexPath,String batchId) throws InterruptedException {
			chunkableUploadService.uploadChunkableFileToBackUp(cloudName,inputStream, chunkFileElement,osType,false,indexPath,batchId);	
	}

	/**
	 * Full when free bytes minus incoming bytes is 0 or less: 1000 free and 1000 incoming already
	 * counts as full. A null or non-numeric size throws NumberFormatException to the caller.
	 */
	private boolean checkMachineStorage(String fileSizeInString) {
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		long incomingFileSize=Long.parseLong(fileSizeInString);
		long availableSpaceInServer=file.getFreeSpace();
		logger.debug("Total space for this machine.."+file.getTotalSpace()+"FREE_SIZE"+file.getFreeSpace()+"incoming File Size:"+incomingFileSize);
		if(availableSpaceInServer-incomingFileSize<=0){
			logger.debug("Space in server is exceeded........");
			return true;
		}else{
			return false;
		}
	}

    // To Delete a File from the Backup
    @RequestMapping(value = "/delete/file", method = RequestMethod.GET)
    public void deleteFile(final HttpServletRequest request,final HttpServletResponse response) {
        // Answers 400 when the backupId parameter is empty or no matching record exists, 200 after
        // the delete, and 500 on any exception.
        logger.debug("Entering BlukryptBuilder deleteFile  ");
        try {
            final String cloudName = request.getParameter("cloudName");
            final String userName = request.getParameter("userName");
            final String gatewayName = request.getParameter("gatewayName");
            final String backupId = request.getParameter("backupId");
            if(org.apache.commons.lang.StringUtils.isEmpty(backupId)){
                response.setStatus(400);
                return;
            }
            BackupFile backupFile = uploadService.getBackupFile(userName, cloudName,backupId,gatewayName);
            if(backupFile == null){
                response.setStatus(400);
                return;
            }
            uploadService.deleteBackupFile(userName,cloudName,backupId,gatewayName);
            response.setStatus(200);
        } catch (final Exception e) {
        	response.setStatus(500);
            logger.error("@@@@ Error while trying to delete files  " + e);
        }
    }
    
    /**
     * Liveness check that logs the current JVM thread count; it always answers 200, even if
     * logging fails.
     */
    @RequestMapping(value = "/ping/", method = RequestMethod.GET)
    public void pingCloud(final HttpServletRequest request,final HttpServletResponse response) {
    	try{
    	printLogs("%&%&%&%&%&%&%&%&%&%&%& pcb thread count:"+Thread.getAllStackTraces().size(),PCHelperConstant.isBrevityLogging());
    	}catch(Exception e){
    		logger.debug(""+e);
    		logger.error(""+e.getCause());
    	}
    	response.setStatus(200);
    }
    
    /**
     * Admission step before a backup: it resolves the device, derives full or incremental from its
     * overview, evicts other devices idle past the inactivity period, then applies the PG overload
     * limit. The answer is 200 when admitted and 502 when refused or on any error, the same 502
     * the upload endpoints send for overload.
     */
    @RequestMapping(value = "/confirm/handshake", method = RequestMethod.GET)
    public void handshake(final HttpServletRequest request,final HttpServletResponse response){
        logger.debug("Entering /confirm/handshake ");
    	try{
    		String deviceUUID = request.getHeader("deviceUUID");
	       int cloudId = 1;
	       Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if(device==null){
				response.setStatus(400);
				logger.error("...Invalid device......" + deviceUUID);
				return;
			}
	       boolean isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
		   String gatewayHeader = request.getHeader("gatewayType");
		   String gatewayType = getBluKryptBackupType(gatewayHeader);
		   // Eviction runs before admission so that stale slots free room under the limit for this
		   // device.
		   updateInterruptedBackup(cloudId, deviceUUID);
		   boolean isBackupAllowed = isBackupAllowed(deviceUUID,gatewayType,isFullBackup);
		   if(isBackupAllowed){
		     response.setStatus(200);
		   }else{
			   response.setStatus(502);
			   logger.error(PG_OVERLOAD_LIMIT_REACHED);
		   }
    	}catch (Exception e) {
    		logger.error("..error trying to handshake .... " + e.getMessage());
    		logger.trace(""+e);
		    response.setStatus(502);
    	}
    }

	/**
	 * Builds the backup element from headers and asks the backup service for an entry. The gateway
	 * name is the configured load-balancer IP when set, else the gatewayName header. The first map
	 * key containing the device UUID, with the UUID stripped, is logged as the backup type, and
	 * the shared upload counter is then incremented. Exceptions are logged and the latest element
	 * is returned, which is the fresh one from the start when the service call did not complete.
	 */
	private FileUploadDetailsElement insertEntryForBackupFromBK(Map<String, String> headerMap,String cloudName,String userName,Device device,String batchId) {
	   FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement(); 
       try{
            BackupElement fileElement = new BackupElement();
            fileElement.setFileName(headerMap.get("file-name"));
            fileElement.setFileCompletePath(headerMap.get("file-path"));
            // accessTime is optional, but modified and file-size must be numeric or Long.valueOf
            // throws and the entry is not created.
            if(headerMap.containsKey("accessTime")){
            	fileElement.setAccessTime(Long.valueOf(headerMap.get("accessTime")));
            }
            fileElement.setPresent(Boolean.valueOf(headerMap.get("is-exists")));
            fileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
            fileElement.setMd5Checksum(headerMap.get("fileMD5"));
            fileElement.setSize(Long.valueOf(headerMap.get("file-size")));
            String fileModifiedTimestamp = headerMap.get("modified");
            fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));   
            fileElement.setBaseBackup(Boolean.valueOf(headerMap.get("is-base-folder")));
            if(org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())){
                fileElement.setGatewayName(PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim());
            }else{
                fileElement.setGatewayName(headerMap.get("gatewayName"));
            }
            boolean isFullBackup = false ;
            String fullBackup = headerMap.get("isFullBackup");
            if(!org.apache.commons.lang.StringUtils.isEmpty(fullBackup)){
            	isFullBackup = Boolean.parseBoolean(fullBackup) ;
            }
            String userUnderLegalHold=headerMap.get("userUnderLegalHold");
        	  fileElement.setContainerName(headerMap.get("containerName"));
      		fileElement.setContainerType(headerMap.get("containerType")==null?"":headerMap.get("containerType"));

            int uploadCount = 0 ;
            if(MemoryStore.get(UPLOAD_COUNT)!=null){
            	uploadCount = (Integer)MemoryStore.get(UPLOAD_COUNT);
            	logger.debug(" From MEMSTORE ........... "+uploadCount);
            }
            logger.debug(" Before calling uploadExternalFileToBackUp  insertEntryForBackupFromBK...........gateway name:"+fileElement.getGatewayName()+" "+uploadCount);
            fileUploadDetailsElement = backupService.uploadExternalFileToBackUp(1,cloudName, fileElement, device,userUnderLegalHold,isFullBackup);
            Map<String,Long> deviceUUIDMap=(Map<String,Long>)MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
            String deviceUUIDForBackup="";
            if(deviceUUIDMap!=null){
            	// Keys are UUID plus suffix, so stripping the UUID leaves "-FULL" or "-INCRE" for
            	// the log line; it stays empty when no key matches.
            	for (String key : deviceUUIDMap.keySet()) {
       		     if (key.contains(device.getDeviceUUID())) {
       		    	deviceUUIDForBackup =key ;
       		    	break;
       		     }
       		   }
            }
            logger.debug(" After calling uploadExternalFileToBackUp insertEntryForBackupFromBK..........."+deviceUUIDForBackup);
            if(org.apache.commons.lang.StringUtils.isNotEmpty(deviceUUIDForBackup)){
            	deviceUUIDForBackup=deviceUUIDForBackup.replace(device.getDeviceUUID(), "");
            }
            logger.info("[backup]["+headerMap.get("gatewayName")+"]["+headerMap.get("backupBatchId")+"]["+userName+"]["+device.getDeviceName()+"]["+Thread.currentThread().getName()+"]["+fileElement.getFileName()+"]["+fileElement.getSize()+"]["+deviceUUIDForBackup+"]["+System.currentTimeMillis()+"]");	  
            // The read, delete and add of the counter happen under the class lock, so concurrent
            // requests in this class do not lose increments.
            synchronized (UploadController.class) {
            	uploadCount = MemoryStore.get(UPLOAD_COUNT) == null ? 0 : (Integer) MemoryStore.get(UPLOAD_COUNT);
            	uploadCount++;
            	MemoryStore.delete(UPLOAD_COUNT);
            	MemoryStore.add(UPLOAD_COUNT, uploadCount);
            }
       }catch(Exception e){
           logger.trace(""+e);
           logger.error("Exception While Inserting Entry For Backup From BK :" +e.getMessage());
       }   
      return fileUploadDetailsElement;
    }
	
	/**
	 * Synchronized on the controller instance. A limit of 0 or less refuses everyone. With no map
	 * stored yet, one is created with this device and the call allows. A device already in the
	 * map, or any device while the map holds fewer keys than the limit, is refreshed and allowed.
	 * Otherwise only a Full or Incremental gateway type can get in, by taking the slot of the
	 * other type. Example: limit 2, map {A-FULL, B-INCRE}: A as full is allowed, C with "-Both" is
	 * refused.
	 */
	private synchronized boolean isBackupAllowed(String deviceUUIDForBkp,String gatewayType, boolean isFullBackup) {
        Map<String,Long> deviceUUIDMap=new ConcurrentHashMap<String, Long>();
        String deviceUUIDForBackup;
        if(isFullBackup){
        	deviceUUIDForBackup = deviceUUIDForBkp + HYPHEN_FULL ;
        }else{
        	deviceUUIDForBackup = deviceUUIDForBkp + HYPHEN_INCRE ;
        }
        boolean allowBackup=false;
        if(PCHelperConstant.getPGOverloadLimit()<=0){
			logger.error("...device overload limit reached ..... " + PCHelperConstant.getPGOverloadLimit());
			return allowBackup ;
		}
        if(MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE)==null){
            updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
            logger.debug("$$$$$$NewdeviceUUID First Time map initializtion  ........... " + deviceUUIDForBackup);
            return true;
          }else{
        deviceUUIDMap = (Map<String,Long>)MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
        if(deviceUUIDMap.containsKey(deviceUUIDForBackup) || (deviceUUIDMap.size() < PCHelperConstant.getPGOverloadLimit() ) ){
        	updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
        	allowBackup=true;
        }else if(!HYPHEN_BOTH.equalsIgnoreCase(gatewayType)){//we need to remove the incr if full comes and vice versa
        	allowBackup=checkForBackupsBasedOnGatewayType(deviceUUIDForBackup,deviceUUIDMap,gatewayType);
        }
        if(!allowBackup){
    		 logger.debug("&&&%%% PG OVERLOAD Limit Reached  size........... " + deviceUUIDMap.size());
    	 }else{
    		 updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
        	logger.debug("###@@@ NewdeviceUUID added for PG .......... "+deviceUUIDMap.size()+"...." + deviceUUIDForBackup);
          }
    	  return allowBackup;
     }
    }

	 /**
	  * Inserts or refreshes the device's key with no limit check; upload parts call it so that an
	  * active device keeps a recent timestamp.
	  */
	 public void updateDeviceMapForChunk(String deviceUUIDForBkp, boolean isFullBackup) {
	        Map<String,Long> deviceUUIDMap=new ConcurrentHashMap<String, Long>();
	        String deviceUUIDForBackup;
	        if(isFullBackup){
	        	deviceUUIDForBackup = deviceUUIDForBkp + HYPHEN_FULL ;
	        }else{
	        	deviceUUIDForBackup = deviceUUIDForBkp + HYPHEN_INCRE ;
	        }
	        if(MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE)==null){
	            updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
	          }else{
	        deviceUUIDMap = (Map<String,Long>)MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
	        updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
	     }
     }

	/**
	 * Stores the current millis for the key and puts the map back into MemoryStore, which also
	 * registers a newly created map.
	 */
	private static void updateDeviceMap(String deviceUUIDForBackup,Map<String, Long> deviceUUIDMap) {
		deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());
		MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
	}

	/**
	 * For every key that does not contain the calling device's UUID, the entry is stale once now
	 * exceeds last access plus the configured inactivity period. Example: last access 1000 and
	 * period 600000 make it stale after 601000. A stale device's batch is marked interrupted,
	 * using the UUID cut at the last '-', so "abc-INCRE" gives "abc", and its key is removed.
	 */
	private void updateInterruptedBackup(int cloudId, String newDeviceDeviceUUID) {
		logger.debug("Inside update interrupted backup>>>>>>>");
		if(MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE)!=null){
			Map<String, Long> deviceUUIDMap = (Map<String, Long>)MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
			List<String> devicesToRemove = new ArrayList<String>();
			for(Map.Entry<String, Long> deviceObj : deviceUUIDMap.entrySet()) {
				String deviceUUIDVal = deviceObj.getKey();
				logger.debug(deviceUUIDVal + ".....existing deviceuuid..."+newDeviceDeviceUUID);
				if (!deviceUUIDVal.contains(newDeviceDeviceUUID)) {
					Long deviceLastAccessedTime = deviceObj.getValue();
					logger.debug(" device uuid>>>>" + deviceUUIDVal);
					logger.debug(System.currentTimeMillis()+ "current time<<<<  time +inactivity>>>" + (deviceLastAccessedTime + PCHelperConstant.getPGOverLoadInactivityPeriod()));
					long inactivityPeriod = deviceLastAccessedTime + PCHelperConstant.getPGOverLoadInactivityPeriod();
					logger.debug(System.currentTimeMillis() + "in activity period>>>>" + inactivityPeriod);
					if (System.currentTimeMillis() > inactivityPeriod) {
						String deviceUUID = deviceUUIDVal.substring(0,deviceUUIDVal.lastIndexOf('-'));
						logger.debug("before updating inside device uuid>>>>" + deviceUUID);
						utilService.updateInterruptedBackBatch(cloudId,deviceUUID);
						devicesToRemove.add(deviceUUIDVal);
					}else{
						logger.debug("time stamp not exceeded the inactivity period"+deviceLastAccessedTime);
					}
				}
			}
			//It is required to avoid concurrent modification exception
			if(!CollectionUtils.isEmpty(devicesToRemove)){
				for (String deviceToRemove : devicesToRemove) {
					deviceUUIDMap.remove(deviceToRemove);
				}
			}
			MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
		}else{
			logger.debug("memory store is nulll in memstore");
		}
	}

	/**
	 * A device counts as full until its overview has a first backup end time; a missing overview
	 * also means full.
	 */
	public boolean isDeviceFullBackup(int cloudId, String deviceUUID) {
		boolean fullBackup = true;
		DeviceBackupOverView deviceBackupOverView = utilService.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
		if(deviceBackupOverView!=null){
			if(!org.apache.commons.lang.StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())){
				logger.debug(" INCREMENTAL BACKUP for device .... "+deviceBackupOverView.getDeviceUUID());
				fullBackup = false;
			}
		}
		logger.debug(" @@FULL BACKUP for device .... " +fullBackup);
		return fullBackup;
	}

	
	/**
	 * Takes a slot only when the device's own key carries the same suffix as the requested gateway
	 * type. Example: map {X-INCRE, Y-FULL} at the limit, and Z with header Full whose key is
	 * "Z-FULL": the key contains "-FULL", so "X-INCRE" is removed and Z is admitted. The removed
	 * key may belong to any device.
	 */
	private static boolean checkForBackupsBasedOnGatewayType(String deviceUUIDForBackup, Map<String, Long> deviceUUIDMap,String gatewayType) {
		boolean allowBackupTemp=false;
		  String deviceToRemove = getDeviceToRemove(gatewayType);
		  if(!org.apache.commons.lang.StringUtils.isEmpty(deviceToRemove) && deviceUUIDForBackup.contains(gatewayType)){
			 logger.debug(" Removing incremental backup .... " + deviceToRemove+ "..... Adding full backup ... "+deviceUUIDForBackup);
			 deviceUUIDMap.remove(deviceToRemove);
			 updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
			 allowBackupTemp=true;
		  }
		return allowBackupTemp;
	}

	/**
	 * Returns the first key with the opposite suffix in the map's iteration order, or "" when
	 * there is none; it relies on the map being present, which isBackupAllowed has checked before
	 * calling.
	 */
	private static String getDeviceToRemove(String gatewayType) {
		String deviceUUIDToRemove="";
		String backupTypeToRemove=HYPHEN_INCRE;
		  if(gatewayType.equalsIgnoreCase(HYPHEN_INCRE)){
			  backupTypeToRemove=HYPHEN_FULL;
		  }
		  Map<String, Long> deviceUUIDMap = (Map<String, Long>)MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
		       for (String key : deviceUUIDMap.keySet()) {
			    if (key.contains(backupTypeToRemove)) {
			    	deviceUUIDToRemove =key ;
			    	logger.debug("  deviceuuid to be removed in map ........... " +key);
			    	break;
			    }
			  }
		       return deviceUUIDToRemove;
	}
	
	

    /**
     * Converts KB to MB and rounds to two decimals through the formatter; Locale.ROOT keeps '.' as
     * the decimal mark so parseDouble can read it back. Example: 1536 gives 1.5 and 1000 gives
     * 0.98.
     */
    public static double getSizeinMb(long size) {
        double m = size / 1024.0;
        DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.parseDouble(dec.format(m));

    }
	
	
	/**
	 * Deletes the file and then its whole parent directory recursively, so any other files in that
	 * directory are removed as well.
	 */
	private void delTempfolder(File tempFilePath){
		try{
			if(tempFilePath.exists()){
				tempFilePath.delete();
			}
			if(tempFilePath.getParentFile().exists()){
				FileUtils.deleteDirectory(tempFilePath.getParentFile());
			}
			}catch(IOException e){
				logger.error("Unable to delette temp folder" + e.getMessage());
				logger.error("Unable to delette temp folder" + e);
			}
	}
	
	/**
	 * The first argument is a relative folder such as "<uuid>/<batch>" under the temp chunk root.
	 * Each chunk is moved into chunkPath, and the destination name gets "_n" while taken: with
	 * "c1" and "c1_1" present, the chunk becomes "c1_2". The returned names follow the input
	 * order. A missing source throws for normal files, while content chunks keep their name
	 * unmoved; chunks moved before a throw stay moved.
	 */
	private List<String> moveFilesFromTmpPath(String deviceUUID,List<String> orgChunks, String chunkPath,boolean isContentChunk) throws Exception {
		List<String> chunkNames=new ArrayList<String>();
		for (String chunkName : orgChunks) {
			String path=PCHelperConstant.getMntTempChunkPath() + deviceUUID;
			
			String srcfilePath=path+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkName;
			File fileObj = new File(srcfilePath);
			if(!fileObj.exists()){
				logger.debug("...file not exists...."+srcfilePath+"...isContentChunk...."+isContentChunk);
				if(!isContentChunk){
					throw new Exception(FILE_NOT_EXISTS);
				}else{
					chunkNames.add(chunkName);
					continue;
				}
			}
			File chunkDir = new File(chunkPath);
			if(!chunkDir.exists()){
				chunkDir.mkdirs();
			}
			String destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
			String newChunkName = chunkName;
			int dedupCount = 1;
			while (new File(destPath).exists()) {
				printLogs("file is exist in destination path>>>>>>: " + destPath, PCHelperConstant.isBrevityLogging());
				destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName + "_" + dedupCount;
				newChunkName= chunkName + "_" + dedupCount;
				dedupCount = dedupCount + 1;
			}
			chunkNames.add(newChunkName);
			final File destFile = new File(destPath);
			Files.move(fileObj.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.debug("destFile :" + destFile.getAbsolutePath());
		}
		return chunkNames;
	}
		
	/**
	 * Only closes the stream, and does nothing for null.
	 */
	private void closeInputStreamAndDelTempFile(InputStream inputStream) throws IOException {
		if(inputStream!=null){
			inputStream.close();
		}
		
		
	}
	
	/**
	 * When no chunk names are given, the caller's list gets the file checksum, so that list must
	 * allow adding. Without a chunk checksum the element describes the whole file, named by its
	 * checksum, with its real path. With a chunk checksum it describes one chunk: checksum, name
	 * and path all come from the chunk headers, and the device comes from the header UUID.
	 */
	private ChunkFileElement createChunkFileElement(String deviceUUID,BluKryptElement bluKryptElement,String chunkFilechecksum, String chunkFileName,String checkSum,
			List<String> list) {
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		if(CollectionUtils.isEmpty(list)){
        	logger.debug("List is empty sooo adding md5checksum"+checkSum);
	    	list.add(checkSum);
	    }
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
		chunkFileElement.setFileName(checkSum);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
		if(!org.apache.commons.lang.StringUtils.isEmpty(chunkFilechecksum)){
			chunkFileElement.setMd5checksum(chunkFilechecksum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(chunkFileName);
			chunkFileElement.setFileName(chunkFileName);
			chunkFileElement.setDeviceUUID(deviceUUID);
		}
		return chunkFileElement;
	}
	/**
	 * Splits the fileChunkNames header on commas. A missing or empty header gives an empty
	 * ArrayList; otherwise the result is a fixed-size Arrays.asList view that cannot grow.
	 */
	private List<String> getChunkNames(Map<String,String> headerMap) {
		String fileChunkNames = "";
		if(headerMap.get("fileChunkNames")!=null){
			fileChunkNames = headerMap.get("fileChunkNames");
		}
		List<String> list = new ArrayList<String>();
		if (!fileChunkNames.isEmpty()) {
			list = Arrays.asList(fileChunkNames.split(","));
		}
		return list;
	}

	/**
	 * Bytes are rounded up to whole KB and then to MB with two decimals. Example: 1572864 bytes
	 * give 1536 KB and 1.5 MB; 1 byte gives 1 KB and 0.0 MB.
	 */
	private double getFileSizeInMb(Map<String, String> headerMap) {
		long fileSizeInBytes=Long.parseLong(headerMap.get("file-size"));
		long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024D);
		return getSizeinMb(filesizeInKB);
	}
	
	/**
	 * The uploaded timestamp holds the client's modified time; modified and file-size must parse
	 * as numbers.
	 */
	private void addFailedFileList(Map<String, String> headerMap, List<BackupFile> failedList) {
		String fileName=headerMap.get("file-name");
		String sourceFilePath=headerMap.get("file-path");
		String md5 = headerMap.get("fileMD5");
		Long lastmodified = Long.valueOf(headerMap.get("modified"));
		Long size = Long.valueOf(headerMap.get("file-size"));
		BackupFile backupFile = new BackupFile();
		backupFile.setFileName(fileName);
		backupFile.setFilePath(sourceFilePath);
		backupFile.setMd5(md5);
		backupFile.setUploadedTimestamp(lastmodified);
		backupFile.setSize(size);
		failedList.add(backupFile);
	}
	
	/**
	 * batchId must be a 24-hex-character ObjectId and restartId an integer, or this throws; the
	 * failed files go into the log for that batch.
	 */
	private void updateBackupLog(Map<String, String> headerMap,boolean isuploadFailed, List<BackupFile> failedList) {
		String restartId=headerMap.get("restartId");
		String batchId=headerMap.get("backupBatchId");
		String cloudName=headerMap.get("cloudName");
		String deviceUUID=headerMap.get("deviceUUID");
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		backupLog.getFailedFiles().addAll(failedList);
		utilService.updateBackupLog(1,cloudName,backupLog);
	}

	
	
	
	/**
	 * Same log update driven by request headers; a bad batch id or restart id throws out of this
	 * method, since nothing here catches it.
	 */
	@RequestMapping(value="/update/restartid",method = RequestMethod.POST)
	public void updateRestartID(HttpServletRequest request, HttpServletResponse httpResponse) {
		String restartId=request.getHeader("restartId");
		String batchId=request.getHeader("backupBatchId");
		String cloudName=request.getHeader("cloudName");
		String deviceUUID=request.getHeader("deviceUUID");
		BackupLog backupLog = new BackupLog();    	
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		logger.debug(" Before updating backupLog...........");
		utilService.updateBackupLog(1,cloudName,backupLog);
		logger.debug(" After updating backupLog...........");
		httpResponse.setStatus(200);
	}
	

	/**
	 * Appends "." plus the backup id and sorts lexicographically: ["c2","c1"] with id "9" give
	 * ["c1.9","c2.9"], and "c10.9" sorts before "c2.9".
	 */
	private List<String> getBackupIdAppendedToChunks(List<String> newChunkList, String newBackupId) {
		List<String> resChunkList = new ArrayList<String>();
		for (String chunkName : newChunkList) {
			resChunkList.add(chunkName + "." +newBackupId);
		}
		Collections.sort(resChunkList);
		return resChunkList;
	}

	/**
	 * Reads the isFullBackup header; a missing or empty value means false.
	 */
	private boolean isFullBackupEnabled(Map<String, String> headerMap) {
		boolean isFullBackup = false;
		String fullBackup = headerMap.get("isFullBackup");
		if(!org.apache.commons.lang.StringUtils.isEmpty(fullBackup)){
			isFullBackup = Boolean.parseBoolean(fullBackup) ;
		}
		return isFullBackup;
	}
	
	/**
	 * Re-backup endpoint: each part goes to reupload with a 1-based part counter. There are no
	 * shutdown, overload or batch gates here, and the response status is whatever the last part
	 * set.
	 */
	@RequestMapping(value = "/upload/files/rebkp", method = RequestMethod.POST)
    public void reuploadMultiPartFiles(final HttpServletRequest request,final HttpServletResponse httpResponse) {
    	logger.debug("Start reuploadMultiPartFiles file DEBUG.........");
        final String boundary = "--PARABLUEOF";
        final byte[] bryBytes = boundary.getBytes();
        String batchId = "";
        InputStream in = null;
        Map<String, String> headerMap = null;
        int response = 0;
        try {
            in = new BufferedInputStream(request.getInputStream(), 10240);
            MultipartStream multipartStream =new MultipartStream(in, bryBytes, 4096);
            boolean nextPart = multipartStream.skipPreamble();
            logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
            int uploadCount = 1;
            while (nextPart) {
                final String header = multipartStream.readHeaders();
                logger.debug(header+" header:"+uploadCount);
                headerMap = parseHeader(header);
                httpResponse.setStatus(500);
                response = reupload(headerMap, multipartStream, httpResponse,uploadCount);
                logger.debug("Upload response code#####....." + response);
                nextPart = multipartStream.readBoundary();
                uploadCount++;
            }
		} catch (final IOException e) {
			closeInputStreamIfExists(request);
			logger.trace(""+e);
			logger.error(batchId+".....IOException While Uploading Multipart Files :" + e.getMessage());
		}  catch (final Exception e) {
			closeInputStreamIfExists(request);
			logger.trace(""+e);
			logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
		}
        logger.debug("End multipart file.........DEBUG");
    }
	
	/**
	 * Handles one re-backup part. The device is checked per part and disk space before the body is
	 * read; data handling matches upload(), except that chunk parts return 200. Instead of
	 * creating an entry, the backupId header names the record to update. The save goes through
	 * saveToInterimDbForRebkp, then the gateway is updated and the re-backup record deleted.
	 */
	private int reupload(Map<String, String> headerMap, MultipartStream multipartStream,HttpServletResponse httpResponse, int uploadCount) {
        String backupId = "";
        String cloudName = "";
        String batchId = "";
        final ByteArrayOutputStream restoreFileOutput = new ByteArrayOutputStream();
        try {
        	Cloud cloud=utilService.getCloud(1);
        	String deviceUUID = headerMap.get("deviceUUID");
        	Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
    		if(device==null){
				httpResponse.setStatus(400);
				logger.error("...Invalid device......" + deviceUUID);
				return 500;
			}
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			if(cloud !=null){
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
			}
			String fileSizeInString = headerMap.get("file-size");
			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile =  FALSE;
			String orgChunkName="chunkHeader";
			String md5=headerMap.get("fileMD5");
			String checkSum = md5;
			String isCompressed = headerMap.get("isCompressed");
			String isNormalFile="true";
			long fileSize = Long.parseLong(headerMap.get("file-size"));
			if(headerMap.get(IS_A_CHUNK_FILE)!=null){
				isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
			}
			if(headerMap.get(IS_NORMAL_FILE)!=null){
				isNormalFile = headerMap.get(IS_NORMAL_FILE);
			}
			logger.debug(BATCH_ID_LOG+batchId);
			List<String> list = getChunkNames(headerMap);
			
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if( isMachineStorageReached ){
            	httpResponse.setStatus(507);
            	logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
            	return 507;
            }
            
			cloudName = bluKryptElement.getCloudName();
			if (Boolean.parseBoolean(isNormalFile)) {
				orgChunkName = checkSum;
			}else if(Boolean.parseBoolean(isChunkOfAFile)){
			     orgChunkName = chunkFileName;
			}
			multipartStream.readBodyData(restoreFileOutput);
			final InputStream in = new ByteArrayInputStream(restoreFileOutput.toByteArray());
			Base64InputStream stream = new Base64InputStream(in, false);
			restoreFileOutput.flush();
			restoreFileOutput.close();
			String fsPath=getFsPath(md5);
			String indexPath="";
			if(Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)){
				ChunkFileElement chunkFileElement= createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum, chunkFileName, checkSum, list);
			    String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName,bluKryptElement.getGatewayName(), stream, chunkFileElement, osType,indexPath,batchId);
			}else if(stream!=null){
				list.clear();
				final StringWriter writer = new StringWriter();
				IOUtils.copy(stream, writer);
				String chunkList = writer.toString();
				list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
				checkSum = MD5Generator.generateMD5OfString(chunkList);
				headerMap.put("fileMD5", checkSum);
			}
            if (Boolean.parseBoolean(isChunkOfAFile)) {
            	logger.debug(BATCH_ID_LOG+batchId+ " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
            	closeInputStreamAndDelTempFile(stream);
                return 200;
            } else {
            	backupId = headerMap.get(BACKUP_ID);
            	httpResponse.setStatus(200);
                if (StringUtils.isEmpty(backupId)) {
                	closeInputStreamAndDelTempFile(stream);
                	logger.error(" Backup id is empty.............");
                    return 500;
                }
			    if(CollectionUtils.isEmpty(list)){
                	logger.debug(BATCH_ID_LOG+batchId+ " List is empty sooo adding md5checksum"+checkSum);
			    	list.add(checkSum);
			    }
                if (!StringUtils.isEmpty(backupId)) {
                    FileInfo fileInfo = getFileInfo(bluKryptElement,backupId,list);
                    // The byte size from the header drives the KB comparison in
                    // updateSizeForRebackup.
                    fileInfo.setSize(fileSize);
                    // An optional JobId header is copied onto the file info.
                    if(!org.apache.commons.lang.StringUtils.isEmpty(headerMap.get(JOB_ID))){
                    	fileInfo.setServerBackupJobId(headerMap.get(JOB_ID));
                    }
                    fileInfo.setRebackupFile(true);
                    boolean uploadSucess = saveToInterimDbForRebkp(fileInfo,cloud,batchId,bluKryptElement,chunkFilechecksum,isCompressed,list,device);
                    if(!uploadSucess){
                    	uploadService.removeBackupFile(cloud.getCloudId(), backupId, device.getDestCollection());
                    	httpResponse.setStatus(500);
                    	closeInputStreamAndDelTempFile(stream);
                        return 500;
                    }
                	String gateWayName= headerMap.get("gatewayName");
                	if(!org.apache.commons.lang.StringUtils.isEmpty(gateWayName)){
                		utilService.updateGatewayInBackupImage(backupId,gateWayName);
                	}
                	uploadService.deleteFileInfoFromReBackup(cloudName,new ObjectId(backupId));
                    httpResponse.setStatus(200);
                	logger.debug("##batch id >>>>"+batchId+ " End of uploading multi part file...........");
                }
                closeInputStreamAndDelTempFile(stream);
            }
        }catch (final UncategorizedJmsException e) {
        	logger.error("##batch id >>>>"+batchId+" JMSException connection refused exception backup upload ....... "+backupId);
        	logger.trace(""+e);
        	httpResponse.setStatus(500);
        	return 500;
        }
        catch (final Exception e) {
            httpResponse.setStatus(500);
            logger.trace(""+e);
            logger.error(" Exception While Uploading :" + e.getMessage());
            return 500;
        }
        return 200;

    }
	
	/*not in use for time being*/
	private void deleteTmpChunkFilesIfAnyException(String batchId) {
		// forceDelete already removes the directory tree; the deleteDirectory call that follows
		// finds nothing left.
		String path=PCHelperConstant.getMntTempChunkPath() + batchId;
		File deletePath = new File(path);
		if (deletePath.exists()) {
			try {
				FileUtils.forceDelete(deletePath);
				FileUtils.deleteDirectory(deletePath);
			} catch (IOException e1) {
				logger.debug(UNABLE_TO_DELETE + e1);
				logger.error(UNABLE_TO_DELETE + deletePath.getName() + "....." + deletePath.getPath() + "  ...  " + e1.getMessage());
			}
		}
	}
	/**
	 * POSTs a JSON notice (action "backup-limit-reached", the user's quota as text, toAdmins true)
	 * to the configured URL plus cloud path and "/mail", with isInternalCall set. Only IOException
	 * is caught here.
	 */
	private void sendWarningMail(Map<String, String> headerMap,double userStorageQuata,String deviceName) {
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD+ bluKryptElement.getCloudName() + "/mail";
			final HttpClient httpclient =HttpClientUtil.getSSlConnection();
			final HttpPost httpPost = new HttpPost(url);// TO create the HTTP
														// POST request
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall",Boolean.toString(true));
			final JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy",bluKryptElement.getUserName());
			emailDetails.put("action","backup-limit-reached");
			emailDetails.put("actionOn",bluKryptElement.getUserName());
			emailDetails.put("deviceName",deviceName);
			emailDetails.put("customMailMessage",String.valueOf(userStorageQuata));
			emailDetails.put("toAdmins",true);
			final StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			final HttpResponse response = httpclient.execute(httpPost);
			logger.debug("Send mail result status code :",response);
		}catch (final IOException  e) {
			logger.trace(""+e);
			logger.error("Exception :" ,e.getMessage());
		}
	}
	
	
	
	/**
	 * Order matters. Chunks are moved first, and only then is the shutdown flag checked, so a
	 * false return leaves the moved files in place. The chunk names are renamed in FileInfo,
	 * storage use is computed from the moved files on disk, and FileInfo is saved with
	 * reducePGSize true. The return value is the save result.
	 */
	private boolean saveToInterimDb(FileInfo fileInfo,String cloudName,FileUploadDetailsElement fileDetailsElement,String batchId,BluKryptElement bluKryptElement
			,String chunkFilechecksum,String isCompressed,List<String> list,boolean isContentChunk) throws Exception{
		String deviceUUID = fileInfo.getDeviceUUID();
		if(!org.apache.commons.lang.StringUtils.isEmpty(isCompressed)){
			fileInfo.setCompressed(Boolean.valueOf(isCompressed));
		}
		fileInfo.setBatchId(batchId);
		String chunkPath=getUploadFilePath(deviceUUID,cloudName,batchId);
		List<String> destChunkNames = moveFilesFromTmpPath(deviceUUID+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId, list, chunkPath,isContentChunk);
		boolean isTomcatRunning = true;
		if(MemoryStore.get(IS_TOMCAT_RUNNING)!=null){
			isTomcatRunning = (boolean)MemoryStore.get(IS_TOMCAT_RUNNING);
		}
		logger.debug("........Is tomcat running........."+isTomcatRunning);
		if(!isTomcatRunning){
			return false;
		}
		fileInfo.getChunkFiles().clear();
		fileInfo.getChunkFiles().addAll(destChunkNames);
		if(!org.apache.commons.lang.StringUtils.isEmpty(chunkFilechecksum)){
			List<String> resChunkList = getBackupIdAppendedToChunks(destChunkNames, fileInfo.getId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(resChunkList );
		}
		fileInfo.setGatewayName(bluKryptElement.getGatewayName());
		// Uses the moved names, which exist on disk, not the ".<backupId>" names, which are stored
		// only in FileInfo.
		updateStorageUtilization(cloudName, fileDetailsElement, batchId, destChunkNames,deviceUUID);
		fileInfo.setReducePGSize(true);
		return uploadService.saveFileInfo(cloudName,bluKryptElement.getUserName(), fileInfo);
	}
	
	/**
	 * Adds each chunk's size in whole KB, rounded down per file: 1500 and 3000 bytes give 1 + 2 =
	 * 3 KB. An absent file has length 0. The file size and latest version size come from the
	 * backup entry.
	 */
	private void updateStorageUtilization(String cloudName,FileUploadDetailsElement fileDetailsElement,String batchId,List<String> list,String deviceUUID) {
		File file =null;
		String chunkFolderPath=null;
		long fileSize = 0;
		long pgChunkSize=0;
		if(!CollectionUtils.isEmpty(list)){
			chunkFolderPath=getUploadFilePath(deviceUUID, cloudName,batchId);
			chunkFolderPath=chunkFolderPath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			for (String chunkName : list) {
				try{
					file = new File(chunkFolderPath+chunkName).getAbsoluteFile();
					fileSize= file.length();
					logger.debug(chunkName+".....filename and size1..... "+fileSize+"...filesize kb ..."+fileSize/1024L);
					pgChunkSize=pgChunkSize+(fileSize)/1024L;
				}catch(Exception e){
					logger.debug(".......Exception...."+e.getMessage());
				}
			}	
		}
		logger.debug("..................total pgChunkSizeInKB............"+pgChunkSize);
		utilService.updateStorageUtilized(1, deviceUUID, fileDetailsElement.getFileSize(),fileDetailsElement.getLatestVersionSize(),pgChunkSize);
	}
	
	
	
	/**
	 * Streams the raw request body into a fixed temp file, replacing the previous one, then closes
	 * both streams; no status is set, so the container default is sent.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/upload/demoFile", method = RequestMethod.POST)
	public void uploadBackUpFile(@PathVariable("cloudName") final String cloudName, final HttpServletRequest request,final HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api upload/demoFile");
		ServletInputStream inputStream=null;
		try {
			File tempFilePath = new File("/zallavia/temp.tmp");
			if(tempFilePath.exists()){
				tempFilePath.delete();
			}
			tempFilePath.createNewFile();
			logger.debug("before read.....$$$$$$$$$$......"+System.currentTimeMillis());
			inputStream = request.getInputStream();
			logger.debug("after read.....$$$$$$$$$$......"+System.currentTimeMillis());
			if(inputStream!=null){
				copyInputStreamToFile(inputStream, tempFilePath);
			}
		 }catch (Exception e) {
				logger.trace(""+e);
				logger.error("Exception :" ,e.getMessage());
		 }finally{
			 if(inputStream!=null){
				 try {
					inputStream.close();
				} catch (IOException e) {
					logger.trace(""+e);
			    	logger.error("Exception :" ,e.getMessage());
				} 
			 }
			 try {
					response.getOutputStream().flush();
					response.getOutputStream().close();
				} catch (IOException e) {
					logger.trace(""+e);
			        logger.error("Exception :" ,e.getMessage());
				} 
		 }
		}

	/**
	 * Truncates the file and copies in 4096-byte blocks until end of stream.
	 */
	private static void copyInputStreamToFile(InputStream inputStream, File file)  throws IOException {
		// append = false
		logger.debug("before write......"+System.currentTimeMillis());
		try (FileOutputStream outputStream = new FileOutputStream(file)) {
		    int read;
		    byte[] bytes = new byte[4096];
		    while ((read = inputStream.read(bytes)) != -1) {
		        outputStream.write(bytes, 0, read);
		    }
		    
		}
		logger.debug("after write......"+System.currentTimeMillis());
	}
		
	/**
	 * Recreates a fixed report file and writes the result of the service's folder check, or a
	 * fixed message when the result is empty; no status is set here.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/checkODBFolders", method = RequestMethod.POST)
	public void checkODBFolders(@PathVariable("cloudName") final String cloudName, final HttpServletRequest request,final HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api checkODBFolders");
		try {
			File tempFilePath = new File("/zallavia/reports/odbCheck.log");
			if(tempFilePath.exists()){
				tempFilePath.delete();
			}
			tempFilePath.createNewFile();
			 Cloud cloud = utilService.getCloud(1);
			 StringBuilder checkOdbFolders = uploadService.checkOdbFolders(cloud,new StringBuilder());
			 logger.debug("Final..."+checkOdbFolders);
			 if(org.apache.commons.lang.StringUtils.isEmpty(checkOdbFolders.toString())){
				 checkOdbFolders = new StringBuilder("No counterfeit found");
			 }
			 appendStrToFile(tempFilePath.getAbsolutePath(),checkOdbFolders.toString());
		 } catch (Exception e) {
				logger.trace(""+e);
				logger.error("Exception :" ,e.getMessage());
		 } 
	}

	/**
	 * Opens in append mode with the platform default charset.
	 */
	public static void appendStrToFile(String fileName, String str) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName,true));
			out.write(str);
			out.close();
		} catch (IOException e) {
			logger.error("Exception :" ,e.getMessage());
		}

	}
	
	/**
	 * Reloads cloud properties, which can change the PG overload limit, and stores the time of the
	 * change. The upload endpoints then refuse parts with 502 for 240000 ms, and the first part
	 * after that clears the device map.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/updateProperties", method = RequestMethod.POST)
	public void updateProperties(@PathVariable("cloudName") final String cloudName, final HttpServletRequest request,final HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api updateProperties");
		try{
			logger.debug("...existing pgoverload limit value.... " + PCHelperConstant.getPGOverloadLimit());
			utilService.initiateCloudProperties(1);
			logger.debug("...modified pgoverload limit value.... " + PCHelperConstant.getPGOverloadLimit());
			MemoryStore.delete("threadsCountModified");
			MemoryStore.add("threadsCountModified", System.currentTimeMillis());
			response.setStatus(200);
		}catch (Exception e) {
				logger.trace(""+e);
				logger.error("Exception :" ,e.getMessage());
				response.setStatus(500);
		 }
	}
	
	/**
	 * True when any non-null entry is named "ODB Enabled", compared case-insensitively.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if(license !=null && "ODB Enabled".equalsIgnoreCase(license.getName())){
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}
	
	/**
	 * Milliseconds since the stored change time; with no stored value the result is the current
	 * epoch millis, far above the 240000 ms window.
	 */
	private long getTheadsModifiedValDiff(){
		long existValue = 0;
		if(MemoryStore.get("threadsCountModified")!=null){
			existValue = (long)MemoryStore.get("threadsCountModified");
		}
		long diff =  System.currentTimeMillis() - existValue;
		return diff;
	}
	
	/**
	 * The second argument selects how many dots to expect. 0 keeps the whole name. 1 keeps the
	 * text before the last dot, or after it for names starting with "part". More than 1 keeps the
	 * text between the first and last dot. A result containing '_' is cut at the last '_'.
	 * Examples: "x.y" with 1 gives "x"; "x.y_3.z" with 2 gives "y"; a negative count gives "".
	 */
	private static String getMd5FromFileName(String fileName,int occurance){
		String md5 = "";
		if(occurance==1 && !fileName.startsWith("part")){
			md5 = fileName.substring(0,fileName.lastIndexOf('.'));//AF36803BA3EDCC4026F4D5FC16614EDC.1504181175337
		}else if(occurance==1 && fileName.startsWith("part")){
			md5 = fileName.substring(fileName.lastIndexOf('.')+1);
		}
		else if(occurance==0){
			md5 =fileName;//AF36803BA3EDCC4026F4D5FC16614EDC
		}else if(occurance>1){
			md5 = fileName.substring(fileName.indexOf('.')+1,fileName.lastIndexOf('.'));//D019C0831629B5F20159D87E3089D6C5.1504181135693.1504181175337
		}
		if(org.apache.commons.lang.StringUtils.isNotEmpty(md5) && md5.contains("_")){
			md5 = md5.substring(0,md5.lastIndexOf("_"));//D019C0831629B5F20159D87E3089D6C5.1504181135693_2.1504181175337
		}
		return md5;
	}
	
	/**
	 * A null policy gives null.
	 */
	private String getDedupValue(BackupPolicy backupPolicy) {
		String dedupVal = null;
		if(backupPolicy!=null){
			dedupVal = backupPolicy.getDedup();
		}
		
		return dedupVal;
		
	}
	
}
