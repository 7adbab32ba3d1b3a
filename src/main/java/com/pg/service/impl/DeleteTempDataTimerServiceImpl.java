/*
 * Sweeps the temp chunk folder, which holds one folder per device with batch entries inside it.
 * Each batch folder whose backup status for the cloud with id 1 is COMPLETED or ABORTED is deleted
 * recursively. Collection names ending with that batch id are then dropped. Loose files that are
 * at least a day old are deleted. Three nested try/catch levels log an error and move on, so one
 * failing entry or device does not stop the rest of the sweep.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DeleteTempDataTimerService;
import com.pg.service.UtilService;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteTempDataTimerServiceImpl implements DeleteTempDataTimerService {
	private static Logger logger = LoggerFactory.getLogger(DeleteTempDataTimerServiceImpl.class);

	@Override
	public void deleteTempFilesBasedonBatchstatus(UtilService utilService) {
		 
		try {
			// Fetched once per sweep and reused for every batch, so collections created during the
			// sweep are not considered.
			Set<String> collectioinNames=utilService.getBlukryptCollectionsName();
			Cloud cloud = utilService.getCloud(1);
			String TmpFolder = PCHelperConstant.getMntTempChunkPath();
			File intermediateUpload=new File(TmpFolder);
			File[] listofDeviceUUID= intermediateUpload.listFiles();
			for(File deviceUUIDFolder : listofDeviceUUID){
				try {
					logger.debug("device UUID ..."+deviceUUIDFolder.getName());
					// Top-level entries whose names start with "tempLogs" are left alone.
					if(deviceUUIDFolder.exists() && !deviceUUIDFolder.getName().startsWith("tempLogs")){
						File [] listofbatchIdFolders=deviceUUIDFolder.listFiles();
						for(File batchIdFolder : listofbatchIdFolders){
							try {
								logger.debug("batchId Folder ..."+batchIdFolder.getName());
								if(batchIdFolder.exists() && batchIdFolder.isDirectory()){
									String status=utilService.getBackupBatchStatusById(cloud.getCloudId(),batchIdFolder.getName());
									// The status check ignores case, and an empty or null status
									// keeps the folder. Any other status, such as one still in
									// progress, also keeps it.
									if(StringUtils.isNotEmpty(status) && (status.equalsIgnoreCase("COMPLETED") || status.equalsIgnoreCase("ABORTED"))){ 
										try {
											logger.debug("############ before deleting the folder....");
											 FileUtils.deleteDirectory(batchIdFolder); 
											// Runs in the same try as the directory delete, so if
											// deleteDirectory throws, no collection is dropped for
											// that batch.
											for(String collection : collectioinNames){
												// Matching is by name suffix only. A collection is
												// dropped when its name ends with the batch folder's
												// name.
												if(collection.endsWith(batchIdFolder.getName())){
													utilService.dropBluCollBasedonBatchstatus(collection);
												}
											}
										} catch (Exception e) {
											logger.error("############ error deleting the folder....",e);
										} 
										
										logger.debug("*********End of deleting backup batch folder *********");
		 							}
								}
								
								
								// loose files older than a day are deleted
								if( batchIdFolder.exists() && batchIdFolder.isFile() ){
									logger.debug("*********Inside delete file condition.... *********");
									long currenttime=System.currentTimeMillis();
									long fileModifiedTime=batchIdFolder.lastModified();
									long modifiedTime=currenttime -fileModifiedTime ;
									long dayinMilliSeconds = 86400000l;
									logger.debug(dayinMilliSeconds+"......"+modifiedTime);
										// 86,400,000 ms is 24 hours. Example: a file last modified
										// 25 hours ago has an age of 90,000,000 ms, which is at
										// least the limit, so it is deleted; a file modified 23
										// hours ago is kept.
										if( modifiedTime >= dayinMilliSeconds){
											logger.debug("deleting file modified time is greater than 24 hrs ..."+batchIdFolder.getAbsolutePath());
											batchIdFolder.delete();
											logger.debug("*********End of deleting backup batch folfder *********");
										}
								}
								
							} catch (Exception e) {
								logger.error("Error to delete temp files...."+e.getMessage(), e);
							}
						}
					}
				} catch (Exception e) {
					logger.error("Error to delete temp files...."+e.getMessage(), e);
				} 
			}
		} catch (Exception e) {
			logger.error("Error to delete temp files...."+e.getMessage(), e);
		}
	}

	
}
