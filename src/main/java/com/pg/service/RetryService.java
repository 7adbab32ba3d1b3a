/*
 * Declares per-company storage of retry policies and their conversion, where valueOf turns a
 * stored RetryPolicyTable into a Failsafe RetryPolicy. It also declares ODB id and folder-name
 * lookups.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;

import java.util.List;

import net.jodah.failsafe.RetryPolicy;

public interface RetryService {

	public RetryPolicyTable getRetryPolicyTable(int companyId, String policyName);

	public void saveRetryPolicy(int companyId, RetryPolicyTable retryPolicyTable);

	public RetryPolicy valueOf(RetryPolicyTable retryPolicyTable);
	
	public List<OdbIdLookup> getOdbIdsForLookup(int companyId);
	
	public String getuserNameFromOdbFolderName(int companyId, String folderName);

}
