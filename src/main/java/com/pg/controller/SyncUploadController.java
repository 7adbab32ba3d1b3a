/*
 * Receives sync uploads over HTTP in four shapes: a single multipart file, chunked uploads
 * finished by a chunk-list request, a raw stream of Base64 parts split by a fixed boundary, and
 * portal uploads read from a temporary file already on the server. It also serves cancel, delete
 * and ping endpoints. The upload paths follow much the same order. They refuse when the mount
 * point lacks free space (507) and, in several paths, when the user's quota is reached (449). They
 * then store any carried content through ChunkableUploadService and record a sync revision through
 * SyncUploadService or a remote endpoint. Last, they save a FileInfo through UploadService and
 * remove the revision again if that save fails. When the cloud flag and the user's sync policy
 * enable content search, a SearchIndex row pointing at a dated fsPath is added at the end. Results
 * go back mostly as HTTP status codes and response headers, not bodies.
 */
package com.pg.controller;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.SyncFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncUploadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller whose handlers write status codes straight onto HttpServletResponse.
 * Helpers called here without a local definition, such as getBluKryptElementValues,
 * getBluKryptElementValuesStr, parseHeader, getFileInfo, isInsideFolder and
 * closeInputStreamIfExists, come from BaseController.
 */
@Controller
public class SyncUploadController extends BaseController
{

    private static Logger logger = LoggerFactory.getLogger(SyncUploadController.class);

    /**
     * UploadService saves and removes file info records and looks up or deletes backup files.
     * UtilService supplies cloud settings, quota checks, search-index writes, revision deletion
     * and sync overview totals.
     */
    @Autowired
    private UploadService uploadService;
    @Autowired
    private UtilService utilService;
    
    /**
     * ChunkableUploadService writes content as whole files or chunks and handles portal uploads
     * and cancellations. SyncUploadService reads per-user sync policies and inserts sync
     * revisions.
     */
    @Autowired
    private ChunkableUploadService chunkableUploadService;
    
    @Autowired
    private SyncUploadService syncUploadService;
    
    /**
     * Log texts shared by the handlers. The storage-limit text is logged both for the 507
     * machine-space case and for the 449 user-quota case.
     */
    private static final String USER_STORAGE_LIMIT_REACHED=" User Storage limit reached ..... ";
    private static final String AFTER_INSERT_ENTRY_FOR_SYNC="  After insertEntryForSync ...";
    private static final String UNABLE_TO_GET_BACKUPID_FROM_EBMS="Unable to get backupid from EBMS .. ";
    private static final String END_OF_ADD_SEARCH_INDEX=" End of Add search index ..........................";
    private static final String ERROR_WHILE_WRITE_CHUNK_FILES="@@@@ Error while trying to write chunk files  ";
    private static final String END_OF_SAVE_TO_ONE_DRIVE="End of save to one drive  ";
    
    /**
     * Device UUID used for portal uploads that name no device, and always for cancellations. It is
     * paired with the OS type "Windows".
     */
    private static final String  PORTAL = "Portal";
    
    /**
     * Handles a whole file sent as the multipart part "file", with its metadata as request
     * parameters. The client's fileMD5 names the single stored chunk. The status is 507 when the
     * mount point lacks room, 500 when the revision or file info cannot be saved or anything
     * throws, and 200 otherwise. No user-quota check is made on this path.
     */
    @RequestMapping(value = "/sync/upload/file/", method = RequestMethod.POST)
    public void uploadFileLatest(HttpServletRequest request, HttpServletResponse httpResponse) {
        logger.debug("@@@Inside sync file upload ....  ");
        int cloudId = 0;
        Cloud cloud = null;
        FileRevision revision = null;
        InputStream inputStream = null;
        try {
            // The cloud id is fixed at 1 for the policy lookup, the revision insert and any
            // rollback.
            cloudId = 1;
            BluKryptElement bluKryptElement = getBluKryptElementValues(request);
            
            //Check server storage..............................................
            logger.debug("@@@before calling check machine storage......");
            // file-size is read as a request parameter here. An empty value counts as 0 bytes. A
            // non-numeric value throws NumberFormatException into the catch below, which gives
            // 500.
            String fileSizeInString = request.getParameter("file-size");
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if(isMachineStorageReached){
                httpResponse.setStatus(507);
                logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
                return;
            }
            //..........................................................
            
            cloud = utilService.getCloud(cloudId);
           
            boolean isSearchEnabled = false;
    
            // Content indexing needs three conditions: the cloud flag equals 1, the user's policy
            // enables content indexing, and the file name passes the policy's extension filter.
            // Example: flag 1, indexing on, filter type "exclusion" listing "exe", and file
            // "a.txt" give isSearchEnabled true.
            if(cloud.getContentSearchEnabled()==1){
                SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
                boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),syncPolicy.getSearchInclusionFilter(),syncPolicy.getSearchFilterType());
                
                if(syncPolicy.isContentIndexEnabled() && isFileAllowed){
                    isSearchEnabled = true;
                }
            }
            
            // The cast requires a multipart request. A plain request throws ClassCastException
            // into the catch and ends with 500.
            MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
            MultipartFile file = multipartHttpServletRequest.getFile("file");
            inputStream = file.getInputStream();
            
            String checkSum = request.getParameter("fileMD5");
            
            // A whole file is stored as one chunk. The chunk list, the chunk file name and the
            // checksum are all the client MD5, so two uploads with the same MD5 use the same chunk
            // name.
            ChunkFileElement chunkFileElement = new ChunkFileElement();
            List<String> list = new ArrayList<String>();
            list.add(checkSum);
            chunkFileElement.setFileChunks(list);
            chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
            chunkFileElement.setFileName(checkSum);
            chunkFileElement.setMd5checksum(checkSum);
            chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
            
            // fsPath is computed once. It is reused for the index path given to the upload and for
            // the SearchIndex row, so both point at the same location.
            String fsPath=getFsPath(checkSum);
            
            // indexPath stays null when search is off, and the upload service then receives null.
            String indexPath = null;
            if(isSearchEnabled){
               
                indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia" + 
                        GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
            }
            //Insert in file store.
            
            uploadFile(bluKryptElement, inputStream, chunkFileElement,indexPath,null);
            // 200 is set early. It is overwritten below when recording the revision or the file
            // info fails.
            httpResponse.setStatus(200);
            
            if (CollectionUtils.isEmpty(list)) {
                list.add(checkSum);
            }
            logger.debug("  Before insertEntryForSync ..." + bluKryptElement.getFilePath());
            // insertEntryForSync returns null when the service call throws. The next line then
            // throws, so the outer catch answers 500.
            revision = insertEntryForSync(cloudId, request, bluKryptElement); // insert in CB
            String syncRevisionId = revision.getId().toString();
            ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
            String consolidatedImageId = consolidatedImage.getId().toString();
            logger.debug(consolidatedImageId+AFTER_INSERT_ENTRY_FOR_SYNC + syncRevisionId);
            if (syncRevisionId != null) {

                FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, list);
                fileInfo.setSize(bluKryptElement.getFileSize());
                fileInfo.setMd5(checkSum);
                // The file info ties the revision id to the chunk list, size and MD5. If the save
                // fails, the revision and its consolidated image are removed again so no revision
                // is left without file info, and the answer is 500.
                boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),bluKryptElement.getGatewayName(),fileInfo); 
                
                if(!uploadSuccess){
                    uploadService.removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
                    logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                    httpResponse.setStatus(500);
                }else{
                    httpResponse.setStatus(200);
                }
                
            }else {
                logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                httpResponse.setStatus(500);
            }
            
            // The index row is added whenever search is enabled, after the file info outcome has
            // set the status. It uses the consolidated image id and mini-cloud flag of the
            // inserted revision.
            if(isSearchEnabled){
                
                SearchIndex index = formSearchIndex(1,bluKryptElement, consolidatedImage.getId(),consolidatedImage.isMiniCloud(),fsPath);
                utilService.addFileToTable(index,bluKryptElement.getCloudName());
                logger.debug(END_OF_ADD_SEARCH_INDEX);
                
            }
            closeInputStreamIfExists(request);

        } catch (Exception e) {
            httpResponse.setStatus(500);
            logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
            logger.trace("" + e);
        }

        logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
    }

    /**
     * Decides whether a file name passes a search filter, returning true at once when no filters
     * are given. Otherwise the checks run in order. The configured global exclusion list rejects a
     * match. An inclusion entry "all" accepts. With filter type "exclusion", any unlisted
     * extension accepts; with any other type, only a listed extension accepts. Example: type
     * "inclusion", filters "PDF,doc", file "Report.pdf" gives extension "pdf", which is listed, so
     * true; "notes.txt" gives false.
     */
    private static boolean checkForExtensions(String fileName,List<InclusionFilter> InclusionFilters, String filterType) {
        logger.debug("..... check for ext&^&^&...." + fileName);
        boolean allow = false;
        if (CollectionUtils.isEmpty(InclusionFilters)) {
            return true;
        }
        
        HashSet<String> filterExclusionExtensions = new HashSet<String>();
        HashSet<String> filterInclusionExtensions = new HashSet<String>();
        HashSet<String> defaultFilterExclusionExtensions = new HashSet<String>();
        
        if(!StringUtils.isEmpty(PCHelperConstant.getSearchExclusionExtName())){
            // Entries are split on commas and lower-cased, and the file name is lower-cased too,
            // so matching ignores case. Entries are not trimmed, so "pdf, doc" stores " doc" with
            // its space.
            String[] extensions = PCHelperConstant.getSearchExclusionExtName().split(",");
            for (String ext: extensions) {
                ext=ext.toLowerCase();
                logger.debug("....default exclusion ..."+ext);
                defaultFilterExclusionExtensions.add(ext);
            }
        }
        
        for(InclusionFilter inclusionFilter:InclusionFilters){
            
            // Null entries in the policy list are skipped instead of failing the whole check.
            if(inclusionFilter == null) continue;
                
            // filterType is the same for every entry, so all entries land in one of the two sets.
            // Any value other than "exclusion" (ignoring case) is treated as inclusion.
            if (filterType.equalsIgnoreCase("exclusion")) {
                
                String[] extensions = inclusionFilter.getExtensionName().split(",");
                
                for (String ext: extensions) {
                    ext=ext.toLowerCase();
                    logger.debug("....filterExclusionExtensions  ..." + ext);
                    filterExclusionExtensions.add(ext);
                }
            } else{
                
                String[] extensions = inclusionFilter.getExtensionName().split(",");
                
                for (String ext: extensions) {
                    ext=ext.toLowerCase();
                    logger.debug("....filterInclusionExtensions  ..." + ext);
                    filterInclusionExtensions.add(ext);
                }
            }
        }
        
        // The global exclusion is checked first, so it overrides an "all" inclusion and every
        // policy entry. FilenameUtils.getExtension returns the text after the last dot, or "" for
        // a name without one.
        if(defaultFilterExclusionExtensions.size()> 0){
            if(defaultFilterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))){
                logger.error("... ext added in default exclusion list...");
                return false;
            }   
        }

        boolean allowAllextensions = filterInclusionExtensions.contains("all");
          
        // if the inclusion filters contain "all", every extension is allowed.
        if(allowAllextensions) {
            logger.debug("... allowAllextensions..."); 
            return true;
        }

        // Only one branch can match, because only one of the two sets is filled. With an exclusion
        // set, an extension-less file yields "", which is not listed, so it is allowed. If every
        // filter was null, both sets are empty and allow stays false.
        if (filterExclusionExtensions.size() >0 && !filterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
            allow = true;
            logger.debug("... filterExclusionExtensions true...");
        } else if (filterInclusionExtensions.size() > 0 && filterInclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
            logger.debug("... filterInclusionExtensions true...");
            allow = true;
        }
        return allow;
    }

    /**
     * Thin wrapper that stores content through the chunk upload service. batchId is null for
     * single-file uploads and carries the backupBatchId header for streamed parts.
     */
    private void uploadFile(BluKryptElement bluKryptElement, InputStream inputStream, ChunkFileElement chunkFileElement,String indexPath,String batchId) {
        chunkableUploadService.uploadChunkableFileForSync(bluKryptElement, inputStream, chunkFileElement, indexPath,batchId);
    }
    
    /**
     * Stores a portal upload read from fileTmpPath. It returns a map from each stored chunk name
     * to a flag string, and the caller treats "true" (ignoring case) as infected.
     */
    private Map<String,String> uploadFileUsingPortal(String cloudName,BluKryptElement bluKryptElement, InputStream inputStream, ChunkFileElement chunkFileElement, String indexPath,String fileTmpPath) throws InterruptedException{
        Map<String,String> chunkNameAndChecksum = chunkableUploadService.uploadChunkableFileForSyncPortal(cloudName, bluKryptElement, 
                inputStream, chunkFileElement, true, indexPath, fileTmpPath);
        return chunkNameAndChecksum;
    }

    /**
     * Uploads only when backupId is empty, returning the service's next-chunk name. When backupId
     * is set, nothing is stored and nextChunkFileName comes back unchanged, which the caller
     * passes in as "-1".
     */
    private String checkNWThrottleAndUploadFileForChunks(BluKryptElement bluKryptElement, InputStream inputStream, ChunkFileElement chunkFileElement, String backupId, String nextChunkFileName) throws InterruptedException {
        String nextChunkFileNameTemp=nextChunkFileName;
         if(StringUtils.isEmpty(backupId) ){
             nextChunkFileNameTemp=chunkableUploadService.uploadChunkableFileForSync(bluKryptElement, inputStream, chunkFileElement,null,null);
         }
         
        return nextChunkFileNameTemp;
    }
    
    /**
     * Receives one chunk per request and returns the upload service's next chunk name in the
     * nextChunk header. The value "-1" means no further chunk; the same request then finalizes the
     * file through uploadFileExternalStorage, and that call's status stands. Example: a request
     * with backupId set stores nothing, keeps "-1" and finalizes at once.
     */
    @RequestMapping(value = "/sync/upload/file/chunks/", method = RequestMethod.POST)
    
    public void uploadFileChunks(HttpServletRequest request, HttpServletResponse httpResponse) {
        
        InputStream inputStream = null;
        try {

            logger.debug("Entering uploadFileChunks ......  ");
            BluKryptElement bluKryptElement = getBluKryptElementValues(request);
            
            /************************* File Add ***********************/
            MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;

            // An IOException while opening the part is logged and processing goes on with a null
            // stream.
            try {
                MultipartFile file = multipartHttpServletRequest.getFile("file");
                inputStream = file.getInputStream();
            } catch (IOException e) {
                logger.error("Error trying to get inpustream " + e.getMessage());
                logger.trace("" + e);
            }
            /**********************************************************/
            
            ChunkFileElement chunkFileElement=getChunkFileElementFromRequestHeader(request);
            
            // originalFileName overrides the file name taken from getBluKryptElementValues before
            // the chunk is stored.
            String backupId = request.getParameter("backupId");
            String originalFileName = request.getParameter("originalFileName");
            bluKryptElement.setFileName(originalFileName);

            // "-1" marks that no further chunk is wanted. It is also the value that comes back
            // when backupId stops the upload.
            String nextChunkFileName = "-1";

           //TO check server disk is full or not by comparing uploading file and available space.
            String fileSizeInString = request.getParameter("file-size");
            boolean isMachineStorageReached=checkMachineStorage(fileSizeInString);
            if(isMachineStorageReached){
                httpResponse.setStatus(507);
                logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
                return;
            }
            //..........................................................
            
            
            nextChunkFileName = checkNWThrottleAndUploadFileForChunks(bluKryptElement, inputStream, chunkFileElement, backupId, nextChunkFileName);
            logger.debug(" NEXT CHUNK file name  ...." + nextChunkFileName);

            // Finalizing calls uploadFileExternalStorage on the same request. That call repeats
            // the space check, checks the remote user quota and records the revision from the
            // fileChunkNames parameter.
            if ("-1".equals(nextChunkFileName)) {
                uploadFileExternalStorage(request,httpResponse);
            }
            
            httpResponse.setHeader("nextChunk", nextChunkFileName);
            // 200 is set here only for intermediate chunks. A finalizing request keeps the 507,
            // 449, 500 or 200 that uploadFileExternalStorage chose.
            if (!"-1".equals(nextChunkFileName)) {
                httpResponse.setStatus(200);
            }
            closeInputStreamIfExists(request);

        } catch (Exception e) {
            httpResponse.setStatus(500);
            logger.trace("" + e);
            logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e);
        }
        logger.debug("@@@@ End of Uploading all chunks file drive  ");

    }
    
    
    /**
     * Records a file whose chunks are already stored, with fileChunkNames (comma-separated) as the
     * file info's chunk list. It has no request mapping of its own and is reached from
     * uploadFileChunks. The status is 507 for machine space, 449 for user quota, 500 for failures
     * and 200 on success.
     */
    public void uploadFileExternalStorage(HttpServletRequest request, HttpServletResponse httpResponse) {
        logger.debug("Entering uploadFileChunks ......  ");
        FileRevision revision = null;
        int cloudId=0;
        try {
            
            BluKryptElement bluKryptElement = getBluKryptElementValues(request);
            // ..................adding chunk file names...................
            String fileChunkNames = request.getParameter("fileChunkNames");
            // A missing fileChunkNames parameter makes split throw, which ends in 500 through the
            // catch. Example: "c1,c2,c3" gives [c1, c2, c3], keeping the parameter's order.
            List<String> list = new ArrayList<String>(Arrays.asList(fileChunkNames.split(",")));
            
            logger.debug("check machine storage info..........................");
            String fileSizeInString = request.getParameter("file-size");
            boolean isMachineStorageReached=checkMachineStorage(fileSizeInString);
            if(isMachineStorageReached){
                httpResponse.setStatus(507);
                logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
                return;
            }
            //..........................................................
            
            boolean isUserStorageLimitReached = checkIfUserStorageLimitReached(request, bluKryptElement.getCloudName(), bluKryptElement.getUserName());
            if(isUserStorageLimitReached){
                httpResponse.setStatus(449);
                logger.error(bluKryptElement.getUserName()+ USER_STORAGE_LIMIT_REACHED);
                return;
            }
            
            cloudId = 1;
            revision = insertEntryForSync(cloudId, request, bluKryptElement);
            String newSyncId = revision.getId().toString();
            if (newSyncId != null) {

                FileInfo fileInfo = getFileInfo(bluKryptElement, newSyncId, list);

                // MD5 and size are copied only when present, so an empty parameter leaves what
                // getFileInfo set. A non-numeric file-size would already have thrown in
                // checkMachineStorage above.
                String md5 = request.getParameter("fileMD5");
                if (!StringUtils.isEmpty(md5)) {
                    fileInfo.setMd5(md5);
                }
                String sizeString = request.getParameter("file-size");
                if (!StringUtils.isEmpty(sizeString)) {
                    long fileSize = Long.parseLong(sizeString);
                    fileInfo.setSize(fileSize);
                }
                
                boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),bluKryptElement.getGatewayName(),fileInfo); 
                
                // On a failed save, the just-inserted revision and its consolidated image are
                // removed, keeping revisions and file info in step.
                if(!uploadSuccess){
                    uploadService.removeSyncFile(cloudId, newSyncId, revision.getConsolidatedImage().getId().toString());
                    logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                    httpResponse.setStatus(500);
                }else{
                    httpResponse.setStatus(200);
                }
            } else {
                httpResponse.setStatus(500);
            }   
            logger.debug("@@@@ End of upload files to one drive  ");
        } catch (Exception e) {
            httpResponse.setStatus(500);
            logger.trace("" + e);
            logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
        }
    }

    /**
     * Returns true when the free space on the configured mount point minus the incoming size is
     * zero or less. Example: 5,000 bytes free and a 5,000-byte file give 0, so the upload is
     * refused. An empty size counts as 0 and is refused only when no space is free.
     * File.getFreeSpace returns 0 for a path that names no partition, which also counts as full.
     */
    private boolean checkMachineStorage(String fileSizeInString) {
        File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
        long availableSpaceInServer = 0L;
        long incomingFileSize = 0L;
        if(!StringUtils.isEmpty(fileSizeInString)){
            incomingFileSize = Long.valueOf(fileSizeInString);
        }
        availableSpaceInServer=file.getFreeSpace();   
        logger.debug("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace() + "incoming File Size:" + incomingFileSize);
        if ((availableSpaceInServer - incomingFileSize) <= 0L) {
            logger.debug("Space in server is exceeded........");
            return true;
        }
        return false;
    }
    /**
     * Same test as checkMachineStorage, but it reads file-size from a request header, where the
     * portal path carries it.
     */
    private boolean checkMachineStorageForPortalSync(HttpServletRequest request) {
        File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
        
        String fileSizeInString = request.getHeader("file-size");
        long availableSpaceInServer = 0;
        long incomingFileSize = 0;
        
        if(!StringUtils.isEmpty(fileSizeInString)){
            incomingFileSize = Long.valueOf(fileSizeInString);
        }
        availableSpaceInServer=file.getFreeSpace();   
        logger.debug("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace() + "incoming File Size:" + incomingFileSize);
        if ((availableSpaceInServer - incomingFileSize) <= 0) {
            logger.debug("Space in server is exceeded........");
            return true;
        }
        return false;
    }

    /**
     * Always answers 200 with no body and reads nothing from the request.
     */
    @RequestMapping(value = "/sync/ping/", method = RequestMethod.GET)
    public void pingCloud(HttpServletRequest request, HttpServletResponse response) {
        logger.debug("Entering Privacy Gateway ping  ");
        response.setStatus(200);
    }
    
    
    /**
     * Deletes the backup named by backupId for the given user, cloud and gateway. The answer is
     * 400 when backupId is empty or no such backup exists, 200 after deletion, and 500 if a
     * service call throws. The lookup before the delete turns an unknown id into 400 instead of a
     * delete attempt.
     */
    @RequestMapping(value = "/sync/delete/file", method = RequestMethod.GET)
    public void deleteFile(HttpServletRequest request, HttpServletResponse response)
    {
         logger.debug("Entering /sync/delete/file   ");
        try {
            String cloudName = request.getParameter("cloudName");
            String userName = request.getParameter("userName");
            String gatewayName = request.getParameter("gatewayName");
            String backupId = request.getParameter("backupId");
            
            if(StringUtils.isEmpty(backupId)){
                response.setStatus(400);
                return;
            }
            
            BackupFile backupFile = uploadService.getBackupFile(userName, cloudName,backupId,gatewayName);
            if(backupFile == null){
                response.setStatus(400);
                return;
            }
            uploadService.deleteBackupFile(userName, cloudName, backupId, gatewayName);
            response.setStatus(200);
        } catch (Exception e) {
            response.setStatus(500);
            logger.error("@@@@ Error while trying to delete files  " + e);
        } 
    }
    
    /**
     * Cancels a portal upload identified by the fileMD5 header. The element is forced to the
     * portal device and the Windows OS type. A file name containing any of / * " : < > gets 406.
     * Otherwise the chunk service's cancel result gives 200 when true and 507 when false.
     */
    @RequestMapping(value = "/cloud/{cloudName}/sync/portal/upload/cancel/", method = RequestMethod.POST)
    public void cancelFileLatest(@PathVariable("cloudName") String cloudName,HttpServletRequest request, HttpServletResponse httpResponse) {
        logger.debug("Inside portal/sync cancel file upload ....  "+request.getHeader("is-folder"));  
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("jsonview");
        try {
            BluKryptElement bluKryptElement = getBluKryptElementValues(request);
            bluKryptElement.setDeviceUUID(PORTAL);
            bluKryptElement.setOsType("Windows");
            logger.debug("before canceling upload......");
            boolean isSpecialCharsInFileName = false;
            //Check for special chars
            char[] cs = new char[] { '/','*','\"',':','<','>'};
            
            // Checks each forbidden character in turn and stops at the first hit. Backslash,
            // question mark and pipe are not in the list, so they pass.
            for(char c: cs) {
                Character c1 = c;
                
                if(bluKryptElement.getFileName().contains(c1.toString())) {
                    isSpecialCharsInFileName = true;
                    break;
                }
            }
            
            if(isSpecialCharsInFileName) {
                logger.debug(" File name contains special characters .... ");
                httpResponse.setStatus(406);
                return;
            }
            
            String checkSum = request.getHeader("fileMD5");
            ChunkFileElement chunkFileElement = new ChunkFileElement();
            List<String> list = new ArrayList<String>();
            list.add(checkSum);
            chunkFileElement.setFileChunks(list);
            chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
            chunkFileElement.setFileName(checkSum);
            chunkFileElement.setMd5checksum(checkSum);
            chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
            
            String fsPath=getFsPath(checkSum);
            bluKryptElement.setCloudName(cloudName);
            // Unlike the upload paths, the index path is built whether or not search is enabled.
            // The cloud name from the URL first replaces the one in the element.
            String indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudName) + "ZallaVia" + 
                    GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
            
            boolean success = chunkableUploadService.cancelSyncFileUpload(cloudName, bluKryptElement, chunkFileElement, indexPath);
            
            if(success){
                httpResponse.setStatus(200);
            }else{
                httpResponse.setStatus(507);
            }
        } catch (Exception e) {
            httpResponse.setStatus(500);
            logger.trace("" + e);
            logger.error("@@@@ Error canceling file upload  " + e.getMessage());
        
        } 

        logger.debug("End of canceling file upload ");
    }
    

    /**
     * Builds the sync element from the part headers of a streamed upload and inserts the revision
     * with the cloud the caller already fetched. isCompressed defaults to false and is parsed only
     * when the header is present. is-exists and is-folder parse as false unless they equal "true"
     * ignoring case. A missing or non-numeric modified header throws NumberFormatException before
     * the try, so it reaches the caller's catch. Service exceptions are logged and yield null.
     */
    private FileRevision insertEntryForSync(int cloudId, Map<String, String> headerMap,
            BluKryptElement bluKryptElement,Cloud cloud) {
        SyncFileElement syncFileElement = new SyncFileElement();
        syncFileElement.setFileName(headerMap.get("file-name"));
        syncFileElement.setMetaData(headerMap.get("meta-data"));
        syncFileElement.setFileCompletePath(headerMap.get("file-path"));
        String compressionStatus = headerMap.get("isCompressed");
        boolean isCompressed = false;
        
        if(!StringUtils.isEmpty(compressionStatus)){
            isCompressed = Boolean.parseBoolean(compressionStatus);
        }
        
        syncFileElement.setExists(Boolean.valueOf(headerMap.get("is-exists")));
        syncFileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
        syncFileElement.setMd5checksum(headerMap.get("fileMD5"));
        syncFileElement.setSize(headerMap.get("file-size"));
        String fileModifiedTimestamp = headerMap.get("modified");
        syncFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
        syncFileElement.setUserName(bluKryptElement.getUserName());
        syncFileElement.setGatewayName(bluKryptElement.getGatewayName());
        // The mini-cloud id passed to the service is always 0.
        int miniCloudId = 0;
        String deviceUUID = headerMap.get("deviceUUID");

        FileRevision revision = null;
        try { 
            
            revision = syncUploadService.insertSyncEntryForFile(cloudId, bluKryptElement.getCloudName(), cloud, syncFileElement,
                    miniCloudId, deviceUUID,isCompressed);
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Inserting Entry For Sync :" + e.getMessage());
        }

        return revision;

    }

    /**
     * Same as the header-map version, but it reads request parameters and fetches the cloud
     * itself. It always passes isCompressed as false and does not set the gateway name on the
     * element.
     */
    private FileRevision insertEntryForSync(int cloudId, HttpServletRequest request,
            BluKryptElement bluKryptElement) {
        SyncFileElement syncFileElement = new SyncFileElement();
        syncFileElement.setFileName(request.getParameter("file-name"));
        syncFileElement.setMetaData(request.getParameter("meta-data"));
        syncFileElement.setFileCompletePath(request.getParameter("file-path"));
        syncFileElement.setExists(Boolean.valueOf(request.getParameter("is-exists")));
        syncFileElement.setFolder(Boolean.valueOf(request.getParameter("is-folder")));
        syncFileElement.setMd5checksum(request.getParameter("fileMD5"));
        syncFileElement.setSize(request.getParameter("file-size"));
        String fileModifiedTimestamp = request.getParameter("modified");
        syncFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
        syncFileElement.setUserName(bluKryptElement.getUserName());
        int miniCloudId = 0;
        String deviceUUID = request.getParameter("deviceUUID");
        
        Cloud cloud = utilService.getCloud(cloudId);

        FileRevision revision = null;
        
        boolean isCompressed=false;

        try {

            revision = syncUploadService.insertSyncEntryForFile(cloudId, bluKryptElement.getCloudName(), cloud, syncFileElement,
                    miniCloudId, deviceUUID,isCompressed);
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Inserting Entry For Sync :" + e.getMessage());
        }

        return revision;

    }
    
 
    
    /**
     * Records a portal upload by posting the metadata as a multipart form to the remote sync
     * endpoint for cloudName. It then reads the syncRevisionId and isFileUnderMiniCloud response
     * headers. It returns the revision header with "-" and the flag appended, e.g. header "X" and
     * flag true give "X-true". It returns null when no revision header arrives or the call throws.
     * The file name and path are sent in the encoded form the caller received.
     */
    private String insertEntryForSyncUsingHeaderVals(HttpServletRequest request, String cloudName, String userName,
            String maxVersionsToKeep, String md5,BluKryptElement bluKryptElement,String encodedFileName, String encodedFilePath,boolean isFileInfected) {

        logger.debug("INSIDEinsert for sync ..... ");
        HttpClient httpclient = HttpClientUtil.getSSlConnection();
      
        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+"/paracloud/cloud/"+cloudName+"/sync/portal/blukrypt/upload";
        
        logger.debug("INSIDEinsert for sync ..... "+url);        
        
        HttpPost httpPost = new HttpPost(url);
        
        logger.debug(bluKryptElement.getFileName()+"INSIDEinsert for sync ..... "+url+"  ...encodedFileName.."+encodedFileName);
        
        String syncRevisionId = null;
        try
        {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("token", new StringBody(request.getHeader("token")));
            entity.addPart("file-size", new StringBody(String.valueOf(bluKryptElement.getFileSize())));
            entity.addPart("file-name", new StringBody(encodedFileName));
            entity.addPart("file-path", new StringBody(encodedFilePath));
            entity.addPart("is-exists", new StringBody(request.getHeader("is-exists")));
            entity.addPart("is-folder", new StringBody(request.getHeader("is-folder")));
            // The md5 argument wins over the fileMD5 header. On the portal path it holds the chunk
            // element's checksum or the element's modified value.
            if (StringUtils.isEmpty(md5))
                entity.addPart("fileMD5", new StringBody(request.getHeader("fileMD5")));
            else
                entity.addPart("fileMD5", new StringBody(md5));
            logger.debug(" FILE SIZE................... "+String.valueOf(bluKryptElement.getFileSize()));
            entity.addPart("file-size", new StringBody(String.valueOf(bluKryptElement.getFileSize())));
            entity.addPart("is-base-folder", new StringBody(request.getHeader("is-base-folder")));
            // deviceUUID comes from a parameter or a header. Without one, the remote side receives
            // the portal device name.
            String deviceUUID = getValue(request, "deviceUUID");

            if (deviceUUID != null)
                entity.addPart("deviceUUID", new StringBody(deviceUUID));
            else
                entity.addPart("deviceUUID", new StringBody(PORTAL));

            entity.addPart("maxVersions", new StringBody(maxVersionsToKeep));
            entity.addPart("userName", new StringBody(userName));
            
            // The infected flag is sent as the text true or false.
            entity.addPart("isFileInfected", new StringBody(String.valueOf(isFileInfected)));

            String gatewayName = bluKryptElement.getGatewayName();
            entity.addPart("gatewayName", new StringBody(gatewayName));

            httpPost.setEntity(entity);
            HttpResponse response = httpclient.execute(httpPost);
            logger.debug("............" + response.getStatusLine().getStatusCode());
            // All headers are scanned, so if a name repeats, the last value wins.
            Header headerarr[] = response.getAllHeaders();
            boolean isFileUnderMC = false;
            for (Header header : headerarr)
            {
                if ("syncRevisionId".equals(header.getName()))
                {
                    syncRevisionId = header.getValue();
                    logger.debug("Recieved sync revision Id for file ..... " + syncRevisionId);

                }
                if ("isFileUnderMiniCloud".equals(header.getName())){
                    isFileUnderMC = Boolean.parseBoolean(header.getValue());
                }
                   
            }
            logger.debug("...revision id ...." + syncRevisionId);
            // The flag is appended only when a revision id arrived, so null passes through
            // unchanged.
            if (syncRevisionId != null)
                syncRevisionId =syncRevisionId+"-"+isFileUnderMC;
        }
        catch (Exception e)
        {
            logger.trace("" + e);
            logger.error("Exception When Inserting Entry For Sync Using Header Values :" + e.getMessage());
        }
        finally
        {
            // The finally block releases the request and shuts down the client's connection
            // manager, even when execute threw. This client must not be used after the method
            // returns.
            httpPost.releaseConnection();
            httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
            httpclient.getConnectionManager().shutdown();
        }
        return syncRevisionId;

    }

   
    /**
     * Posts the request's token and file-size as form fields to the remote limit endpoint for
     * userName. It returns true only when the response carries isUserStorageLimitReached parsing
     * as true. A missing header, any other value or any exception gives false, so the upload
     * continues.
     */
    private boolean checkIfUserStorageLimitReached(HttpServletRequest request, String cloudName, String userName){
        
        logger.debug("checkIfUserStorageLimitReached for backup ..... ");
        HttpClient httpclient = HttpClientUtil.getSSlConnection();
      
        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+"/paracloud/cloud/"+cloudName+"/userStorage/limitReached/"+userName+"/";
        
        HttpPost httpPost = new HttpPost(url);
        
        boolean isUserStorageLimitReached = false;
        try
        {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            String fileSize = request.getParameter("file-size");
            entity.addPart("token", new StringBody(request.getParameter("token")));
            entity.addPart("file-size", new StringBody(fileSize));
            
            httpPost.setEntity(entity);
            HttpResponse response = httpclient.execute(httpPost);
            
            Header headerarr[] = response.getAllHeaders();
            for (Header header : headerarr)
            {
                if ("isUserStorageLimitReached".equals(header.getName()))
                {
                    logger.debug("Recieved isUserStorageLimitReached for file ..... " + header.getValue());
                    isUserStorageLimitReached = Boolean.parseBoolean(header.getValue());
                }
            }
        }
        catch (Exception e)
        {
            logger.trace("" + e);
            logger.error("Exception While Checking User Storage Limit :" + e.getMessage());
        }
        finally
        {
            httpPost.releaseConnection();
            httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
            httpclient.getConnectionManager().shutdown();
        }
        return isUserStorageLimitReached;
    }

    /**
     * Builds the content-search row for a stored sync file. The row is marked present, sync, not a
     * folder and ACTIVE, and is keyed by the consolidated image id, with fsPath locating the
     * indexed copy. The last-modified time is the moment of indexing in epoch millis, not the
     * file's own timestamp, and the size is the element's byte count as text.
     */
    protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement, ObjectId consId, boolean isFileUnderMC, String fsPath) {
        
        SearchIndex searchIndex = new SearchIndex();
        searchIndex.setCloudId(cloudId);
        searchIndex.setConsolidatedImageId(consId);
        searchIndex.setPresent(true);
        searchIndex.setSync(true);
        searchIndex.setCloudName(bluKryptElement.getCloudName());
        searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
        searchIndex.setFileName(bluKryptElement.getFileName());
        searchIndex.setFolder(false);
        searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
        searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
        searchIndex.setFsPath(fsPath);
        searchIndex.setMiniCloud(isFileUnderMC);
        searchIndex.setUserName(bluKryptElement.getUserName());
        searchIndex.setStatus("ACTIVE");
        
        return searchIndex;
    }
   
    /**
     * Builds a per-upload relative path from three parts. First comes the current date as
     * dd-MM-yyyy, then the cloud path separator, then the current epoch millis directly followed
     * by the checksum with no separator between them. Two calls in the same millisecond with the
     * same checksum give the same path.
     */
    public static String getFsPath(String md5) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
        Date date = new Date();
        String baseFolder = sdfDate.format(date)+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR+String.valueOf(date.getTime());
        return baseFolder + md5;
    }
    
    
    /**
     * Joins the mount point, the cloud name and "/f/" with no separator added before the cloud
     * name. Example: mount "/data/" and cloud "c1" give "/data/c1/f/". Callers then append a fixed
     * folder name, the separator and fsPath.
     */
    public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
        return PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + "/f/";
    }
    
    /**
     * Copies the stream into intermediateFile in 4 KB reads and feeds the same bytes to an MD5
     * digest. The input stream is left open for the caller. Errors are logged and swallowed, so
     * the method returns normally in every case.
     */
    protected void tranferFileFromStream(InputStream inputStream, File intermediateFile){
        byte [] b = new byte[1024*4];
        FileOutputStream outstream = null;
        try {
            
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            // Create new file
            intermediateFile.createNewFile();

            logger.debug(intermediateFile.length()+"  tranferFileFromStream  ................ "+intermediateFile.getPath());
                
            // Retrieving the FileOutputStream for this File
            outstream = new FileOutputStream(intermediateFile);
            // Writing byte to file
            int buff;
            while ((buff = inputStream.read(b)) != -1) {
                outstream.write(b, 0, buff);
                md.update(b, 0, buff);               
            }
                
            // Close the FileOutputStream 
            outstream.close();
            
            logger.debug(intermediateFile.length()+" after  tranferFileFromStream  ................ ");
            
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Transfering File From Stream :" + e.getMessage());
        }
                   
    }
    
    /**
     * Reads the raw request body as parts separated by the fixed boundary "--PARABLUEOF", each
     * part with its own headers and a Base64 body, and hands each part to upload. The boundary is
     * not taken from the Content-Type, so clients must frame parts with this one. The cloud is
     * fetched once and shared by all parts.
     */
    @RequestMapping(value = "/sync/upload/files/all", method = RequestMethod.POST)
    public void uploadMultiPartFiles(HttpServletRequest request, HttpServletResponse httpResponse)
    {
        logger.debug("Start multipart file.........");
        String boundary = "--PARABLUEOF";
        byte[] bryBytes = boundary.getBytes();
        InputStream in = null;
        try
        {
            in = new BufferedInputStream(request.getInputStream(), 2048 * 5);
            logger.debug("file stream ........." + in);
            MultipartStream myMultiPartStream = new MultipartStream(in, bryBytes, 1024 * 4);
            // skipPreamble returns false when no first boundary is found. The loop is then skipped
            // and this method sets no status.
            boolean nextPart = myMultiPartStream.skipPreamble();
            logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
            String header = null;
            int i = 1;
            boolean isSyncRecorded = false;
            Cloud cloud = null;
            int failedStatus = 0;
            while(nextPart)
            {
                header = myMultiPartStream.readHeaders();
               

                logger.debug(header + " header:" + i);
                Map<String, String> headerMap = parseHeader(header);
                if(!isSyncRecorded)
                {
                    isSyncRecorded = true;
                }
                // Each part starts at 500, so a part that leaves without a status counts as
                // failed. Every path through upload sets its own status over this one.
                httpResponse.setStatus(500);
                
                if(cloud == null) {
                    cloud = utilService.getCloud(1);
                }
                
                upload(headerMap, myMultiPartStream, httpResponse, i, cloud);
                // Only the first non-200 status is kept, and it is restored after the loop so a
                // later successful part cannot hide it. Example: parts ending 200, 449, 200 leave
                // the response at 449; all 200 leave 200.
                if (failedStatus == 0 && httpResponse.getStatus() != 200)
                    failedStatus = httpResponse.getStatus();
                // readBoundary returns false after the closing boundary, which ends the loop.
                nextPart = myMultiPartStream.readBoundary();
                i++;
            }
            if (failedStatus != 0)
                httpResponse.setStatus(failedStatus);
        }
        catch (Exception e)
        {
            // On an exception, closeInputStreamIfExists runs and no status is set here. The
            // response keeps whatever status the last processed part left.
            closeInputStreamIfExists(request);
            logger.trace("" + e);
            logger.error("Exception When Uploading Multipart Files :" + e.getMessage());
        }
        
        logger.debug("End multipart file.........");
    }

    /**
     * Processes one part. Two headers choose among three cases: isAChunkFile (default false) and
     * isNormalFile (default true). A chunk is stored and the method returns 200 without recording
     * a revision. A normal file is stored and recorded. When both flags are false, the decoded
     * body is a comma-separated chunk list: nothing is stored, and the file is recorded with that
     * list.
     */
    private void upload(Map<String, String> headerMap, MultipartStream myMultiPartStream, HttpServletResponse httpResponse, int uploadCount, Cloud cloud)
    {
        String syncRevisionId = "";
        String consolidatedImageId = "";
        int cloudId = 1;
        try {
            BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);

            String fileSizeInString = headerMap.get("file-size");
            String chunkFilechecksum=headerMap.get("chunkFileMD5");
            String chunkFileName=headerMap.get("chunkFileName");
            String batchId=headerMap.get("backupBatchId");
            String isChunkOfAFile="false";// by default its a non chunk file
            String checkSum = headerMap.get("fileMD5");
            String isNormalFile="true";// by default its a true
            
            if(headerMap.get("isAChunkFile") != null)
            isChunkOfAFile=headerMap.get("isAChunkFile");
            
            if(headerMap.get("isNormalFile") != null)
            isNormalFile=headerMap.get("isNormalFile");
            
            // Check server storage..............................................
            logger.debug("@@@before calling check machine storage......");
           
            // file-size comes from the part headers. An empty value passes this check as 0 but
            // fails Long.parseLong below, which gives 500.
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if (isMachineStorageReached)
            {
                httpResponse.setStatus(507);
                logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
                return;
            }
            // ..........................................................
            
            // Check user storage limit..................................................
            String cloudName=bluKryptElement.getCloudName();
            String fileName=bluKryptElement.getFileName();
            
            logger.debug("$$$$$$before checking user storage$$$$$");
            // The quota is checked in MB rounded to two decimals, as getSizeinMb computes. Over
            // quota answers 449 and posts a warning mail carrying the user's sync limit.
            double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
            logger.debug("$$$$$$ fileSizeInMb $$$$$$"+fileSizeInMb);
            boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(cloudId, fileSizeInMb, bluKryptElement.getUserName(), cloudName);
            
            if(isUserStorageLimitReached){
                httpResponse.setStatus(449);
                sendWarningMail(headerMap,utilService.userSyncStorageLimit(cloudId,bluKryptElement.getUserName()));
                logger.error(bluKryptElement.getUserName()+ USER_STORAGE_LIMIT_REACHED);
                return;
            }
            // ........................................................................
            
            File tempFilePath=createFileInSyncPath(headerMap, cloudName, fileName);
            
            // Save file first for reading base64stream.................................
            logger.debug("$$$$$$before creating output stream$$$$$");
            // The Base64 body is first written to a temporary file under the device and batch
            // folder, which consumes the part before readBoundary is called. The file is closed,
            // then reopened through Base64InputStream with doEncode false, which decodes while
            // reading.
            OutputStream restoreFileOutput = new FileOutputStream(tempFilePath);
            logger.debug("$$$$$$before reading body data$$$$$");
            myMultiPartStream.readBodyData(restoreFileOutput);
            logger.debug("$$$$$$before flushingg$$$$$");
            restoreFileOutput.flush();
            logger.debug("$$$$$$before closing$$$$$");
            restoreFileOutput.close();
            logger.debug("$$$$$$before base64$$$$$");
        
            // ..........................................................................
            Base64InputStream stream = new Base64InputStream(new FileInputStream(tempFilePath), false);
            // Whole-file defaults keyed by fileMD5. For stored content, createChunkFileElement
            // rebuilds the element below. The list is reused as the file info's chunk list.
            ChunkFileElement chunkFileElement = new ChunkFileElement();
            List<String> list = new ArrayList<String>();
            list.add(checkSum);
            chunkFileElement.setFileChunks(list);
            chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
            chunkFileElement.setFileName(checkSum);
            chunkFileElement.setMd5checksum(checkSum);
            chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
            
            boolean isSearchEnabled = false;
            // Here search depends only on the cloud flag and the policy's content-index setting;
            // no extension filter is applied.
            if(cloud.getContentSearchEnabled()==1){
                
                SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
               
                if(syncPolicy.isContentIndexEnabled()){
                    isSearchEnabled = true;
                }
            }
            
            String fsPath=getFsPath(checkSum);
            
            String indexPath = null;
            if(isSearchEnabled){
                indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia" + 
                        GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
                logger.debug("index path"+indexPath);
            }
   
            // The body holds the chunk list. It is decoded to text and split on commas, e.g.
            // "c1,c2" gives [c1, c2].
            if(!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isNormalFile)){//body holds the comma separated chunk list
                
                list.clear();
                StringWriter writer = new StringWriter();
                IOUtils.copy(stream, writer);
                String chunkList = writer.toString();
                list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
                
            }else{                
                // Chunk parts and normal-file parts are stored. When chunkFileMD5 is present, the
                // element uses the chunk's checksum and name.
                chunkFileElement=createChunkFileElement(bluKryptElement, chunkFilechecksum, chunkFileName, checkSum, list);
                uploadFile(bluKryptElement, stream, chunkFileElement,indexPath,batchId);// create file in drive  
            }
            
            
            // The temp file is deleted only after the decoding stream has closed.
            if(stream != null) {
                stream.close();
                if(tempFilePath.exists()){
                tempFilePath.delete();
                }
             }
         
            
            httpResponse.setStatus(200);

            if (CollectionUtils.isEmpty(list)) {
                list.add(checkSum);
            }
            logger.debug("  Before insertEntryForSync ..." + bluKryptElement.getFilePath());
            
            // Chunks return here with 200. Only non-chunk parts create a revision and file info.
            if(Boolean.parseBoolean(isChunkOfAFile)){
                logger.debug("$$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
                return;//we dont add to CB for normal chunks
            }
                
            FileRevision revision = insertEntryForSync(cloudId, headerMap, bluKryptElement,cloud);
            syncRevisionId = revision.getId().toString();
            ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
            consolidatedImageId = consolidatedImage.getId().toString();
            logger.debug(consolidatedImageId+AFTER_INSERT_ENTRY_FOR_SYNC+syncRevisionId);
            if (syncRevisionId != null) {

                // Unlike the request-based paths, the file info also carries the batch id and the
                // compression flag stored on the revision.
                FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, list);
                fileInfo.setSize(bluKryptElement.getFileSize());
                fileInfo.setMd5(checkSum);
                fileInfo.setBatchId(batchId);
                fileInfo.setCompressed(revision.isCompressed());
                boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),bluKryptElement.getGatewayName(),fileInfo); 
                
                if(!uploadSuccess){
                    uploadService.removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
                    logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                    httpResponse.setStatus(500);
                }else{
                    httpResponse.setStatus(200);
                }
                
            }else {
                logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                httpResponse.setStatus(500);
            }
            
            if(isSearchEnabled){
                
                SearchIndex index = formSearchIndex(1,bluKryptElement, consolidatedImage.getId(),consolidatedImage.isMiniCloud(),fsPath);
                utilService.addFileToTable(index,bluKryptElement.getCloudName());
                logger.debug(END_OF_ADD_SEARCH_INDEX);
            }
        } catch (UncategorizedJmsException jmsException) {
            logger.error(" JMSException connection refused exception upload ....... "+syncRevisionId);
            logger.trace("" + jmsException);
            utilService.deleteRevision(cloudId,syncRevisionId,consolidatedImageId);
            httpResponse.setStatus(500);
        } catch (Exception e) {
            httpResponse.setStatus(500);
            logger.trace("" + e);
            logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
        } 

        logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
    
        
    }

    /**
     * Converts bytes to MB. It rounds up to whole KB, divides by 1024, and keeps two decimals with
     * DecimalFormat's default half-even rounding. Example: 1,500,000 bytes give 1465 KB, which is
     * 1.4306… MB, returned as 1.43; a 1-byte file gives 0.0. Locale.ROOT keeps the decimal mark a
     * dot, so parseDouble accepts the text.
     */
    private double getSizeinMb(long size)
    {
        long filesizeInKB = (long)Math.ceil(size / 1024.0);
        double m = filesizeInKB/1024.0;
        logger.debug("$$$$$$Size----$$$$$"+m);
        DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.parseDouble(dec.format(m));
      
    }
    
    /**
     * Returns the temp file <sync upload path for the
     * cloud><deviceUUID>/<backupBatchId>/<fileName>, creating folders and an empty file as needed.
     * isInsideFolder first checks the full path against the cloud's sync upload root. A device,
     * batch or name that leads outside that root throws IOException, which the caller turns into
     * 500. An existing file of that name is reused.
     */
    private File createFileInSyncPath(Map<String, String> headerMap, String cloudName, String fileName) throws IOException{

        String batchId=headerMap.get("backupBatchId");
        String deviceTempPath=PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)+headerMap.get("deviceUUID")+"/"+batchId;
        if (!isInsideFolder(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName), deviceTempPath + "/" + fileName)) {
            throw new IOException("Invalid device, batch or file name " + deviceTempPath + "/" + fileName);
        }
       
        File uploadSyncPath=new File(deviceTempPath);
        uploadSyncPath.mkdirs();
        
        String filePath=uploadSyncPath+"/"+fileName;
        logger.debug(" *******************"+filePath);
        File tempFilePath = new File(filePath);
        if (!tempFilePath.exists())
        {
            tempFilePath.createNewFile();
        }      
        return tempFilePath;
    }

    /**
     * Builds the element passed to the upload. By default it describes the whole file: the chunk
     * list (filled with checkSum when empty), the name and checksum from fileMD5, and the path
     * from the element. When a chunk checksum is supplied, that checksum replaces fileMD5, and
     * chunkFileName becomes both the path and the name. The chunk list stays the same.
     */
    private ChunkFileElement createChunkFileElement(BluKryptElement bluKryptElement, String chunkFilechecksum,String chunkFileName,String checkSum, List<String> list) {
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
        
            if(!StringUtils.isEmpty(chunkFilechecksum)){
                
                chunkFileElement.setMd5checksum(chunkFilechecksum);
                chunkFileElement.setFileChunks(list);
                chunkFileElement.setFileCompletePath(chunkFileName);
                chunkFileElement.setFileName(chunkFileName);
                chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
            }
       
        return chunkFileElement;
    }
    
    /**
     * Prefers a non-empty request parameter and falls back to the header of the same name, which
     * may be null.
     */
    private static String getValue(HttpServletRequest request, String paramValue)
    {
        if (!StringUtils.isEmpty(request.getParameter(paramValue)))
            return request.getParameter(paramValue);
        else
            return request.getHeader(paramValue);

    }
    
    /**
     * Decodes Base64 text into a UTF-8 string, e.g. "aGk=" becomes "hi". The catch would return
     * the input unchanged, but UTF-8 is a charset every Java platform must support.
     */
    protected String decodeBase64UTFString(String encodedString){
        
        String decodedString=encodedString;
        try {
            decodedString= new String(Base64.decodeBase64(encodedString), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.trace("" + e);
            logger.error("" + e.getMessage());
            logger.debug("UnsupportedEncodingException", e);
        }
        return decodedString;
    }
    
    /**
     * Encodes the string's bytes in the platform default charset. On any exception, such as a null
     * argument, the input is returned unchanged.
     */
    protected String encodeBase64UTFString(String string){
       
        String encodedString=string;
        try {
            encodedString=new String(Base64.encodeBase64String(string.getBytes()));
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("" + e.getMessage());
            logger.debug("UnsupportedEncodingException", e);
        }
        return encodedString;
    }
    
    /**
     * Handles a portal upload described by a JSON element whose fileTmpPath names a file already
     * on the server. It checks the path, space, quota and name, then stores the file in chunks and
     * records the revision remotely. It then saves file info and sync overview totals, and indexes
     * the file when search is enabled. Status: 406 for a bad path or name, 507 for no space, 449
     * for quota, 448 when deduplicated, 500 on failure, 200 on success. The element goes into the
     * json view on 200 and 448.
     */
    @RequestMapping(value = "/cloud/{cloudName}/sync/portal/new/upload/file/", method = RequestMethod.POST)
    public ModelAndView uploadPortalFileLatest(@PathVariable("cloudName") String cloudName,@RequestBody BluKryptElement bluKryptElement,HttpServletRequest request, HttpServletResponse httpResponse) {
       
        logger.debug("Inside new portal/sync file upload ....  "+request.getHeader("is-folder"));
        String syncRevisionId = "";
        String consolidatedImageId = "";
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("jsonview");
        int cloudId=0;
        InputStream inputStream=null;
        try {
            logger.debug("......bluKryptElement.."+bluKryptElement.toString());
            String fileTmpPath = bluKryptElement.getFileTmpPath();
            logger.debug(bluKryptElement.getModified()+"...Inside portal/sync file upload path........."+ fileTmpPath);
            // fileTmpPath must resolve inside the mount point. A path outside it gets 406 before
            // anything is opened, and the method returns null.
            if (!isInsideFolder(PCHelperConstant.getPropertyFileValueParacloudMountPoint(), fileTmpPath)) {
                httpResponse.setStatus(406);
                return null;
            }
            inputStream = new FileInputStream(fileTmpPath);
            logger.debug("Inside portal/sync after reading stream ........");
            Cloud cloud = utilService.getCloud(1);
            // With cloud 1 present, the versions to keep follow the cloud's versioning setting and
            // cloudId takes the cloud's id.
            if(cloud != null) {
                bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
                cloudId=cloud.getCloudId();
            }
            
            // The Base64 forms are kept for the remote call. The element gets the decoded name and
            // path for the checks, the chunks and the file info.
            String encodedFileName=bluKryptElement.getFileName();
            String encodedFilePath=bluKryptElement.getFileCompletePath();
            
            if(StringUtils.isNotEmpty(bluKryptElement.getFileName())){
                logger.debug("before decode fileName..."+bluKryptElement.getFileName());
                bluKryptElement.setFileName(decodeBase64UTFString(bluKryptElement.getFileName()));
                logger.debug("after decode fileName..."+bluKryptElement.getFileName());
            }
            
           if(StringUtils.isNotEmpty(bluKryptElement.getFileCompletePath())){
                logger.debug("before decode filePath..."+bluKryptElement.getFileCompletePath());
                bluKryptElement.setFileCompletePath(decodeBase64UTFString(bluKryptElement.getFileCompletePath()));
                logger.debug("after decode filePath..."+bluKryptElement.getFileCompletePath());
            }
           
            bluKryptElement.setFilePath(bluKryptElement.getFileCompletePath());
            
            logger.debug("........bluKryptElement.getFilePath()......"+bluKryptElement.getFilePath());
            
            // A trailing slash is removed from filePath, e.g. "docs/a/" becomes "docs/a".
            if (!StringUtils.isEmpty(bluKryptElement.getFilePath())
                    && bluKryptElement.getFilePath().endsWith("/"))
                bluKryptElement.setFilePath(bluKryptElement.getFilePath().substring(0, bluKryptElement.getFilePath().length() - 1));
            
            logger.debug("........bluKryptElement.getFilePath()......"+bluKryptElement.getFilePath());
           
            String deviceUUID = getValue(request, "deviceUUID");
            String osType = getValue(request, "osType");
            logger.debug("$$$$$$ DeviceUUID $$$$$$"+deviceUUID);
            
            // The client's deviceUUID and osType are used only when both are present. Otherwise
            // the pair falls back to the portal device and Windows.
            if(deviceUUID!=null && osType !=null){
            
            bluKryptElement.setDeviceUUID(deviceUUID);
            bluKryptElement.setOsType(osType);
            
            }else{
       
            bluKryptElement.setDeviceUUID(PORTAL);
            bluKryptElement.setOsType("Windows");
            
            }
            
            // Check server storage..............................................
            logger.debug("before calling check machine storage......"+bluKryptElement.getGatewayName());
          
            // Free space is checked against the file-size header, not against the element's size.
            boolean isMachineStorageReached = checkMachineStorageForPortalSync(request);
            
            if (isMachineStorageReached)
            {
                httpResponse.setStatus(507);
                logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
                return null;
            }
            // ..........................................................
            
            // Check user storage limit..................................................
           
            double fileSizeInMb = getSizeinMb(bluKryptElement.getFileSize());
            logger.debug("$$$$$$ fileSizeInMb $$$$$$"+fileSizeInMb);
            // The quota check uses the element's byte size converted by getSizeinMb, with cloud id
            // 1.
            boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(1, fileSizeInMb, bluKryptElement.getUserName(), cloudName);
            
            if(isUserStorageLimitReached){
                httpResponse.setStatus(449);
                logger.error(bluKryptElement.getUserName()+ USER_STORAGE_LIMIT_REACHED);
                return null;
            }
            // ........................................................................  
            
            //Check for special chars
            char[] cs = new char[] { '/','*','\"',':','<','>'};
            
            // The name checked is the decoded one, so forbidden characters hidden inside the
            // Base64 form are caught too.
            boolean isSpecialCharsInFileName = false;
            
            for(char c: cs) {
                Character c1 = c;
                
                if(bluKryptElement.getFileName().contains(c1.toString())) {
                    isSpecialCharsInFileName = true;
                    break;
                }
            }
            
            if(isSpecialCharsInFileName) {
                logger.debug(" File name contains special characters .... ");
                httpResponse.setStatus(406);
                return null;
            }
            
            // A random UUID names the stored file instead of a client checksum. The chunk list
            // starts empty and is filled from the upload's result.
            String checkSum = UUID.randomUUID().toString();
            ChunkFileElement chunkFileElement = new ChunkFileElement();
            List<String> list = new ArrayList<String>();
            chunkFileElement.setFileChunks(list);
            chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
            chunkFileElement.setFileName(checkSum);
            // The md5 field starts as the current millis. After the upload it is read back as
            // checkSum, and then replaced by the element's modified value when that is non-empty.
            chunkFileElement.setMd5checksum(String.valueOf(System.currentTimeMillis()));
            chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
            
            String fsPath=getFsPath(checkSum);
            bluKryptElement.setCloudName(cloudName);
            
            boolean isSearchEnabled = false;
            if(cloud.getContentSearchEnabled()==1){
                
                SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
                boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),syncPolicy.getSearchInclusionFilter(),syncPolicy.getSearchFilterType());
                
                if(syncPolicy.isContentIndexEnabled() && isFileAllowed ){
                    isSearchEnabled = true;
                }
            }
            
            String indexPath=null;
            if(isSearchEnabled){
               indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudName) + "ZallaVia" + 
                       GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
            }
            
            boolean isFileInfected = false;
           
            // The returned map names each stored chunk. Its keys form the chunk list, and any
            // value of "true" sets isFileInfected.
            Map<String,String> chunkNameAndChecksum=uploadFileUsingPortal(cloudName,bluKryptElement, inputStream, chunkFileElement,indexPath,fileTmpPath);// create file in drive  
            
            for(Map.Entry<String, String> entry : chunkNameAndChecksum.entrySet()){
                logger.debug(entry.getKey()+" .........after chunk............ "+entry.getValue());              
                list.add(entry.getKey());
                
                if(entry.getValue().equalsIgnoreCase("true")){
                    isFileInfected=true;
                }
            }
            logger.debug("..............isFileInfected.............."+isFileInfected);
            
            checkSum=chunkFileElement.getMd5checksum();     
            httpResponse.setStatus(200);
            logger.debug(checkSum+"  Before insertEntryForSync portal ..." + bluKryptElement.getFilePath());
            if(!StringUtils.isEmpty(bluKryptElement.getModified()))
                checkSum=bluKryptElement.getModified();
            
            // The revision is recorded on the remote endpoint with the Base64 name and path
            // exactly as the client sent them. isFileInfected is passed as false.
            String syncRevisionIdAndConsId = insertEntryForSyncUsingHeaderVals(request, cloudName,bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), checkSum, 
                    bluKryptElement,encodedFileName,encodedFilePath,false);
            
            // The result is split on every hyphen. Piece 0 is the revision id, piece 1 is used as
            // the consolidated image id, and a third piece, when present, is the mini-cloud flag.
            // Example: "r1-c1-true" gives r1, c1 and true.
            String[] vals = syncRevisionIdAndConsId.split("-");
            syncRevisionId = vals[0];
            consolidatedImageId = vals[1];
            boolean isFileUnderMC = false;
            if(vals.length > 2){
                isFileUnderMC = Boolean.parseBoolean(vals[2]);
            }
            logger.debug(isFileUnderMC+AFTER_INSERT_ENTRY_FOR_SYNC + syncRevisionId);
            if (syncRevisionId != null) {
                logger.debug("...sync revision id ...." + syncRevisionId);
                // For a DEDUPED_FILE revision, no file info is saved; the answer is 448 with the
                // element in the model.
                if("DEDUPED_FILE".equalsIgnoreCase(syncRevisionId)){
                    modelAndView.addObject(bluKryptElement);
                    httpResponse.setStatus(448);

                }else{
                    logger.debug("...before save sync revision id ...." + syncRevisionId);
                    FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, list);
                    fileInfo.setSize(bluKryptElement.getFileSize());
                    fileInfo.setMd5(checkSum);
                    fileInfo.setCompressed(false);
                    
                    logger.debug("...sync revision id 2...." + fileInfo.getId());
                    boolean uploadSuccess = uploadService.saveFileInfoForSync(cloudName,bluKryptElement.getGatewayName(),fileInfo); 
                    
                    if(!uploadSuccess){
                        uploadService.removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
                        logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                        httpResponse.setStatus(500);
                    }else{
                       
                        // On success the size is added to the sync overview in whole KB, rounded
                        // up, e.g. 1,025 bytes count as 2 KB.
                        long filesizeInKB = (long)Math.ceil(bluKryptElement.getFileSize() / 1024.0);
                        utilService.saveSyncOverview(1, filesizeInKB, 0L, 0L, 0L);
                        modelAndView.addObject(bluKryptElement);
                        httpResponse.setStatus(200);
                        if(isSearchEnabled){
                            // The consolidated image id text is parsed into a BSON ObjectId, which
                            // needs 24 hex characters.
                            SearchIndex index = formSearchIndex(1,bluKryptElement,new ObjectId(consolidatedImageId),isFileUnderMC,fsPath);
                            utilService.addFileToTable(index,bluKryptElement.getCloudName());
                            logger.debug(END_OF_ADD_SEARCH_INDEX);
                        }
                    } 
                }
                
                // The revision id header is sent for both the deduplicated case and the saved
                // case.
                httpResponse.setHeader("syncRevisionId",syncRevisionId);
                inputStream.close();
                
            }else {
                logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                httpResponse.setStatus(500);
            }
            
            closeInputStreamIfExists(request);
            
            logger.debug(" End of close stream ..........................");

        } catch(Exception e){
            // Any exception gives 500 and a model without the element. The finally block closes
            // the temp-file stream whether or not it was closed above.
            e.printStackTrace();
            httpResponse.setStatus(500);
            logger.trace("" + e);
            logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
        } finally{                    
            if(inputStream!=null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    logger.trace(" exception .. " + e);
                    logger.error(".. error trying to close stream ..." + e.getMessage());
                }
            }
        }
        

        logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
        return modelAndView;
        
    }
    
    /**
     * Posts a JSON mail request, marked as an internal call, to the cloud's mail endpoint. The
     * request names the user as both actor and subject, uses the action sync-limit-reached, sends
     * the limit as the message text and sets toAdmins to true. Only IOException is caught and
     * logged. The response is used only in a debug log.
     */
    private void sendWarningMail(Map<String, String> headerMap , double userStorageQuata){
        
        try
        {
            BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
            String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() +"/paracloud/cloud/" +bluKryptElement.getCloudName()+"/mail";
            HttpClient httpclient = HttpClientUtil.getSSlConnection();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("isInternalCall", "true");
            
            JSONObject emailDetails = new JSONObject();
            emailDetails.put("actionBy",bluKryptElement.getUserName());
            emailDetails.put("action","sync-limit-reached");
            emailDetails.put("actionOn", bluKryptElement.getUserName());
            // The quota arrives as a double and is sent as its decimal text, e.g. 500.0.
            emailDetails.put("customMailMessage", String.valueOf(userStorageQuata));
            emailDetails.put("toAdmins",true);
            
            StringEntity params = new StringEntity(emailDetails.toString());
            httpPost.setEntity(params);
            HttpResponse response = httpclient.execute(httpPost);
            logger.debug("Send mail result status code :",response);
        }
        catch (IOException e)
        { 
            logger.trace("" + e);
            logger.error("Exception :", e.getMessage());
        }
    }

}
