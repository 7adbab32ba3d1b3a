/*
 * Holds the settings of one named retry policy: a backoff type, a base delay, an exponential
 * factor with its sleep cap, jitter, a random range, a total duration and a retry count. It only
 * stores these values; nothing here computes a delay, checks that the random minimum is below the
 * maximum, or checks that any value is positive.
 */
package com.zallavia.pcbd.domain;

public class RetryPolicyTable {

	/**
	 * A free String; no set of allowed values is enforced here.
	 */
	private String backoffType;
	private long delayInSecs;
	/**
	 * The only double, so a fractional factor such as 1.5 is kept as is; every time field here is
	 * a whole number of seconds held as a long.
	 */
	private double exponentialFactor;
	private long exponentialMaxSleepInSecs;
	private long jitterInSecs;
	private long maxDurationInSecs;
	/**
	 * An int that reads as 0 when unset, like every numeric field in this class.
	 */
	private int maxRetries;
	private long randomMaxValInSecs;
	private long randomMinValInSecs;
	private String policyName;

	public String getBackoffType() {
		return backoffType;
	}

	public void setBackoffType(String backoffType) {
		this.backoffType = backoffType;
	}

	public long getDelayInSecs() {
		return delayInSecs;
	}

	public void setDelayInSecs(long delayInSecs) {
		this.delayInSecs = delayInSecs;
	}

	public double getExponentialFactor() {
		return exponentialFactor;
	}

	public void setExponentialFactor(double exponentialFactor) {
		this.exponentialFactor = exponentialFactor;
	}

	public long getExponentialMaxSleepInSecs() {
		return exponentialMaxSleepInSecs;
	}

	public void setExponentialMaxSleepInSecs(long exponentialMaxSleepInSecs) {
		this.exponentialMaxSleepInSecs = exponentialMaxSleepInSecs;
	}

	public long getJitterInSecs() {
		return jitterInSecs;
	}

	public void setJitterInSecs(long jitterInSecs) {
		this.jitterInSecs = jitterInSecs;
	}

	public long getMaxDurationInSecs() {
		return maxDurationInSecs;
	}

	public void setMaxDurationInSecs(long maxDurationInSecs) {
		this.maxDurationInSecs = maxDurationInSecs;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public long getRandomMaxValInSecs() {
		return randomMaxValInSecs;
	}

	public void setRandomMaxValInSecs(long randomMaxValInSecs) {
		this.randomMaxValInSecs = randomMaxValInSecs;
	}

	public long getRandomMinValInSecs() {
		return randomMinValInSecs;
	}

	public void setRandomMinValInSecs(long randomMinValInSecs) {
		this.randomMinValInSecs = randomMinValInSecs;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
}
