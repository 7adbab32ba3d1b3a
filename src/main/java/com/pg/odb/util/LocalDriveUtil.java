/*
 * Chooses the local folder under bkpPath/userName that a user's next backup or sync file goes
 * into. It uses the same numbered folder layout as the Drive code but allows 10000 entries per
 * folder. getNextFolderPath reads the user's stored path through UserDao and counts that folder's
 * entries on disk. When the folder is full it moves to the next number, then creates the folder
 * and saves the path back.
 */
package com.pg.odb.util;

import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class LocalDriveUtil {
	/**
	 * Number of entries a local folder may hold before getNextFolderPath moves on. The count comes
	 * from File.list, so subfolders count as well.
	 */
	public static final int MAX_FILE_COUNT = 10000;

	@Autowired
	private UserDao userDao;

	private static LocalDriveUtil singleton = new LocalDriveUtil();

	private static Logger logger = Logger.getLogger(OneDriveUtil.class);

	Map<String, Object> userObjectMap = new ConcurrentHashMap<>();

	private LocalDriveUtil() {
	}

	public static LocalDriveUtil getInstance() {
		return singleton;
	}

	public int getMaxFileCount() {
		return MAX_FILE_COUNT;
	}

	/**
	 * Synchronized on the single instance, so concurrent calls read and save the stored path one
	 * at a time. The filesInFoldercount argument is replaced by a fresh count from disk. The path
	 * is saved back even when it has not changed. For example, a stored path "4" holding 10000
	 * entries gives "5", which is created and saved.
	 */
	public synchronized String getNextFolderPath(String userName, boolean isSync,
			String cloudName, String bkpPath, String filePath, int filesInFoldercount) {
		String lastCloudStoragePath;
		User user = userDao.getUserInfoByName(1, cloudName, userName);
		if (isSync) {
			lastCloudStoragePath = user.getCloudSyncStoragePath();
		} else {
			lastCloudStoragePath = user.getCloudBkpStoragePath();
		}
		String newFolder = "";
		filesInFoldercount = getFolderPathCount(bkpPath + "/" + userName + "/" + lastCloudStoragePath);
		if (filesInFoldercount >= MAX_FILE_COUNT) {
			ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
			newFolder = checkOneDriveStoragePathAndCount(folderNameList, filesInFoldercount);
		} else {
			newFolder = lastCloudStoragePath;
		}
		logger.debug("newfilePath.....change here to filepath new......."
				+ newFolder + "...oldpath...." + filePath + "....." + filesInFoldercount);
		// mkdirs also creates any missing parent folders, such as bkpPath/userName on a user's
		// first file.
		File newPath = new File(bkpPath + "/" + userName + "/" + newFolder);
		if (!newPath.exists()) {
			newPath.mkdirs();
		}
		userDao.updateUserStoragePath(1, userName, newFolder, isSync);
		filePath = bkpPath + "/" + userName + "/" + newFolder;
		lastCloudStoragePath = newFolder;
		return lastCloudStoragePath;
	}

	/**
	 * Follows the same stepping rules as the Drive version, with 10000 as the limit, except that a
	 * last number above 900 also wraps: "950" gives "1/1" and "2/950" gives "3/1".
	 * getNextFolderPath calls it only for a full folder. An empty list throws on get(0).
	 */
	private String checkOneDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {
		int countTemp = count;
		String cloudStoragePath = "";
		int folderDepthSize = folderNameList.size();
		int folderValue = folderNameList.get(0);

		// level 1 directory
		if (folderDepthSize == 1 && folderValue <= 900) {
			logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);
			if (countTemp < MAX_FILE_COUNT) {
				cloudStoragePath = String.valueOf(folderValue);

				logger.debug(
						"Folder DEpth Size 1 folder value count less than 500>>>>>>." + countTemp);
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
			countTemp = countTemp + 1;

		} else {
			// last element is the last level
			int lastFolder = folderNameList.get(folderDepthSize - 1);

			// element before the last one exists only for deeper paths
			int previousFolder = 0;
			// A single number reaches this branch only when it is above 900. previousFolder then
			// stays 0, and the wrap below turns the path into "1/1".
			if (folderDepthSize > 1)
				previousFolder = folderNameList.get(folderDepthSize - 2);

			if (lastFolder <= 900) {
				// normal condition
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
					logger.debug("else count < MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder < 900) {
					// last folder is full
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, lastFolder + 1);
					lastFolder = lastFolder + 1;
					cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
					logger.debug("else count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder >= 900) {
					// move on to the next parent folder
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, 1);
					if (folderDepthSize > 1)
						folderNameList.set(folderDepthSize - 2, previousFolder + 1);
					previousFolder = previousFolder + 1;
					cloudStoragePath = previousFolder + "/1";
					logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
				}
			} else if (lastFolder >= 900) {
				// move on to the next parent folder
				countTemp = 0;
				folderNameList.set(folderDepthSize - 1, 1);
				if (folderDepthSize > 1)
					folderNameList.set(folderDepthSize - 2, previousFolder + 1);
				previousFolder = previousFolder + 1;
				cloudStoragePath = previousFolder + "/1";
				logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
			}
			countTemp = countTemp + 1;

		}
		logger.debug(
				"10000 max size " + cloudStoragePath + " endo of method ........" + countTemp);
		return cloudStoragePath;
	}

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
	 * Counts every entry directly inside the folder, files and subfolders alike. A folder that
	 * does not exist counts as 0, so a new path is never treated as full.
	 */
	private int getFolderPathCount(String filePath) {
		int filesInFoldercount = 0;
		File folderPath = new File(filePath);
		if (folderPath.exists()) {
			filesInFoldercount = folderPath.list().length;
		}
		logger.debug("...folderpath and count ..." + filePath + "....count..." + filesInFoldercount);
		return filesInFoldercount;
	}

}
