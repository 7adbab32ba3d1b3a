/*
 * Chooses the Google Drive folder each uploaded file goes into, and hands upload, download and
 * delete calls to GoogleDriveService. Folders are numbered paths such as "7" or "3/12". Once a
 * folder holds 5000 files the path moves to the next number, and past 900 it moves to a two-level
 * path. uploadToGD is the entry point: on a user's first upload it builds a cache entry through
 * setUserElement, and after that it updates the entry through setCountForUser and updateGDCount
 * before uploading into the cached path. userCountMap is shared by every caller of the single
 * instance, and path changes are passed on to UtilService.
 */
package com.pg.odb.util;

import com.zallavia.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.GoogleDriveService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class GoogleDriveUtil{

	/**
	 * Number of files one Drive folder may hold before uploads move on to the next numbered
	 * folder.
	 */
	private static final int MAX_FILE_COUNT = 5000;

	/**
	 * Cache keyed by user name that holds each user's running file count and current folder path.
	 * Most methods read an entry with get and no null check, so setUserElement must create the
	 * entry before anything else uses it.
	 */
	Map<String, UserOdbElement> userCountMap = new ConcurrentHashMap<String, UserOdbElement>();
	/**
	 * Lock objects keyed by email id, which setCountForUser uses so that only one count refresh
	 * runs at a time for an account.
	 */
	Map<String, Object> userObjectMap = new ConcurrentHashMap<>();

	@Autowired
	private UtilService utilService;

	@Autowired
	private GoogleDriveService googleDriveService;

	/**
	 * The one shared instance, created when the class loads. Its two services must be set before
	 * any upload or count call, because every Drive call goes through them.
	 */
	private static GoogleDriveUtil singleton = new GoogleDriveUtil();

	private static Logger logger = Logger.getLogger(GoogleDriveUtil.class);

	private GoogleDriveUtil() {
		
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}
	
	public void setGoogleDriveService(GoogleDriveService googleDriveService) {
		this.googleDriveService = googleDriveService;
	}

	public static GoogleDriveUtil getInstance() {
		return singleton;
	}
	
	/**
	 * Checks whether the count API call is required for the current number of
	 * files of the user
	 * 
	 * @param userName
	 * @return boolean whether API call required or not
	 */
	public boolean isGDCountApiCallReq(String userName) {

		// Starts as true, so a fresh count is required when the user has no cache entry, when the
		// count is 5000 or more, or when the count is an exact multiple of the frequency. With a
		// frequency of 10, for example, a cached 23 gives false and 30 gives true.
		boolean isODBCountApiCallReq = true;
		if (userCountMap.get(userName)!=null) {
			logger.debug("...isGDCountApiCallReq.." + userCountMap.get(userName) + "....."
					+ userCountMap.get(userName).getCount() + "...mod .... "
					+ (userCountMap.get(userName).getCount() % PCHelperConstant.getODBCallFrequency()));
		} 

		// count of files is less than 5000  AND
		// number of files(count) is not a multiple of API call frequency
		if (userCountMap.get(userName)!=null && 
				userCountMap.get(userName).getCount() < MAX_FILE_COUNT 
				&& userCountMap.get(userName).getCount() % PCHelperConstant.getODBCallFrequency() != 0) {
			isODBCountApiCallReq = false;
		}
		return isODBCountApiCallReq;
	}

	/**
	 * Builds a user's cache entry on their first upload. It starts from the stored sync or backup
	 * path, counts that folder's files on Drive, and moves on while the folder is full. It is
	 * synchronized on the instance and repeats the caller's null check, so two first uploads that
	 * race store only one entry. The stored count is the folder's current file count; it is not
	 * raised for the file about to be uploaded.
	 */
	private synchronized void setUserElement(PciAuthorizationTokenElement pciTokenElement, boolean isSync, String emailId,
			User user, String deviceUUID, String actualUserName, String gdParentFolderId) {
		logger.error("MAP-VAL................" + userCountMap + "...." + emailId);
		if (userCountMap.get(actualUserName) == null) {
			logger.debug("inside getUserElement nulll "+ actualUserName);

			String lastCloudStoragePath = checkGoogleDriveStoragePath(pciTokenElement.getCloudName(), user, isSync);
			int count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID,
					user.getUserName(),gdParentFolderId);
			logger.debug(".......folder count before assigning setuserElement..... " + count);
			// Each pass moves one folder on and recounts, for example "3" to "4" or "2/900" to
			// "3/1", and stops at the first folder with fewer than 5000 files.
			while (count >= MAX_FILE_COUNT) {
				ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
				lastCloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList, count);
				logger.debug("......count >= MAX_FILE_COUNT.....");
				// Folders after the first one are counted with an empty parent folder id.
				count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID,
						user.getUserName(),"");
				if (count < MAX_FILE_COUNT) break;
			}
			logger.debug(
					".......folder count after assigning setuserElement..... " + count + "......." + lastCloudStoragePath);

			UserOdbElement userOdbElement = new UserOdbElement(count, System.currentTimeMillis(), lastCloudStoragePath);

			userCountMap.put(actualUserName, userOdbElement);
		} 
		
	}

	
	/**
	 * Adds one upload to the cached count of an existing user, refreshing the count from Drive
	 * first when asked to. An entry for actualUserName must already exist, because the debug log
	 * below dereferences it. actualUserName is the cache key, while userName is the name handed to
	 * the storage-path update.
	 */
	private void setCountForUser(PciAuthorizationTokenElement pciTokenElement, boolean isSync, String userName,
			boolean isOdbApiCallRequired, String emailId, String deviceUUID, String actualUserName,
			String gdParentFolderId) {
		
		
		// Creates the per-email lock object on its first use.
		if (!userObjectMap.containsKey(emailId)) {
			Object object = new Object();
			userObjectMap.put(emailId, object);
		} 

		Object obj = userObjectMap.get(emailId);
		logger.debug(obj + "..... obj synchronized ....." + emailId + "......"
				+ userCountMap.get(actualUserName).getCount());

		// get count from GD only when API call frequency is reached
		if (isOdbApiCallRequired) {
			// Only one refresh per email id runs at a time, and updateGDCount is also synchronized
			// on the instance.
			synchronized (obj) {
				if (isGDCountApiCallReq(actualUserName)) {
					int count = getCountOFFilesInFolder(pciTokenElement, userCountMap.get(actualUserName).getPath(), deviceUUID,
							actualUserName,gdParentFolderId);

					// A zero or negative count from Drive is treated as unavailable, and the
					// cached count is kept instead.
					if (count <= 0) {
						count = userCountMap.get(actualUserName).getCount();
					}

					// find the current location(folder) of a user - 1/1,1/2,etc 
					updateGDCount(isSync, userName, count, emailId, pciTokenElement, deviceUUID, actualUserName,gdParentFolderId);
					
				} else {
					// increment count here for every file upload
					updateGDCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement,
							deviceUUID, actualUserName, gdParentFolderId);
				}

			}
			logger.debug("INSID isOdbApiCallRequired.....");
		} else {
			// increment count here for every file upload
			updateGDCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement,
					deviceUUID, actualUserName, gdParentFolderId);
		}
	}

	/**
	 * Applies one upload to the cached entry. Below 5000 it just stores count + 1, so 4999 becomes
	 * 5000. At 5000 or more the count argument is not used: the method works out the folder after
	 * the cached path, counts it on Drive, and moves the entry and the saved path there.
	 */
	private synchronized void updateGDCount(boolean isSync, String userName, int count, String emailId,
			PciAuthorizationTokenElement pciTokenElement, String deviceUUID,String actualUserName,
			String gdParentFolderId) {
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
			String cloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList,
					userCountMap.get(actualUserName).getCount());
			int filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID,
					actualUserName,"");
			logger.debug(".......folder count before assigning..... " + cloudStoragePath + ".....filescount...."
					+ filesInFoldercount);
			// If the next folder is empty or still full, the loop below settles on a folder and
			// the count restarts at 1. A partly filled folder carries on from its file count plus
			// one, so 120 files gives 121.
			if (filesInFoldercount == 0 || filesInFoldercount >= MAX_FILE_COUNT) {


				synchronized(cloudStoragePath){

					// Keeps moving to the following numbered folder until it finds one with fewer
					// than 5000 files.
					while (filesInFoldercount >= MAX_FILE_COUNT) {
						logger.error("...greater than 4000.....check here... " + emailId);
						folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
						cloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList, filesInFoldercount);
						filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID,
								actualUserName, "");
						if (filesInFoldercount < MAX_FILE_COUNT) break;
					}
					logger.debug(".......folder count after finding correct path..... " + cloudStoragePath
							+ ".....filescount...." + filesInFoldercount);
					// Set the count as 1
					userCountMap.get(actualUserName).setCount(1);
					userCountMap.get(actualUserName).setPath(cloudStoragePath);
					utilService.updateUserStoragePath(1,userName, userCountMap.get(actualUserName).getPath(),
							isSync);
					return;

				}

				
			} else {
				userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(1, userName, cloudStoragePath, isSync);
			}
		} else {
			userCountMap.get(actualUserName).setCount(count + 1);
		}
	}

	/**
	 * Uploads one encrypted file for the user and reports the folder path used, the file id Drive
	 * returned, and whether an id came back. The Drive account is the user's login id, or the
	 * email id when the login id is empty.
	 */
	public FileStatusElement uploadToGD(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile,
			String lastStoragePathForSameFile, String cloudChunkName, String deviceUUID,
			User user) {
			
		String emailId = user.getOdbLoginId();

		if (StringUtils.isEmpty(emailId)) {
			emailId = user.getEmailId();
			
		}
		
		logger.debug("Email Id>>>>>"+emailId+"....user name:"+user.getUserName());
		boolean isOdbApiCallRequired = isGDCountApiCallReq(emailId);

		// the count API call is always skipped here
		isOdbApiCallRequired = false;

		// This is to update the count of all users in the userCountMap 
		if(userCountMap.get(user.getUserName()) == null) 
			setUserElement(pciTokenElement, isSync, emailId, user, deviceUUID, user.getUserName(),  user.getGdParentFolderId());
		else
			// sets the user count to correct location
			setCountForUser(pciTokenElement, isSync, pciTokenElement.getUserName(), isOdbApiCallRequired, emailId, deviceUUID,
					user.getUserName(), user.getGdParentFolderId());
	
		logger.debug(emailId + " before  setCountForUser.......... " + isOdbApiCallRequired );

		// Get details of the user from PC database
		user = utilService.getUserInfoByName(1, user.getUserName());

		// The upload uses the parent folder id from the newly loaded record, while the counting
		// above used the id on the user passed in.
		String gdParentFolderId = user.getGdParentFolderId();
		logger.debug("....gd parentFolder id ....." + gdParentFolderId);

		// User storage path
		String userStoragepath = userCountMap.get(user.getUserName()).getPath();
		// If the cached path is empty, falls back to the stored sync or backup path, and then to
		// "1", the first folder.
		if (StringUtils.isEmpty(userStoragepath)) {
			if (isSync) {
				userStoragepath = user.getCloudSyncStoragePath();
			} else {
				userStoragepath = user.getCloudBkpStoragePath();
			}
		}
		if (StringUtils.isEmpty(userStoragepath)) {
			userStoragepath = "1";
		}
		logger.debug("....user storagepath for user ..." + user.getUserName() + "....path...." + userStoragepath);
		logger.error(userStoragepath + " latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> "
				+ userCountMap.get(user.getUserName()).getCount());

		// stores file in Google Drive
		String encodedFileName = googleDriveService.uploadFileToGD(pciTokenElement.getAccessToken(),pciTokenElement, encryptedFile,
				userStoragepath, cloudChunkName, deviceUUID, gdParentFolderId);

		logger.debug(" END OF next file ..... " + userStoragepath);
		// The status is set to true first and reset to false when Drive returns no file id, so an
		// empty or null id marks the upload as failed.
		fileStatusElement.setCloudStoragePath(userStoragepath);
		fileStatusElement.setUploadStatus(true);
		fileStatusElement.setFileId(encodedFileName);

		if (StringUtils.isEmpty(encodedFileName)) {
			fileStatusElement.setUploadStatus(false);
		}
		return fileStatusElement;
	}

	private int getCountOFFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String lastCloudStoragePath,
			String deviceUUID,String userName,String gdParentFolderId) {
		return googleDriveService.getCountOfFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID,
				userName,gdParentFolderId);
	}

	/**
	 * Uses the stored sync path for sync uploads and the backup path otherwise, and falls back to
	 * "1" when that path is empty.
	 */
	private synchronized String checkGoogleDriveStoragePath(String cloudName, User user, boolean isSync) {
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
		logger.debug(user.getUserName() + "Inside check google drive path>>>>>>>>>>>>" + cloudStoragePath);
		return cloudStoragePath;
	}

	/**
	 * Takes a folder path split into numbers and returns the folder to use: the same folder while
	 * count is below 5000, otherwise the next one. With a single number, "7" becomes "8" and "900"
	 * becomes "1/1". With two numbers, "3/12" becomes "3/13" and "3/900" becomes "4/1". Only the
	 * last two numbers are read, so "2/3/4" gives "3/4" or "3/5". A last number above 900 matches
	 * no branch and returns the empty string. The list is changed in place, and countTemp is only
	 * logged.
	 */
	private synchronized String checkGoogleDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {
		int countTemp = count;
		String cloudStoragePath = "";
		// An empty list, which comes from an empty path, has size 0 and reaches the else branch,
		// where get(-1) throws IndexOutOfBoundsException.
		int folderDepthSize = folderNameList.size();

		if (folderDepthSize == 1) {

			int folderValue = folderNameList.get(0);

			logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);

			// upto 900 there can be only folders - no more than that.
			if (folderValue <= 900) {

				if (countTemp < MAX_FILE_COUNT) {

					cloudStoragePath = String.valueOf(folderValue);

					logger.debug("Folder DEpth Size 1 folder value count less than 500>>>>>>." + countTemp);
				} else if (folderValue < 900) {
					countTemp = 0;

					folderNameList.set(0, folderValue + 1);
					cloudStoragePath = String.valueOf(folderValue + 1);

					logger.debug("count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (folderValue >= 900) {
					// we cannot go beyond 900 so revert it to initial conditon 1/1
					folderNameList.clear();
					countTemp = 0;

					folderNameList.add(0, 1);
					folderNameList.add(1, 1);
					cloudStoragePath = "1/1";
					logger.debug("folderValue >= 900 ........... " + cloudStoragePath);
				}
			}
			countTemp = countTemp + 1;

		} else {
			int lastFolder = folderNameList.get(folderDepthSize - 1);
			int previousFolder = folderNameList.get(folderDepthSize - 2);
			
			// upto 900 there can be only folders - no more than that.
			if (lastFolder<= 900){
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
					logger.debug("else count < MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder < 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, lastFolder + 1);
					lastFolder = lastFolder + 1;
					cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
					logger.debug("else count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder >= 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, 1);
					folderNameList.set(folderDepthSize - 2, previousFolder + 1);
					previousFolder = previousFolder + 1;
					cloudStoragePath = previousFolder + "/1";
					logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);

				}
			}

			countTemp = countTemp + 1;

		}

		logger.debug("5000 max size " + cloudStoragePath + " endo of method ........" + countTemp);

		return cloudStoragePath;
	}

	/**
	 * Turns "3/12" into [3, 12]. A null or empty path gives an empty list, and any segment that is
	 * not an integer throws NumberFormatException.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
		ArrayList<Integer> pathListNumbers = new ArrayList<Integer>();
		if (!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath.split("/");

			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}

		}

		return pathListNumbers;
	}

	/**
	 * One user's cache entry: the running file count for the current folder, the time
	 * setUserElement created it, and the folder path. As an inner class, each instance belongs to
	 * the GoogleDriveUtil that created it.
	 */
	public class UserOdbElement {
		Integer count;
		Long timeMillis;
		String path;

		public UserOdbElement(Integer count, Long timeMillis, String path) {
			this.count = count;
			this.timeMillis = timeMillis;
			this.path = path;
		}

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

	/**
	 * Passes the call straight through to GoogleDriveService, as deleteFromGD does too.
	 */
	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String fileNameToDownload, boolean isGDServiceAcctEnabled) {
		return googleDriveService.downloadFileFromGD(pciTokenElement, fileNameToDownload,isGDServiceAcctEnabled);
	}

	public boolean deleteFromGD(PciAuthorizationTokenElement pciTokenElement, String fileNameToDownload, boolean isGDServiceAcctEnabled) {
		return googleDriveService.deleteFromGD(pciTokenElement, fileNameToDownload,isGDServiceAcctEnabled);
	}

}
