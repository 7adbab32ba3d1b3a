/*
 * Declares a one-method contract that takes a company id, cloud name, backup element, device,
 * legal-hold user and full-backup flag, and returns file upload details.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.Device;
import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;

@FunctionalInterface
public interface BackupService {
	public FileUploadDetailsElement uploadExternalFileToBackUp(int companyId,
			String cloudName, BackupElement backupElement, Device device,
			String userUnderLegalHold, boolean isFullBackup);
}
