package com.pg.service;

import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;

import java.util.List;

import net.jodah.failsafe.RetryPolicy;

public interface RetryService {

	public RetryPolicyTable getRetryPolicyTable(int companyId, String cloudType);

	public void saveRetryPolicy(int userId, RetryPolicyTable retryPolicyTable);

	public RetryPolicy valueOf(RetryPolicyTable retryPolicyTable);
	
	public List<OdbIdLookup> getOdbIdsForLookup(int companyId);
	
	public String getuserNameFromOdbFolderName(int companyId, String deleteLocalPath);

}
