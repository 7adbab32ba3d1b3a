/*
 * Records backup entries for files and mail items sent by a device agent, deciding per item
 * whether it is unchanged, modified or newly added. uploadExternalFileToBackUp normalises the
 * item's path and loads its earlier revisions, then compares it with the latest one. An unchanged
 * item on a full backup is reset as a fresh base and its chunk reference counts are decremented. A
 * changed or new item first prunes older revisions under the user's backup policy, then a new
 * image is built, any missing ancestor folder records are created, and the image is saved. The
 * DAOs are injected through setters and utilService is autowired; together they are the only state
 * shared across calls.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.OutlookEmailAddress;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.BaseController;
import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.element.MailAttachmentElement;
import com.pg.element.OutlookEmailAddressElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.BackupService;
import com.pg.service.UtilService;
import com.pg.util.PathConversionHelper;
import com.pg.util.PathGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.bson.BsonMaximumSizeExceededException;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BackupServiceImpl implements BackupService {

	private static Logger logger = LoggerFactory.getLogger(BackupServiceImpl.class);

	/**
	 * These DAOs have no injection annotation and are only assigned through their setters, so all
	 * of them must be set before any public method runs or the first DAO call fails with a
	 * NullPointerException.
	 */
	private BackUpImageDao backUpImageDao;
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	private MSUtilDao msUtilDao;
	private UserDao userDao;

	/**
	 * Supplies the chunk detail lookups used when reference counts are decremented.
	 */
	@Autowired
	private UtilService utilService;

	public UtilService getUtilService() {
		return utilService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setUserDao(UserDao userDao) { this.userDao = userDao; }

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) { this.backUpImageDao = backUpImageDao; }

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setMsUtilDao(MSUtilDao msUtilDao) { this.msUtilDao = msUtilDao; }

	/**
	 * Returns an element whose bkpId is "ALREADY_EXISTS" for an unchanged item on an incremental
	 * backup, the existing record id for an unchanged item on a full backup, or the id of the
	 * newly saved revision. In the last case fileSize holds the storage change in KB and
	 * latestVersionSize holds the growth over the previous version.
	 */
	@Override
	public FileUploadDetailsElement uploadExternalFileToBackUp(int cloudId, String cloudName,
															   BackupElement fileElement, Device device,
															   String userUnderLegalHold, boolean isFullBackup) {

		FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();

		ObjectId id = null;
		String fileName = null;
		String newStatus = null;
		BackUpImage backUpImage = null;

		try {

			// Rewrites the element's path in place, so every later read of getFileCompletePath,
			// including the version lookup and the saved device path, uses the server form.
			convertToServerPath(fileElement, device);

			fileName = fileElement.getFileName();

			logger.debug(" Before calling getVersions ........device id ..." + device.getId() + " PATH "
					+ fileElement.getFileCompletePath() + " FILE NAME " + fileName);

			boolean isMail = false;

			if (device.getOsType().equalsIgnoreCase("OUTLOOK")) {
				isMail = true;
			}

			List<BackUpImage> backUpImagesList = new ArrayList<BackUpImage>();
			logger.debug(" end of calling getVersions ..... ewsid......" + fileElement.getEwsId());
			
			// Dont need to store multiple revisions in DB for Mail objects.
			if (!isMail) {
				// Element 0 of this list is treated as the most recent revision. Mail items skip
				// the lookup, keep an empty list and are therefore always handled as ADDED.
				backUpImagesList = backUpImageDao.getVersions(cloudId, cloudName, fileName, fileElement.getFileCompletePath(),
						device);
			}

			boolean lastRecordPresent = false;
			long prevVersionSize = 0;

			if (!CollectionUtils.isEmpty(backUpImagesList)) {

				logger.debug("...backup images size .... " + backUpImagesList.size());

				backUpImage = backUpImagesList.get(0);

				// If last backuped record is not deleted then it should be treated
				// as present record
				// otherwise it should be inserted as new.

				if (backUpImage != null && !backUpImage.getStatus()
						.equalsIgnoreCase(PCHelperConstant.REVISION_STATUS.DELETED.toString())) {

					logger.debug(backUpImage.getDevicePath() + " *&*&*&*file already present .............."
							+ backUpImage.getFileName());

					lastRecordPresent = true;
				}

				// prevVersionSize comes from the first non-deleted entry in list order, which can
				// differ from element 0. For example, with [DELETED 50 KB, MODIFIED 40 KB],
				// lastRecordPresent stays false but prevVersionSize is 40.
				for (BackUpImage bkp : backUpImagesList) {

					if (bkp != null && !bkp.getStatus().equalsIgnoreCase(PCHelperConstant.REVISION_STATUS.DELETED.toString())) {
						prevVersionSize = bkp.getSize();
						break;
					}

				}

				logger.debug("................prevVersionSize......" + prevVersionSize);

			} else {
				logger.debug(" no versions present...............");
			}

			boolean noChange = false;

			if (lastRecordPresent) {
				// The helper returns true when the two revisions match (both folders, or equal
				// MD5), so noChange is true exactly when the content is the same.
				noChange = checkIfRevisionHasBeenModified(fileElement, backUpImage);
			}

			// An unchanged item never creates a new revision and returns early without touching
			// fileSize or latestVersionSize.
			if (lastRecordPresent && noChange) {

				String alreadyExist = "ALREADY_EXISTS";

				id = backUpImage.getId();

				// on a full backup the unchanged record is reset as the new base backup
				if (isFullBackup) {

					alreadyExist = id.toString();

					List<ChunkFile> chunks = backUpImage.getChunkFiles();

					if (!chunks.isEmpty()) {

						for (ChunkFile chunk : chunks) {

							// The dedup value comes from the owning user's policy and is used as
							// part of the key for the chunk detail lookup.
							String dedupVal = getDedupValue(backUpImage.getUserName());

							ChunkDetail chunkDetail = null;

							// The last argument selects a case-insensitive user-name match, as the
							// log below shows. An exact match is tried first and the looser match
							// only when it finds nothing.
							chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
                                    backUpImage.getUserName(), dedupVal, chunk.getMd5(),
                                    backUpImage.getLastServerModifiedTime(), chunkDetail, false);

							if (chunkDetail == null) {
								logger.debug("................chunk detail is empty for userName "
										+ backUpImage.getUserName() + " so search with userName case insesitive...........");

								chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
                                        backUpImage.getUserName(), dedupVal, chunk.getMd5(),
                                        backUpImage.getLastServerModifiedTime(), chunkDetail, true);
							}

							if (chunkDetail != null) {
								// Each chunk held by the record gives up one reference before the
								// list is cleared below. If no detail is found, that chunk's count
								// is left unchanged.
								chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
								externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
							}
						}
					}

					// Clearing the chunk list and storage place leaves the record as a base with
					// no stored data, stamped with the current server time.
					backUpImage.setChunkFiles(new ArrayList<ChunkFile>());

					backUpImage.setLastServerModifiedTime(System.currentTimeMillis());
					backUpImage.setStoragePlace(null);
					backUpImage.setGatewayName(fileElement.getGatewayName());
					backUpImage.setMail(isMail);

					// setting access time for baseBackup.
					if (fileElement.getAccessTime() != 0) {
						backUpImage.setAccessTime(fileElement.getAccessTime());
					}

					backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);
				}

				fileUploadDetailsElement.setBkpId(alreadyExist);

				return fileUploadDetailsElement;
			}

			if (lastRecordPresent) {
				newStatus = PCHelperConstant.REVISION_STATUS.MODIFIED.toString();
			} else {
				newStatus = PCHelperConstant.REVISION_STATUS.ADDED.toString();
			}

			logger.debug(lastRecordPresent + " ############### newStatus    " + newStatus + "....ew.." + fileElement.getEwsId());

			long fileSizeinBytes = fileElement.getSize();

			BaseController.printLogs("...fileinbytes...." + fileSizeinBytes, PCHelperConstant.isBrevityLogging());

			// Integer division truncates the size, so 1536 bytes gives 1 KB and 1023 bytes gives
			// 0.
			long filesizeInKB = fileSizeinBytes / 1024;
			long storageUtilized;

			// if a record is already present, older revisions may be pruned and the
			// storage is adjusted by the freed size; otherwise the full size is used
			if (lastRecordPresent) {

				// The result is the new size minus the sizes of pruned versions and can be
				// negative. For example, a 100 KB file that prunes one 80 KB version gives 20.
				storageUtilized = getStorageUtilizedAfterRevisionChange(cloudId, cloudName, backUpImage.getUserName(),
						filesizeInKB, backUpImagesList, userUnderLegalHold, device);

			} else {
				storageUtilized = filesizeInKB;
			}

			// Either value can be negative when the file shrank: 80 KB new against a 100 KB
			// previous version gives -20. With no non-deleted version, the whole size counts.
			long latestVersionSize = filesizeInKB - prevVersionSize;

			// The saved image's id is only applied to the result after the try block, whereas the
			// early return above sets bkpId itself.
			id = uploadExternalFile(cloudId, cloudName, fileElement, device, fileName, newStatus);

			fileUploadDetailsElement.setFileSize(storageUtilized);

			fileUploadDetailsElement.setLatestVersionSize(latestVersionSize);

			BaseController.printLogs("!!!Insert to Backup    completed  " + newStatus + " ... id.... " + id, PCHelperConstant.isBrevityLogging());

		} catch (ParacloudBackupException e) {

				// The backup exception is rethrown with its response code kept. The BSON size
				// exception is rethrown as is, and any other exception becomes a backup exception
				// with code 500.
				logger.error("@ResourceFunnelException@", e);

				throw new ParacloudBackupException("Exception occured in uploadImpl" + e, e.getResponseCode());
			} catch (BsonMaximumSizeExceededException e) {
				logger.error("@Exception@", e);
				throw e;
			} catch (Exception e) {
				logger.error("@Exception@", e);
				throw new ParacloudBackupException("Exception occured in uploadImpl" + e, 500);
			}

		if (id != null) {
			fileUploadDetailsElement.setBkpId(id.toString());
		}

		return fileUploadDetailsElement;

	}

	/**
	 * Paths are treated as Unix-style when the OS type is "Android" or null, and as another style
	 * for any other OS type. Devices with lowercase conversion enabled additionally get the
	 * converted path lowercased.
	 */
	private void convertToServerPath(BackupElement fileElement, Device device) {

		String ostype = device.getOsType();
		boolean unixStyle = ostype != null ? ostype.equals("Android") : true;

		String convertedPath = PathConversionHelper.getServerCompatiblePath(fileElement.getFileCompletePath(), unixStyle);

		if (device.isLowercasePathConversionEnabled()) {
			convertedPath = PathConversionHelper.getLowercaseConvertedPath(convertedPath);
		}

		fileElement.setFileCompletePath(convertedPath);

	}

	/**
	 * Two folders always match. Otherwise a match needs the stored MD5 to equal the incoming one,
	 * so the stored image must have a checksum.
	 */
	private boolean checkIfRevisionHasBeenModified(BackupElement fileElement, BackUpImage backUpImage) {

		if (backUpImage.isFolder() && fileElement.isFolder()) {
			return true;
		}
		if (backUpImage.getMd5Checksum().equals(fileElement.getMd5Checksum())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns fileSize minus the sizes of the non-deleted versions removed here, or fileSize
	 * unchanged under legal hold or unlimited versions. Example with the default limit of 2, three
	 * live versions of 30, 40 and 50 KB (oldest first) and a new 60 KB file: 30 is removed (count
	 * 2), 40 is removed (count 1), then 2 <= 1 fails and the loop stops, giving 60 - 70 = -10.
	 */
	public long getStorageUtilizedAfterRevisionChange(int cloudId, String cloudName, String userName, Long fileSize,
													  List<BackUpImage> backUpImages, String userUnderLegalHold, Device device) {

		long storageUtilized;

		// count the versions that are not deleted
		int currentNoOfVersions = backUpImages.stream()
				.filter(backupImage -> !backupImage.getStatus().equalsIgnoreCase("DELETED"))
				.collect(Collectors.toList()).size();

		boolean isUserUnderLegalHold = false;
		logger.debug(" User under legal hold from agent .... " + userUnderLegalHold);

		// default when the user has no backup policy
		int maxVersionsToKeep = 2;
		storageUtilized = fileSize;

		// fetch user information from DB
		User userByName = userDao.getUserByName(cloudId, userName);

		boolean isOneDriveDevice = false;

		if (!StringUtils.isEmpty(device.getOsType()) && Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(device.getOsType())) {
			isOneDriveDevice = true;
		}

		if (userByName != null  && !StringUtils.isEmpty(userByName.getPolicyName())) {

			BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId,userByName.getPolicyName());

			isUserUnderLegalHold = backupPolicy.isLegalHoldEnabled();

			maxVersionsToKeep = backupPolicy.getMaxVersions();

		}

		logger.debug(" Is User under legal hold .... " + isUserUnderLegalHold);

		// Under legal hold nothing is pruned and the full new size is charged.
		if (isUserUnderLegalHold)
			return storageUtilized;

		logger.debug("maxVersionsToKeep..................." + maxVersionsToKeep + "current no of versions........"
				+ currentNoOfVersions);

		// -1 means unlimited versions; otherwise the oldest revisions are removed
		// until the version limit is respected
		if (maxVersionsToKeep != -1) {

			long deleteFileSize = 0L;

			// Sorting a copy in ascending server time puts the oldest revisions first and leaves
			// the caller's list order as it was.
			List<BackUpImage> bkpImageList = backUpImages.stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime))
					.collect(Collectors.toList());
			for (BackUpImage bkpImage : bkpImageList) {

				logger.debug("bkpImage " + bkpImage.getId() + " ...bkpImage...status..." + bkpImage.getStatus()
						+ "...currentNoOfVersions.." + currentNoOfVersions);

				// A limit of 0 removes every non-busy entry. Otherwise removal continues while the
				// live count is at least the limit, which leaves room for the revision about to be
				// added.
				if (maxVersionsToKeep <= currentNoOfVersions || maxVersionsToKeep == 0) {

					// A busy entry is skipped without lowering the count, so a newer entry may be
					// removed in its place.
					if(bkpImage.isBusy()) {
						logger.debug("bkp image is busy so don't delete:" + bkpImage.getId());
						continue;
					}

					if (!bkpImage.getStatus().equals("DELETED")) {

						removeBackupImage(bkpImage, cloudId, cloudName, device);

						currentNoOfVersions--;

						deleteFileSize += bkpImage.getSize();

					} else {

						// Deleted entries in the oldest prefix are purged as well, but they
						// neither reduce the live count nor add to the freed size.
						removeBackupImage(bkpImage, cloudId, cloudName, device);

					}
				} else {
					break;
				}

			}

			storageUtilized = (fileSize - deleteFileSize);

			logger.debug(fileSize + "..." + deleteFileSize + ".........versionupdated size.... " + storageUtilized);

			return storageUtilized;

		} else {

			logger.debug("Maxversions Unlimited...................");
		}
		return storageUtilized;
	}

	/**
	 * Builds a new image from the element, copies the mail, task and contact fields, and saves it
	 * through the parent-creating path, returning the id assigned on save.
	 */
	private ObjectId uploadExternalFile(int cloudId, String cloudName, BackupElement fileElement, Device device,
                                        String fileName, String newStatus) throws IOException, NoSuchAlgorithmException {
		String intermediateUploadFolder = device.getDeviceTempPath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ "backup";

		File intermediateFile = new File(
				intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);

		BackUpImage backUpImage = new BackUpImage();
		// The filesystem path is derived from the content checksum by PathGenerator.
		String fsPath = getFsPathForFile(fileElement.getMd5Checksum());

		convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage, device, fileElement.isBaseBackup(),
				fsPath, newStatus);

		long fileSizeinBytes = fileElement.getSize();

		long filesizeInKB = fileSizeinBytes / 1024;

		// This replaces the raw size copied by convertToBackUpImage with the KB value, while
		// sizeInBytes keeps the exact byte count.
		backUpImage.setSize(filesizeInKB);
		backUpImage.setSizeInBytes(fileSizeinBytes);
		backUpImage.setGatewayName(fileElement.getGatewayName());
		backUpImage.setSubject(fileElement.getSubject());
		backUpImage.setFrom(fileElement.getFrom());
		backUpImage.setBodyContent(fileElement.getBodyContent());
		backUpImage.setBccRecipients(fileElement.getBccRecipients());
		backUpImage.setCcRecipients(fileElement.getCcRecipients());
		backUpImage.setToRecipients(fileElement.getToRecipients());
		backUpImage.setHasAttachments(fileElement.isHasAttachments());
		backUpImage.setTaskSubject(fileElement.getTaskSubject());
		backUpImage.setTaskStartDate(fileElement.getTaskStartDate());
		backUpImage.setTaskReminderTime(fileElement.getTaskReminderTime());
		backUpImage.setTaskDueDate(fileElement.getTaskDueDate());
		backUpImage.setContactMobile(fileElement.getContactMobile());
		backUpImage.setContactAddrStreet(fileElement.getContactAddrStreet());
		backUpImage.setContactAddrCity(fileElement.getContactAddrCity());
		backUpImage.setContactAddrState(fileElement.getContactAddrState());
		backUpImage.setContactAddrCountry(fileElement.getContactAddrCountry());
		backUpImage.setContactAddrPostalCode(fileElement.getContactAddrPostalCode());
		logger.debug("..taskkduedate..." + fileElement.getTaskDueDate());
		boolean isMail = false;

		if (device.getOsType().equalsIgnoreCase("OUTLOOK")) {
			isMail = true;
			backUpImage.setEwsId(fileElement.getEwsId());
		}

		backUpImage.setMail(isMail);

		// for attachments...
		List<MailAttachment> attachments = new ArrayList<MailAttachment>();
		if (!CollectionUtils.isEmpty(fileElement.getAttachments())) {

			MailAttachment mailAttachment;

			for (MailAttachmentElement elementattachment : fileElement.getAttachments()) {

				logger.debug("..mailattachment..." + elementattachment);
				mailAttachment = new MailAttachment();

				BeanUtils.copyProperties(elementattachment, mailAttachment);

				logger.debug("..mailattachment val... ..." + elementattachment.getName());

				attachments.add(mailAttachment);
			}

			backUpImage.setAttachments(attachments);
		}

		if (fileElement.getFromEmailAddress() != null) {
			OutlookEmailAddress outlookEmailAddress = new OutlookEmailAddress();

			BeanUtils.copyProperties(fileElement.getFromEmailAddress(), outlookEmailAddress);

			backUpImage.setFromEmailAddress(outlookEmailAddress);
		}

		List<OutlookEmailAddress> addresses = new ArrayList<OutlookEmailAddress>();

		if (!CollectionUtils.isEmpty(fileElement.getToRecipientsAddress())) {

			for (OutlookEmailAddressElement address : fileElement.getToRecipientsAddress()) {

				OutlookEmailAddress emailAddress = new OutlookEmailAddress();

				BeanUtils.copyProperties(address, emailAddress);

				addresses.add(emailAddress);
			}

			backUpImage.setToRecipientsAddress(addresses);
		}

		if (!CollectionUtils.isEmpty(fileElement.getCcRecipientsAddress())) {

			// A fresh list is needed here, otherwise the CC addresses would be appended to the
			// same list object already set as the To addresses.
			addresses = new ArrayList<OutlookEmailAddress>();

			for (OutlookEmailAddressElement address : fileElement.getCcRecipientsAddress()) {

				OutlookEmailAddress emailAddress = new OutlookEmailAddress();

				BeanUtils.copyProperties(address, emailAddress);

				addresses.add(emailAddress);
			}

			backUpImage.setCcRecipientsAddress(addresses);
		}

		if (!CollectionUtils.isEmpty(fileElement.getBccRecipientsAddress())) {

			addresses = new ArrayList<OutlookEmailAddress>();

			for (OutlookEmailAddressElement address : fileElement.getBccRecipientsAddress()) {

				OutlookEmailAddress emailAddress = new OutlookEmailAddress();

				BeanUtils.copyProperties(address, emailAddress);

				addresses.add(emailAddress);
			}

			backUpImage.setBccRecipientsAddress(addresses);
		}

		if (fileElement.getSentDate() != null) {

			Date sentDate = null;
			try {
				// The pattern expects day, abbreviated month name and year, then 24-hour time. The
				// formatter is built per call, because SimpleDateFormat instances are not
				// thread-safe and must not be shared.
				SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				sentDate = f.parse(fileElement.getSentDate());
				backUpImage.setSentDate(sentDate);

			} catch (ParseException e) {
				// an unparsable sent date is ignored
			}

			if (sentDate != null || !StringUtils.isEmpty(fileElement.getSubject())
					|| !StringUtils.isEmpty(fileElement.getBodyContent())) {
				if (sentDate != null) {
					backUpImage.setLastServerModifiedTime(sentDate.getTime());
				}

			}
		}

		backUpImage.setLastServerModifiedTime(System.currentTimeMillis());

		return createRevisionForExternalBackupFile(cloudId, cloudName, intermediateFile, backUpImage, filesizeInKB,
				device);

	}

	private String getFsPathForFile(String md5) {
		return PathGenerator.getFsPath(md5);
	}

	/**
	 * Copies the fields common to files and synthesised folders. The size is copied as received,
	 * and callers that need KB overwrite it afterwards.
	 */
	public static void convertToBackUpImage(BackupElement fileElement, String regID, BackUpImage backUpImage,
											Device device, boolean isBaseBackupFolder, String fsPath, String status) {

		long timeMilliSec = System.currentTimeMillis();

		backUpImage.setDevicePath(fileElement.getFileCompletePath());
		backUpImage.setFileName(fileElement.getFileName());
		backUpImage.setDeviceUUID(device.getDeviceUUID());
		backUpImage.setLastServerModifiedTime(timeMilliSec);
		backUpImage.setFolder(fileElement.isFolder());
		backUpImage.setMd5Checksum(fileElement.getMd5Checksum());
		backUpImage.setPresent(fileElement.isPresent());
		backUpImage.setfSPath(fsPath);
		backUpImage.setStatus(status);
		backUpImage.setLastClientModifiedTime(fileElement.getLastClientModifiedTime());
		backUpImage.setBaseBackup(isBaseBackupFolder);
		backUpImage.setSize(fileElement.getSize());
		backUpImage.setOdItemId(fileElement.getOdItemId());
		backUpImage.setEwsId(fileElement.getEwsId());
		backUpImage.setOdParentItemId(fileElement.getParentItemId());
		backUpImage.setUserName(device.getUserName());

		// setting access time for baseBackup.
		if (fileElement.getAccessTime() != 0) {
			backUpImage.setAccessTime(fileElement.getAccessTime());
		}

		if (!StringUtils.isEmpty(fileElement.getContainerName())) {
			backUpImage.setContainerName(fileElement.getContainerName());
		}

		if (!StringUtils.isEmpty(fileElement.getContainerType())) {
			backUpImage.setContainerType(fileElement.getContainerType());
		}

	}

	/*
	 * Used when a new file or a modification to a file has come for backup;
	 * creates missing parent entries and saves the backup image.
	 */
	public ObjectId createRevisionForExternalBackupFile(int cloudId, String cloudName, File intermediateUploadPath,
														BackUpImage backUpImage, long fileSize, Device device) throws IOException {

		return createParentsAndSaveEntryForExternalBackup(cloudId, cloudName, backUpImage, device);
	}

	/**
	 * This method will create parent dir entry in DB if parent not present.
	 */
	public ObjectId createParentsAndSaveEntryForExternalBackup(int cloudId, String cloudName, BackUpImage backUpImage,
															   Device device) {

		// The parent is looked up by splitting the image's device path, and ancestor records are
		// created before the image itself is saved.
		BackUpImage parentBackUpImage = getParentFile(cloudId, cloudName, backUpImage, device);

		BaseController.printLogs(
				backUpImage.getEwsId() + "... parent file path ews.... " + backUpImage.getDevicePath(), PCHelperConstant.isBrevityLogging());

		// A parent that exists but is flagged not present is treated like a missing one, so its
		// folder chain is rebuilt.
		if (parentBackUpImage == null || (!parentBackUpImage.isPresent())) {

			List<BackupElement> fileElementList = getParentfolders(cloudId, cloudName, backUpImage.getDevicePath(),
					device, backUpImage.getContainerName(), backUpImage.getContainerType());

			if (fileElementList != null && !fileElementList.isEmpty()) {

				createParentFolders(cloudId, cloudName, fileElementList, device, backUpImage.getOdParentItemId());

			}
		}

		// The container name is kept only when it names the last component of the device path.
		if (!StringUtils.isEmpty(backUpImage.getContainerName())) {
			setContainerDetailsForBackupImage(backUpImage);
		}

		backUpImage.setExternalStorage(true);
		// The id is read back from the same object after saving, so the DAO call is relied on to
		// set it.
		backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);
		BaseController.printLogs("...ewwsssiiiddd...." + backUpImage.getEwsId() + "....id... " + backUpImage.getId(), PCHelperConstant.isBrevityLogging());

		return backUpImage.getId();

	}

	/**
	 * Each element that has no present record is saved as an ADDED folder. The parentItemId
	 * argument is the fallback item id for every folder in the list, not only the nearest one.
	 */
	public void createParentFolders(int cloudId, String cloudName, List<BackupElement> fileElementList, Device device,
									String parentItemId) {
		for (BackupElement fileElement : fileElementList) {

			BackUpImage oldBckupImage;

			// A null path occurs for the outermost element built by getParentfolders, the one
			// whose name has no slash in front of it.
			if (fileElement.getFileCompletePath() == null) {

				oldBckupImage = backUpImageDao.getBackUpImageForFileWithNullPath(cloudId, cloudName, fileElement.getFileName(),
						device);

			} else {

				// The configuration can direct this lookup to read from the secondary.
				boolean readPreference = false;
				if(PCHelperConstant.isReadPreferenceFromSecondary()) {
					logger.debug(" Readpreference to Secondary createParentFolders .......");
					readPreference = true;
				}

				oldBckupImage = backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileElement.getFileName(),
						fileElement.getFileCompletePath(), device, readPreference);
			}

			if (oldBckupImage == null || !oldBckupImage.isPresent()) {

				BackUpImage backUpImage = new BackUpImage();
				convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage, device, false,
						PathGenerator.getFsPath(fileElement.getMd5Checksum()),
						PCHelperConstant.REVISION_STATUS.ADDED.toString());

				if (Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(device.getDeviceType())) {

					// the "Files" node gets an empty item id; other folders are looked up by path
					// and fall back to the parent item id
					if (!"Files".equalsIgnoreCase(backUpImage.getFileName())) {
						// The folder's full path joins its parent path and its own name, so parent
						// "/a" and name "b" give "/a/b".
						String path = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
						logger.debug("....before getting  path itemidfor folder ..... ");
						String folderItemId = msUtilDao.getFolderItemId(path, device.getDeviceUUID());
						logger.debug("....after path itemidfor folder ..... " + path + "...... " + folderItemId);
						if (!StringUtils.isEmpty(folderItemId)) {
							backUpImage.setOdItemId(folderItemId);
						} else {
							backUpImage.setOdItemId(parentItemId);
						}
					} else {
						backUpImage.setOdItemId("");
					}

				}

				backUpImageDao.saveImageToBackUpDao(cloudId, cloudName, backUpImage, device);
			}

		}
	}

	/**
	 * Splits the child's device path into its last component and the prefix before it. For
	 * example, "/docs/reports" and "/docs/reports/" both give name "reports" with path "/docs",
	 * "/docs" gives "docs" with path "", and "docs" gives "docs" with a null path.
	 */
	private BackUpImage getParentFile(int cloudId, String cloudName, BackUpImage childBackUpImage, Device device) {
		String parentFilePath = childBackUpImage.getDevicePath();
		if (parentFilePath == null) {
			return null;
		}
		int lastIndex = parentFilePath.lastIndexOf('/');
		// Only the empty string stops here; a non-empty path without a slash continues with a null
		// folder path.
		if (lastIndex == -1 && "".equals(parentFilePath)) {
			return null;
		}
		String fileName;
		if (parentFilePath.endsWith("/")) {
			parentFilePath = parentFilePath.substring(0, lastIndex);
			lastIndex = parentFilePath.lastIndexOf('/');
			fileName = parentFilePath.substring(lastIndex + 1);
		} else {
			fileName = parentFilePath.substring(lastIndex + 1);

		}

		String filePath = null;
		if (lastIndex != -1) {
			filePath = parentFilePath.substring(0, parentFilePath.length() - fileName.length() - 1);
		}
		return getBackUpImage(cloudId, cloudName, fileName, filePath, device);
	}

	public BackUpImage getBackUpImage(int cloudId, String cloudName, String fileName, String folderPath,
									  Device device) {

		boolean readPreference = false;

		if(PCHelperConstant.isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary getBackUpImage .......");
			readPreference = true;
		}

		return backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileName, folderPath, device, readPreference);
	}

	/**
	 * Walks upward from the given folder path, collecting one folder element per ancestor until it
	 * reaches one that is present. For "/a/b", with nothing present, the result is [b in "/a", a
	 * in "ROOT", ROOT with a null path], nearest first, and this is the order in which
	 * createParentFolders saves them.
	 */
	private List<BackupElement> getParentfolders(int cloudId, String cloudName, String parentFilePath, Device device,
			String containerName, String containerType) {
		String parentFilePathTemp = parentFilePath;
		List<BackupElement> elements = new ArrayList<BackupElement>();
		BackupElement fileElement = new BackupElement();
		if (parentFilePathTemp == null) {
			return null;
		}
		int lastIndex = parentFilePathTemp.lastIndexOf('/');
		if (lastIndex == -1 && "".equals(parentFilePathTemp)) {
			return null;
		}
		String fileName;
		if (parentFilePathTemp.endsWith("/")) {
			parentFilePathTemp = parentFilePathTemp.substring(0, lastIndex);
			lastIndex = parentFilePathTemp.lastIndexOf('/');
			fileName = parentFilePathTemp.substring(lastIndex + 1);
		} else {
			fileName = parentFilePathTemp.substring(lastIndex + 1);

		}

		String filePath = null;
		if (lastIndex != -1) {
			filePath = parentFilePathTemp.substring(0, parentFilePathTemp.length() - fileName.length() - 1);
		}

		BackUpImage backUpImage = getBackUpImage(cloudId, cloudName, fileName, filePath, device);
		if (backUpImage != null && backUpImage.isPresent()) {
			return null;
		}

		fileElement.setFileName(fileName);
		fileElement.setFolder(true);
		if (filePath != null && filePath.isEmpty()) {
			// An empty prefix becomes "ROOT", so the next recursive call yields a "ROOT" element
			// with a null path and then ends on the null path.
			filePath = "ROOT";
		}
		fileElement.setFileCompletePath(filePath);
		// Synthesised folders carry the literal checksum "null", from which createParentFolders
		// derives their filesystem path, and a size of 0.
		fileElement.setMd5Checksum("null");
		fileElement.setPresent(true);
		fileElement.setSize(0);

		// keep the container name only on the folder whose path ends with it
		if (containerName != null && fileElement.getFileCompletePath() != null) {

			if (!fileElement.getFileCompletePath().endsWith(containerName)) {
				fileElement.setContainerName(null);
			} else {
				fileElement.setContainerName(containerName);
			}

		}

		elements.add(fileElement);
		List<BackupElement> elements2 = getParentfolders(cloudId, cloudName, fileElement.getFileCompletePath(), device,
				containerName, containerType);
		if (elements2 != null)
			elements.addAll(elements2);
		return elements;

	}

	/**
	 * Deletes the revision record first and then releases one reference on the chunk detail of
	 * each chunk file it held, using the same exact-then-case-insensitive lookup as the
	 * full-backup path.
	 */
	private void removeBackupImage(BackUpImage toDeleteBackupImage, int cloudId, String cloudName, Device device) {

		backUpImageDao.deleteRevision(cloudId, cloudName, toDeleteBackupImage, device);

		List<ChunkFile> chunkFiles = toDeleteBackupImage.getChunkFiles();

		String userName  = toDeleteBackupImage.getUserName();
		String dedupVal = getDedupValue(userName);

		for (ChunkFile chunkFile : chunkFiles) {

            ChunkDetail chunkDetail = null;

            chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
                    toDeleteBackupImage.getUserName(), dedupVal, chunkFile.getMd5(),
                    toDeleteBackupImage.getLastServerModifiedTime(), chunkDetail, false);

            if (chunkDetail == null) {
                logger.debug("................chunk detail is empty for userName "
                        + toDeleteBackupImage.getUserName() + " so search with userName case insesitive...........");
                chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
                        toDeleteBackupImage.getUserName(), dedupVal, chunkFile.getMd5(),
                        toDeleteBackupImage.getLastServerModifiedTime(), chunkDetail, true);
            }

			if (chunkDetail != null) {

				try {

					chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);

					externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);

					logger.debug(" Chunk updated succcessfully for delete ..........");

				} catch (OptimisticLockingFailureException e) {

					logger.trace(e + "");
					logger.error("Exception while removing backup image :" + e.getMessage());
					// retry the ref count update with a freshly loaded chunk detail
					int count = 0;
					int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();
					while (true) {

						try {

							logger.debug(" retry chunk update ..............." + chunkFile.getMd5());

							ChunkDetail chunkDetailObj = null;

							chunkDetailObj = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
                                    toDeleteBackupImage.getUserName(), dedupVal, chunkFile.getMd5(),
                                    toDeleteBackupImage.getLastServerModifiedTime(), chunkDetailObj, false);

							if (chunkDetailObj == null) {
								logger.debug("................chunk detail is empty for userName "
										+ toDeleteBackupImage.getUserName() + " so search with userName case insesitive...........");

								chunkDetailObj = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
                                        toDeleteBackupImage.getUserName(), dedupVal, chunkFile.getMd5(),
                                        toDeleteBackupImage.getLastServerModifiedTime(), chunkDetailObj, true);
							}

							chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() - 1);

							logger.debug(chunkFile.getMd5() + " @@@@@@ ................ retry count " + count);

							externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
							break;

						}

						catch (Exception ex) {

							logger.trace(ex + "");

							logger.error(" ex ..." + ex.getMessage());

							if (++count == maxTries)
								break;

						}
					}

				}

			}
		}

	}

	/**
	 * The comparison ignores case: device path "/mail/Inbox" with container name "inbox" keeps
	 * both fields, while any other final component clears both the name and the type.
	 */
	private void setContainerDetailsForBackupImage(BackUpImage backUpImage) {

		// Paths.get parses the device path with the platform's default file system rules.
		Path p = Paths.get(backUpImage.getDevicePath());

		String parentFile = p.getFileName().toString();

		if (!parentFile.equalsIgnoreCase(backUpImage.getContainerName())) {

			backUpImage.setContainerName(null);
			backUpImage.setContainerType(null);

		}
	}

    /**
     * Returns the dedup setting of the user's policy, or null when the user or the policy name is
     * missing. Both lookups here use cloud id 1 regardless of the caller's cloud id.
     */
    private String getDedupValue(String userName) {

        String dedupVal = null;

        User userByName = userDao.getUserByName(1, userName);

        if (userByName != null  && !StringUtils.isEmpty(userByName.getPolicyName())) {

            BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(1,userByName.getPolicyName());

            dedupVal = backupPolicy.getDedup();

        }

        return dedupVal;

    }

}
