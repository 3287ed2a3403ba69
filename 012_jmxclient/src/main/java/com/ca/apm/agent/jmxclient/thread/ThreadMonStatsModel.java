/*
 * Holds one thread's statistics for an interval in public fields, built by subtracting an earlier
 * ThreadInfo and earlier CPU and user times from later ones. Thread states are folded into
 * APMThreadState, where NEW, RUNNABLE and TERMINATED all count as RUNNING.
 */
package com.ca.apm.agent.jmxclient.thread;

import java.lang.management.ThreadInfo;

public class ThreadMonStatsModel {
	
	/**
	 * Neither mapping method here returns DEADLOCK.
	 */
	public enum APMThreadState { RUNNING, TIMED_WAITING, WAITING, BLOCKED, DEADLOCK };

	public final String threadName;
	public long threadId;
	public long cpuTimeMs;
	public long userTimeMs;
	public long blockedTimeMs;
	public long blockedCount;
	public long waitedTimeMs;
	public long waitedCount;
	public long threadPoolSize;
	public APMThreadState threadState;
	
	public ThreadMonStatsModel(String threadName,long threadId, long cpuTimeMs, long userTimeMs, long blockedTimeMs, long blockedCount,
			long waitedTimeMs, long waitedCount, long threadPoolSize, APMThreadState threadState) {
		super();
		this.threadName = threadName;
		this.threadId = threadId;
		this.cpuTimeMs = cpuTimeMs;
		this.userTimeMs = userTimeMs;
		this.blockedTimeMs = blockedTimeMs;
		this.blockedCount = blockedCount;
		this.waitedTimeMs = waitedTimeMs;
		this.waitedCount = waitedCount;
		this.threadState = threadState;
		this.threadPoolSize = threadPoolSize;
	}
	
	/**
	 * Factory method to create thread stats
	 * @param initialCpuTimeMs
	 * @param cpuTimeMs
	 * @param initialUserTimeMs
	 * @param userTimeMs
	 * @param threadPoolSize
	 * @param oldThreadStats
	 * @param newThreadStats
	 * @return delta of initial and latest thread-stats
	 */
	public static ThreadMonStatsModel create(long initialCpuTimeMs, long cpuTimeMs, long initialUserTimeMs, long userTimeMs,  long threadPoolSize, ThreadInfo oldThreadStats, ThreadInfo newThreadStats) {
		// The state comes from the newer snapshot only, and every other figure is later minus
		// earlier: blocked counts of 4 and then 9 give 5. Name and id come from newThreadStats
		// alone, and both ThreadInfo arguments must be non-null.
		APMThreadState state = getAPMThreadState(newThreadStats);
		return new ThreadMonStatsModel(newThreadStats.getThreadName(), newThreadStats.getThreadId(), cpuTimeMs - initialCpuTimeMs, userTimeMs - initialUserTimeMs, newThreadStats.getBlockedTime() - oldThreadStats.getBlockedTime(), newThreadStats.getBlockedCount() - oldThreadStats.getBlockedCount(), newThreadStats.getWaitedTime() - oldThreadStats.getWaitedTime(),newThreadStats.getWaitedCount() - oldThreadStats.getWaitedCount(), threadPoolSize, state);
	}
	
	/**
	 * Return state of thread
	 * @param threadInfo
	 * @return
	 */
	public static APMThreadState getAPMThreadState(ThreadInfo threadInfo){
		APMThreadState state = null;
		
		if (threadInfo.getThreadState() == Thread.State.WAITING) {
			state = APMThreadState.WAITING;
		} else if (threadInfo.getThreadState() == Thread.State.TIMED_WAITING){
			state = APMThreadState.TIMED_WAITING;
		} else if (threadInfo.getThreadState() == Thread.State.BLOCKED){
			state = APMThreadState.BLOCKED;
		} else {
			state = APMThreadState.RUNNING;
		}
		
		return state;
	}
	
	public APMThreadState convertThreadStateToEnum(int threadStateInt) {
		APMThreadState state = null;
		// Compares with Thread.State ordinals; only WAITING and BLOCKED are told apart, and any
		// other int, including one outside the enum's range, gives RUNNING.
		if (threadStateInt == Thread.State.WAITING.ordinal()) {
			state = APMThreadState.WAITING;
		} else if (threadStateInt == Thread.State.BLOCKED.ordinal()) {
			state = APMThreadState.BLOCKED;
		} else {
			state = APMThreadState.RUNNING;
		}
		return state;
	}
}
