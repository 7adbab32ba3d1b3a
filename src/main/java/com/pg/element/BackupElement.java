/*
 * Holds one backed-up item as a flat mutable bean whose fields cover files, mail messages,
 * contacts and tasks, so for any one item most fields stay at their defaults: null for references,
 * false for booleans and 0 for long. Mail recipients appear twice, as a String and as a list of
 * OutlookEmailAddressElement, and the sender likewise appears as both from and fromEmailAddress.
 * Setters keep the caller's reference without copying, and nothing here checks that the paired
 * forms agree.
 */
package com.pg.element;

import java.util.List;

public class BackupElement {

	/**
	 * Primitive long, so an unset value reads 0, while lastClientModifiedTime is a Long that reads
	 * null when unset.
	 */
	private long accessTime;
	/**
	 * Independent of hasAttachments. A true flag with a null or empty list, or the reverse, is not
	 * prevented here.
	 */
	private List<MailAttachmentElement> attachments;
	private boolean baseBackup;
	/**
	 * Plain-text form of the Bcc recipients, kept apart from bccRecipientsAddress; updating one
	 * does not update the other.
	 */
	private String bccRecipients;
	private List<OutlookEmailAddressElement> bccRecipientsAddress;
	private String bodyContent;
	private String ccRecipients;
	private List<OutlookEmailAddressElement> ccRecipientsAddress;
	/**
	 * Contact address parts are separate strings with no combined form, so a caller that builds a
	 * full address must handle any of them being null.
	 */
	private String contactAddrCity;
	private String contactAddrCountry;
	private String contactAddrPostalCode;
	private String contactAddrState;
	private String contactAddrStreet;
	private String contactMobile;
	/**
	 * containerName and containerType are free-form strings; no set of allowed values is defined
	 * or checked here.
	 */
	private String containerName;
	private String containerType;
	/**
	 * ewsId, odItemId and parentItemId are separate string identifiers, and nothing here ties an
	 * item to its parent beyond storing the string.
	 */
	private String ewsId;
	private String fileCompletePath;
	/**
	 * fileName and fileCompletePath are set separately and nothing derives one from the other, so
	 * a caller changing the name must update the full path too.
	 */
	private String fileName;
	/**
	 * folder, present and baseBackup start false, so a new element reads as a non-folder, absent,
	 * non-base item until they are set.
	 */
	private boolean folder;
	private String from;
	/**
	 * Structured sender, kept apart from the from string.
	 */
	private OutlookEmailAddressElement fromEmailAddress;
	private String gatewayName;
	/**
	 * The getter is named isHasAttachments, so JavaBeans tools see a property named
	 * hasAttachments.
	 */
	private boolean hasAttachments;
	/**
	 * Wrapper Long so an unknown time can be null; unboxing it into a long without a null check
	 * throws NullPointerException.
	 */
	private Long lastClientModifiedTime;
	private String md5Checksum;
	private String odItemId;
	private String parentItemId;
	private boolean present;
	/**
	 * Dates and times for mail and tasks are held as Strings. No parsing or format check happens
	 * here, so readers get back exactly what was set.
	 */
	private String sentDate;
	/**
	 * Primitive size defaults to 0, which cannot be told apart from an empty item.
	 */
	private long size;
	private String subject;
	private String taskDueDate;
	private String taskReminderTime;
	private String taskStartDate;
	private String taskSubject;
	private String toRecipients;
	/**
	 * List form of the To recipients, parallel to toRecipients and null until set.
	 */
	private List<OutlookEmailAddressElement> toRecipientsAddress;

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public List<MailAttachmentElement> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MailAttachmentElement> attachments) {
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

	public List<OutlookEmailAddressElement> getBccRecipientsAddress() {
		return bccRecipientsAddress;
	}

	public void setBccRecipientsAddress(List<OutlookEmailAddressElement> bccRecipientsAddress) {
		this.bccRecipientsAddress = bccRecipientsAddress;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public List<OutlookEmailAddressElement> getCcRecipientsAddress() {
		return ccRecipientsAddress;
	}

	public void setCcRecipientsAddress(List<OutlookEmailAddressElement> ccRecipientsAddress) {
		this.ccRecipientsAddress = ccRecipientsAddress;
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

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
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

	public OutlookEmailAddressElement getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(OutlookEmailAddressElement fromEmailAddress) {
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

	public Long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(Long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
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

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public String getSentDate() {
		return sentDate;
	}

	public void setSentDate(String sentDate) {
		this.sentDate = sentDate;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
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

	public List<OutlookEmailAddressElement> getToRecipientsAddress() {
		return toRecipientsAddress;
	}

	public void setToRecipientsAddress(List<OutlookEmailAddressElement> toRecipientsAddress) {
		this.toRecipientsAddress = toRecipientsAddress;
	}
}
