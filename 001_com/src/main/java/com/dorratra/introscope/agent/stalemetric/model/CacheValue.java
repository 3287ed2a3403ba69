/*
 * Holds one cached reading of a metric path, together with the definition it matched and
 * timestamps in whole seconds. The constructor and setValue both stamp the last access time. A
 * separate mark-delete time, where zero means not set, records when the entry first became a
 * deletion candidate and can be cleared again.
 */
package com.dorratra.introscope.agent.stalemetric.model;

public class CacheValue {
	private StaleMetricDefinition staleMetric;
	private String metricPath;
	private String value;
	private long lastAccessTimeInSeconds;
	private long pollingIntervalInSecs;
	private long markDeleteTimeInSeconds;
	/**
	 * Package-visible counter with no logic of its own here; callers read and change it only
	 * through the two accessors below.
	 */
	int matchEventCount = 0;
			
	public CacheValue(StaleMetricDefinition staleMetric, String metricPath, String value, long pollingIntervalInSecs) {
		this.staleMetric = staleMetric;
		this.value = value;
		this.lastAccessTimeInSeconds = getSystemTimeInSeconds();
		this.pollingIntervalInSecs = pollingIntervalInSecs;
		this.metricPath = metricPath;
		this.markDeleteTimeInSeconds = 0;
	}

	public StaleMetricDefinition getStaleMetric() {
		return staleMetric;
	}

	public void setStaleMetric(StaleMetricDefinition staleMetric) {
		this.staleMetric = staleMetric;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		// Storing a value counts as an access, so the entry's age restarts from now.
		this.lastAccessTimeInSeconds = getSystemTimeInSeconds();
	}

	public String getMetricPath() {
		return metricPath;
	}


	public long getLastAccessTimeInSeconds() {
		return lastAccessTimeInSeconds;
	}


	public void setLastAccessTimeInSeconds(long lastAccessTimeInSeconds) {
		this.lastAccessTimeInSeconds = lastAccessTimeInSeconds;
	}

	private long getSystemTimeInSeconds() {
		// Integer division truncates, so 1,999 ms since the epoch gives 1 s.
		return (System.currentTimeMillis()/1000);
	}

	public long getPollingIntervalInSecs() {
		return pollingIntervalInSecs;
	}


	public void setPollingIntervalInSecs(long pollingIntervalInSecs) {
		this.pollingIntervalInSecs = pollingIntervalInSecs;
	}
	
	public boolean isMarkDeleteTimeNotSet() {
		if (markDeleteTimeInSeconds == 0)
			return true;
		
		return false;
	}
	
	public long getMarkDeleteTimeInSeconds() {
		return markDeleteTimeInSeconds;
	}
	
	public void setMarkDeleteTimeInSeconds() {
		// Only the first call records the time; later calls keep it until
		// unsetMarkDeleteTimeInSeconds puts it back to zero.
		if (markDeleteTimeInSeconds == 0)
			markDeleteTimeInSeconds = getSystemTimeInSeconds();
	}
	
	public void unsetMarkDeleteTimeInSeconds() {
		if (markDeleteTimeInSeconds != 0)
			markDeleteTimeInSeconds = 0;
	}

	public int getMatchEventCount() {
		return matchEventCount;
	}


	public void setMatchEventCount(int matchEventCount) {
		this.matchEventCount = matchEventCount;
	}
}
