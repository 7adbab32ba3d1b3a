/*
 * Contract for loading a named retry policy and a cloud's OdbIdLookup entries. It also returns the
 * user name recorded for a given folder name.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;

public interface RetryPolicyDao {

	public List<OdbIdLookup> getOdbIdsForLookup(int cloudId);

	public RetryPolicyTable getRetryPolicy(int cloudId, String policyName);

	public String getuserNameForOdbFoldernName(int cloudId, String folderName);
}
