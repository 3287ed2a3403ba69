package com.dorratra.introscope.threaddump.common;

import com.dorratra.util.clock.MasterClock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.function.Predicate;

/**
 * The threads of one JVM at one moment, stamped with the time it was made. Counts by state are worked
 * out from the threads each time they are asked for; a deadlocked thread counts as blocked too.
 */
public class WilyThreadDump extends IWilyThreadDump {

	private long fTimestamp;
	private WilyThreadInfo[] fThreads;

	/**
	 * Public no-arg constructor required by Externalizable.
	 */
	public WilyThreadDump() {
		fThreads = new WilyThreadInfo[0];
	}

	public WilyThreadDump(WilyThreadInfo[] threads) {
		fTimestamp = MasterClock.currentTimeMillis();
		fThreads = threads;
	}

	public long getTimestamp() {
		return fTimestamp;
	}

	public WilyThreadInfo[] getThreads() {
		return fThreads;
	}

	/**
	 * @return the ids of the threads, in the dump's order
	 */
	public long[] getThreadIDs() {
		long[] ids = new long[fThreads.length];
		for (int i = 0; i < fThreads.length; i++) {
			ids[i] = fThreads[i].getThreadID();
		}
		return ids;
	}

	/**
	 * @return the thread with this id, or null if the dump has none
	 */
	public WilyThreadInfo getThreadInfo(long threadID) {
		for (int i = 0; i < fThreads.length; i++) {
			if (fThreads[i].getThreadID() == threadID) {
				return fThreads[i];
			}
		}
		return null;
	}

	/**
	 * @return the thread that owns the lock the given thread waits for, or null if it is not in the dump
	 */
	public WilyThreadInfo getDependencyThread(WilyThreadInfo thread) {
		return getThreadInfo(thread.getLockOwnerID());
	}

	public int getTotalThreadCount() {
		return fThreads.length;
	}

	public int getRunningThreadCount() {
		return count(WilyThreadInfo::isRunning);
	}

	public int getBlockedThreadCount() {
		return count(WilyThreadInfo::isBlocked);
	}

	public int getWaitingThreadCount() {
		return count(WilyThreadInfo::isWaiting);
	}

	public int getDeadlockedThreadCount() {
		return count(WilyThreadInfo::isDeadlocked);
	}

	private int count(Predicate<WilyThreadInfo> test) {
		int count = 0;
		for (int i = 0; i < fThreads.length; i++) {
			if (test.test(fThreads[i])) {
				count++;
			}
		}
		return count;
	}

	public boolean getErrorFlag() {
		return false;
	}

	/**
	 * The dump as text: each thread as WilyThreadInfo prints it.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fThreads.length; i++) {
			sb.append(fThreads[i].toString());
		}
		return sb.toString();
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fTimestamp = in.readLong();
		fThreads = (WilyThreadInfo[]) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(fTimestamp);
		out.writeObject(fThreads);
	}
}
