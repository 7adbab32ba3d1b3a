/*
 * Describes one backed-up item of a device, either a file or a folder, with its place on the
 * device, checksum, sizes, times and the chunk files holding its content. Extra fields carry mail
 * data (subject, sender, recipients, body, attachments) and contact and task details. It is a
 * plain bean of private fields with a getter and setter each and no validation. MSUtilDaoImpl
 * matches entries on deviceUUID, devicePath, fileName and folder, skips those without an odItemId,
 * and takes the newest by lastServerModifiedTime.
 */
package com.zallavia.pcbd.domain;

import java.util.Date;
import java.util.List;
import org.bson.types.ObjectId;

public class BackUpImage {

	/**
	 * Primitive fields such as this read 0 or false on a new object until set.
	 */
	private long accessTime;
	/**
	 * A new object returns null here, as it does for every list field in this class, so callers
	 * iterating it need a null check.
	 */
	private List<MailAttachment> attachments;
	private boolean baseBackup;
	/**
	 * Each recipient group (bcc, cc, to) is kept twice, once as a single string and once as a list
	 * of OutlookEmailAddress, and nothing here keeps the two in step.
	 */
	private String bccRecipients;
	private List<OutlookEmailAddress> bccRecipientsAddress;
	private String bodyContent;
	private boolean busy;
	private String ccRecipients;
	private List<OutlookEmailAddress> ccRecipientsAddress;
	/**
	 * These are the chunk files that hold the item's content, and the list is null until set.
	 */
	private List<ChunkFile> chunkFiles;
	private String contactAddrCity;
	private String contactAddrCountry;
	private String contactAddrPostalCode;
	private String contactAddrState;
	private String contactAddrStreet;
	private String contactMobile;
	private String containerName;
	private String containerType;
	/**
	 * This is the parent folder path without the item's own name, so the folder "/docs/reports" is
	 * stored with devicePath "/docs" and fileName "reports".
	 */
	private String devicePath;
	/**
	 * MSUtilDaoImpl uses the same UUID to load the Device that picks the collection and to filter
	 * entries inside it.
	 */
	private String deviceUUID;
	private String ewsId;
	private boolean externalStorage;
	private String fSPath;
	private String fileName;
	/**
	 * The folder lookup in MSUtilDaoImpl only considers entries where this is true.
	 */
	private boolean folder;
	private String from;
	private OutlookEmailAddress fromEmailAddress;
	private String gatewayName;
	private boolean hasAttachments;
	/**
	 * This is the document's ObjectId, and it is null on a new object until the store assigns one
	 * when it is saved.
	 */
	private ObjectId id;
	/**
	 * As a boxed Long this can stay null, unlike lastServerModifiedTime, which defaults to 0.
	 */
	private Long lastClientModifiedTime;
	/**
	 * The folder lookup sorts on this field descending so the newest entry wins, which means an
	 * unset 0 sorts after any positive time.
	 */
	private long lastServerModifiedTime;
	private boolean mail;
	private String md5Checksum;
	/**
	 * MSUtilDaoImpl.getFolderItemId returns this value, but never from entries where it is null or
	 * empty.
	 */
	private String odItemId;
	private String odParentItemId;
	private boolean present;
	/**
	 * The getter and setter pass the same mutable Date reference, so changing the returned Date
	 * also changes this entry.
	 */
	private Date sentDate;
	/**
	 * size and sizeInBytes are separate longs, and neither is derived from the other here.
	 */
	private long size;
	private long sizeInBytes;
	/**
	 * Status and storagePlace are free strings with no allowed values enforced in this class.
	 */
	private String status;
	private String storagePlace;
	private String subject;
	/**
	 * Task dates and the reminder time are plain strings, so this class does no parsing or format
	 * checking on them.
	 */
	private String taskDueDate;
	private String taskReminderTime;
	private String taskStartDate;
	private String taskSubject;
	private String toRecipients;
	private List<OutlookEmailAddress> toRecipientsAddress;
	private String userName;

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public List<MailAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MailAttachment> attachments) {
		this.attachments = attachments;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public List<OutlookEmailAddress> getBccRecipientsAddress() {
		return bccRecipientsAddress;
	}

	public void setBccRecipientsAddress(List<OutlookEmailAddress> bccRecipientsAddress) {
		this.bccRecipientsAddress = bccRecipientsAddress;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public List<OutlookEmailAddress> getCcRecipientsAddress() {
		return ccRecipientsAddress;
	}

	public void setCcRecipientsAddress(List<OutlookEmailAddress> ccRecipientsAddress) {
		this.ccRecipientsAddress = ccRecipientsAddress;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getContactAddrCity() {
		return contactAddrCity;
	}

	public void setContactAddrCity(String contactAddrCity) {
		this.contactAddrCity = contactAddrCity;
	}

	public String getContactAddrCountry() {
		return contactAddrCountry;
	}

	public void setContactAddrCountry(String contactAddrCountry) {
		this.contactAddrCountry = contactAddrCountry;
	}

	public String getContactAddrPostalCode() {
		return contactAddrPostalCode;
	}

	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}

	public String getContactAddrState() {
		return contactAddrState;
	}

	public void setContactAddrState(String contactAddrState) {
		this.contactAddrState = contactAddrState;
	}

	public String getContactAddrStreet() {
		return contactAddrStreet;
	}

	public void setContactAddrStreet(String contactAddrStreet) {
		this.contactAddrStreet = contactAddrStreet;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public boolean isExternalStorage() {
		return externalStorage;
	}

	public void setExternalStorage(boolean externalStorage) {
		this.externalStorage = externalStorage;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public OutlookEmailAddress getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(OutlookEmailAddress fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public Long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(Long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getOdParentItemId() {
		return odParentItemId;
	}

	public void setOdParentItemId(String odParentItemId) {
		this.odParentItemId = odParentItemId;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(String taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public String getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(String taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
	}

	public String getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(String taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	public List<OutlookEmailAddress> getToRecipientsAddress() {
		return toRecipientsAddress;
	}

	public void setToRecipientsAddress(List<OutlookEmailAddress> toRecipientsAddress) {
		this.toRecipientsAddress = toRecipientsAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
