/*
 * Holds a ThreadInfo together with CPU and user times in milliseconds, in final fields set once by
 * the constructor.
 */
package com.ca.apm.agent.jmxclient.thread;

import java.lang.management.ThreadInfo;

public class ThreadMonStatsSnapshotModel {

	public final ThreadInfo threadInfo;
	public final long cpuTimeMs;
	public final long userTimeMs;

	public ThreadMonStatsSnapshotModel(ThreadInfo threadInfo, long cpuTimeMs, long userTimeMs) {
		this.threadInfo = threadInfo;
		this.cpuTimeMs = cpuTimeMs;
		this.userTimeMs = userTimeMs;
	}

}
