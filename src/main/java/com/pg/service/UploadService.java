package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public interface UploadService {

	public boolean saveFileInfo(String preferredDeviceNickName, String tempUserName, FileInfo fileInfo);

	public void saveFileInfoBusy(String preferredDeviceNickName, String tempUserName, FileInfo fileInfo);

	public FileInfo getFileInfo(String userName, String id, String preferredDevice, String desFilePath);

	public FileInfo getBackupFileInfo(String userName, String id, String preferredDevice, String desFilePath);

	public void deleteUploadedFiles(FileInfo fileInfo, String tempUserName);

	public FileStatusElement uploadAllFilesToCloud(String tempName, FileInfo fileInfo, Cloud cloud,
			RateLimiter rateLimiter);

	public String getOneDriveAccessToken(PciAuthorizationTokenElement tokenElement);

	public boolean saveFileInfoForSync(String preferredDeviceNickName, String userName, FileInfo fileInfo);

	public FileInfo getFileFromPG(String tempUserName, String preferredDeviceName, String file, boolean queryProcessingEngine);

	public void updateFileInfo(String preferredDeviceNickName, String userName, FileInfo fileInfo);

	public BackupFile getBackupFile(String userName, String preferredDeviceName, String localFileName, String desFilePath);

	public void deleteBackupFile(String userName, String preferredDeviceName, String localFileName, String desFilePath);

	public void moveFailedFilesToBkpQueue(String tempUserName, FileInfo fileInfo, boolean isPublicWorkspace);

	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

	public boolean deleteFileInfoFromReBackup(String tempUserName, ObjectId preferredId);

	public void removeFileInfoForAlreadyExists(String tempUserName, boolean versionsEnabled);

	public List<FileInfo> getFilesForUpload(String tempUserName);
	
	public List<FileInfo> getFaileFilesForReUpload(String tempUserName);

	public void restoreFailedFiles(FileInfo fileInfo, Cloud cloud);

	public void removeSyncFile(int companyId, String deleteLocalPath, String fileName);

	public void removeBackupFile(int companyId, String deleteLocalPath, String fileName);

	public void updateUploadedChunks(String userName, Map<String, ChunkFile> uploadedChunkFiles, FileInfo fileInfo);

	public boolean saveFileInfoForODB(String userName, String userName2, FileInfo fileInfo, String filePath,
			boolean migrationEnabled);

	public void removeBackupFromTempDb(Cloud cloud, ObjectId preferredId);

	public void restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);

	public BackUpImage getBkpFileByIdAndDevice(int companyId, ObjectId id, Device device);

	public void saveImageToBackUp(int companyId, BackUpImage backUpImage, Device device);

	public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud);

	public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder status);
	
	public BackupPolicy getBackupPolicyForUser(int companyId, String userMail);
	
	public OfficeBackupPolicy getOfficeBackupPolicyForUser(int companyId, String userId);
	
	public List<EventHub> getEventHubForDeviceUUID(int companyId, String deviceUuid);

	public List<BackUpImage> getVersions(int companyId, String userName, String password, String fileName, Device preferredDevice);

	public boolean saveContentChunkFileInfo(String userName, String preferredDeviceNickName, ContentChunkFile uncompresedContentFileInfo, boolean fileFromSync);

	public List<ContentChunkFile> getFilesForContentChnkStatus(String userName, String preferredDeviceNickName,
			int queryLimit);

	public void updateStatusOfContentChnkFile(String userName, ContentChunkFile file, String preferredDeviceNickName, List<ContentChunkFile> conChFiles, String deleteLocalPath);

	public void removeContentChunkTableFromMongo(String userName, String deviceName);

	public ContentChunkFile getContentChunkFileInfo(String tempUserName, String preferredDeviceName, String fileHash);
	
	public boolean removeContentChunkFileByName(String tempUserName, String preferredDeviceName, String hash);

	public boolean removeContentChunkFileInfoInMongo(ContentChunkFile conChFile, String userName,
			String preferredDeviceNickName);

	public void deleteTablenChunkEntriesIfExistsWithSameHash(String chunkHash);

	public boolean isCollExists(String tempName);

	public boolean moveChunkDetailFromTempColl(String tempUserName);

	public void moveFailedFilesToBkpQueueAndDeleteInLocal(String tempName, FileInfo fileInfo, boolean fileFromSync);

	public void moveFailedFilesToDiffQueueAndDeleteInLocal(String tempName, FileInfo fileInfo, boolean fileFromSync);

	public void addFailedFiles(DriveFileInfo driveFileInfo, String userName);

	public List<DriveFileInfo> getFailedFiles(String userName);

	public FileInfo getFileFromPG(String userName, String preferredDeviceName);
}
