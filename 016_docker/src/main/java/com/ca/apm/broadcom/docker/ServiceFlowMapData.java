/*
 * Holds an application name with a set of correlation strings and two millisecond timestamps,
 * which the named constructor sets to the current time.
 */
package com.ca.apm.broadcom.docker;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Service flow map
 */
public class ServiceFlowMapData {

	private String appName;

	/**
	 * The copy-on-write set ignores duplicate strings and copies its array on each add.
	 */
	private CopyOnWriteArraySet<String> correlationData;

	private long lastUpdateTime;

	private long lastGetTime;

	public ServiceFlowMapData(String appName) {
		this.appName = appName;

		this.lastUpdateTime = System.currentTimeMillis();
		this.correlationData = new CopyOnWriteArraySet<String>();
		this.lastGetTime = System.currentTimeMillis();
	}

	/**
	 * Leaves correlationData null and both times zero until their setters run.
	 */
	public ServiceFlowMapData() {
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Returns the held set itself, so callers' changes show here.
	 */
	public CopyOnWriteArraySet<String> getCorrelationData() {
		return correlationData;
	}

	public void setCorrelationData(CopyOnWriteArraySet<String> correlationData) {
		this.correlationData = correlationData;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getLastGetTime() {
		return lastGetTime;
	}

	public void setLastGetTime(long lastGetTime) {
		this.lastGetTime = lastGetTime;
	}

}
