/*
 * Declares one temp-file cleanup call that is handed a UtilService.
 */
package com.pg.service;

public interface DeleteTempDataTimerService {
	
	public void deleteTempFilesBasedonBatchstatus(UtilService utilService);

}
