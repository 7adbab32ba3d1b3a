package com.pg.service.impl;

import com.zallavia.pcbd.dao.RetryPolicyDao;
import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.pg.service.RetryService;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.springframework.beans.factory.annotation.Autowired;

public class RetryServiceImpl implements RetryService {

	@Autowired
	private RetryPolicyDao retryPolicyDao;

	/**
	 * @return the retryPolicyDao
	 */
	public RetryPolicyDao getRetryPolicyDao() {
		return this.retryPolicyDao;
	}

	/**
	 * @param retryPolicyDao the retryPolicyDao to set
	 */
	public void setRetryPolicyDao(RetryPolicyDao retryPolicyDao) {
		this.retryPolicyDao = retryPolicyDao;
	}

	/**
	 * valueOf matches these names as exact, case-sensitive strings, so renaming a constant changes
	 * which stored backoff values select it.
	 */
	enum BACKOFF_TYPES {
		NONE, FIXED, RANDOM, EXPONENTIAL
	}

	@Override
	public RetryPolicyTable getRetryPolicyTable(int cloudId,
												String policyName) {

		// get the retry policy details based on the cloudId & policyName
		RetryPolicyTable retryPolicyTable = retryPolicyDao.getRetryPolicy(cloudId,
																		  policyName);
		// if the retry policy not found, get the default retry policy
		if (retryPolicyTable == null) {
			// Defaults are applied only to this newly built table. A row returned by the DAO is
			// passed back as stored, zero fields included, and valueOf then skips those settings.
			retryPolicyTable = new RetryPolicyTable();

			// if the delayInSecs is not found, assign it to 5
			if (retryPolicyTable.getDelayInSecs() == 0) {
				retryPolicyTable.setDelayInSecs(5);
			}
			
			//if the backofftype is not found, assign it to Fixed
			if (StringUtils.isEmpty(retryPolicyTable.getBackoffType())) {
				retryPolicyTable.setBackoffType(BACKOFF_TYPES.FIXED.toString());
			}

			// if the maxDurationInSecs is not found, assign it to 5 mins
			if (retryPolicyTable.getMaxDurationInSecs() == 0) {
				retryPolicyTable.setMaxDurationInSecs(300);
			}

			// if the maxRetries is not found, assign it to 5
			if (retryPolicyTable.getMaxRetries() == 0) {
				retryPolicyTable.setMaxRetries(5);
			}
		}
		return retryPolicyTable;
	}

	@Override
	public void saveRetryPolicy(int cloudId,
								RetryPolicyTable retryPolicy) {

	}

	@Override
	public RetryPolicy<HttpResponse> valueOf(RetryPolicyTable policy) {

		// A switch on a String throws NullPointerException when the value is null, so a table
		// without a backoff type fails here instead of taking the default branch.
		RetryPolicy<HttpResponse> failSafePolicy = new RetryPolicy<HttpResponse>();
		// set back off type
		switch (policy.getBackoffType()) {
		case "NONE":
			// No specific item required here
			break;
		case "FIXED":
			failSafePolicy.withDelay(Duration.ofSeconds(policy.getDelayInSecs()));
			break;
		case "RANDOM":
			// RANDOM waits a random delay between the min and max seconds, and delayInSecs is
			// ignored.
			failSafePolicy.withDelay(policy.getRandomMinValInSecs(), policy.getRandomMaxValInSecs(), ChronoUnit.SECONDS);
			break;
		case "EXPONENTIAL":
			// Worked example: delay 2, max sleep 30 and factor 2 give waits of 2, 4, 8, 16 and
			// then 30 seconds for every later retry.
			failSafePolicy.withBackoff(policy.getDelayInSecs(), policy.getExponentialMaxSleepInSecs(),
					ChronoUnit.SECONDS, policy.getExponentialFactor());
			break;
		// Any unrecognised backoff name behaves like FIXED.
		default:
			failSafePolicy.withDelay(Duration.ofSeconds(policy.getDelayInSecs()));
		}
		// set max duration
		if (policy.getMaxDurationInSecs() != 0) {
			failSafePolicy.withMaxDuration(Duration.ofSeconds(policy.getMaxDurationInSecs()));
		}
		// if maxRetries is 0 then resources set a default retries
		if (policy.getMaxRetries() != 0) {
			failSafePolicy.withMaxRetries(policy.getMaxRetries());
		}
		
		// if jitterInSecs is not equal to 0, set the jitter value 
		if (policy.getJitterInSecs() != 0 && !BACKOFF_TYPES.RANDOM.toString().equals(policy.getBackoffType())) {
			failSafePolicy.withJitter(Duration.ofSeconds(policy.getJitterInSecs()));
		}
		// Only thrown exceptions trigger a retry. No result predicate is set, so any returned
		// HttpResponse counts as success whatever its status.
		failSafePolicy.handle(Exception.class);

		return failSafePolicy;
	}
	
	@Override
	public List<OdbIdLookup> getOdbIdsForLookup(int cloudId) {
		return retryPolicyDao.getOdbIdsForLookup(cloudId);
	}

	@Override
	public String getuserNameFromOdbFolderName(int cloudId, String fodlerName) {
		return retryPolicyDao.getuserNameForOdbFoldernName(cloudId,fodlerName);
	}

}
