package com.dorratra.introscope.thread.management;

import java.lang.management.ThreadInfo;

/**
 * One sample of a thread: its info and its CPU and user times (ms) when the sample was taken.
 * ThreadTracking keeps the last sample of each thread as the baseline of the next.
 */
public class ThreadTrackingStats {

	private final ThreadInfo fThreadInfo;
	private final long fCPUTimeMS;
	private final long fUserTimeMS;

	public ThreadTrackingStats(ThreadInfo threadInfo, long cpuTimeMS, long userTimeMS) {
		fThreadInfo = threadInfo;
		fCPUTimeMS = cpuTimeMS;
		fUserTimeMS = userTimeMS;
	}

	public ThreadInfo getThreadInfo() {
		return fThreadInfo;
	}

	public long getCPUTimeMS() {
		return fCPUTimeMS;
	}

	public long getUserTimeMS() {
		return fUserTimeMS;
	}
}
