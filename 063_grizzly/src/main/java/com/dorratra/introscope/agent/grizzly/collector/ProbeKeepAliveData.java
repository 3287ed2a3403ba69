/*
 * Records a probe name, its instance ID and the time of its last ping response, which starts at
 * the creation time in milliseconds. The time is held in an AtomicLong so that it can be read and
 * updated across threads.
 */
package com.dorratra.introscope.agent.grizzly.collector;

import java.util.concurrent.atomic.AtomicLong;

public class ProbeKeepAliveData {

	private String probe;
	private String instanceId;
	private AtomicLong lastPingResponseTime;

	public ProbeKeepAliveData(String probe, String instanceId) {
		this.probe = probe;
		this.instanceId = instanceId;
		this.lastPingResponseTime = new AtomicLong(System.currentTimeMillis());
	}

	public long getLastPingResponseTime() {
		return lastPingResponseTime.get();
	}

	/**
	 * Compares against the value just read, so a change made by another thread in between wins and
	 * this value is dropped.
	 */
	public void setLastPingResponseTime(long lastPingResponseTime) {
		this.lastPingResponseTime.compareAndSet(this.lastPingResponseTime.get(), lastPingResponseTime);
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getProbe() {
		return probe;
	}

	public void setProbe(String probe) {
		this.probe = probe;
	}
}
