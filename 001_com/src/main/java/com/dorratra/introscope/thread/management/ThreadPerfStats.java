package com.dorratra.introscope.thread.management;

import java.lang.management.ThreadInfo;

/**
 * What a thread (or a group of threads of the same normalized name) used between two samples:
 * CPU and user time, and the time and number of its blocks and waits.
 */
public class ThreadPerfStats {

	private final String fThreadName;
	private final long fCPUTimeMS;
	private final long fUserTimeMS;
	private final long fBlockedTimeMS;
	private final long fBlockedCount;
	private final long fWaitedTime;
	private final long fWaitedCount;

	private ThreadPerfStats(String threadName, long cpuTimeMS, long userTimeMS, long blockedTimeMS, long blockedCount,
			long waitedTime, long waitedCount) {
		fThreadName = threadName;
		fCPUTimeMS = cpuTimeMS;
		fUserTimeMS = userTimeMS;
		fBlockedTimeMS = blockedTimeMS;
		fBlockedCount = blockedCount;
		fWaitedTime = waitedTime;
		fWaitedCount = waitedCount;
	}

	/**
	 * The use between the old sample and the new one of one thread. The block and wait times
	 * come from the thread infos (ms; -1 in both where contention monitoring is off gives 0).
	 */
	public static ThreadPerfStats create(long oldCPUTimeMS, long newCPUTimeMS, long oldUserTimeMS, long newUserTimeMS,
			ThreadInfo oldInfo, ThreadInfo newInfo) {
		return new ThreadPerfStats(newInfo.getThreadName(),
				newCPUTimeMS - oldCPUTimeMS,
				newUserTimeMS - oldUserTimeMS,
				newInfo.getBlockedTime() - oldInfo.getBlockedTime(),
				newInfo.getBlockedCount() - oldInfo.getBlockedCount(),
				newInfo.getWaitedTime() - oldInfo.getWaitedTime(),
				newInfo.getWaitedCount() - oldInfo.getWaitedCount());
	}

	/**
	 * The sum of both; the name is the first one's.
	 */
	public static ThreadPerfStats aggregate(ThreadPerfStats first, ThreadPerfStats second) {
		return new ThreadPerfStats(first.fThreadName,
				first.fCPUTimeMS + second.fCPUTimeMS,
				first.fUserTimeMS + second.fUserTimeMS,
				first.fBlockedTimeMS + second.fBlockedTimeMS,
				first.fBlockedCount + second.fBlockedCount,
				first.fWaitedTime + second.fWaitedTime,
				first.fWaitedCount + second.fWaitedCount);
	}

	public String getThreadName() {
		return fThreadName;
	}

	public long getCPUTimeMS() {
		return fCPUTimeMS;
	}

	public long getUserTimeMS() {
		return fUserTimeMS;
	}

	public long getBlockedTimeMS() {
		return fBlockedTimeMS;
	}

	public long getBlockedCount() {
		return fBlockedCount;
	}

	public long getWaitedTime() {
		return fWaitedTime;
	}

	public long getWaitedCount() {
		return fWaitedCount;
	}
}
