/*
 * Builds thread dumps from the JVM's ThreadMXBean, turning each ThreadInfo into a WilyThreadInfo
 * or WilyThreadInfoExtended and collecting them in a map keyed by thread ID. The protected
 * getThreadInfo converts a batch of IDs and returns the sum of their stack lengths. getThreadDump
 * and getThreadInfo(long) compare that sum with Maxsize and throw a TDAgentException carrying both
 * numbers when it is larger; the gatherer and single-thread dumps skip the check. A static flag
 * shared by all instances decides whether deadlocked threads are searched, and
 * getDeadlockedThreadCount clears it after a SecurityException.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.introscope.threaddump.common.ThreadDumpError.Status;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Helper class for intermediate Thread Dump operations
 * 
 * 
 */

public class ThreadDumpHelper {

	/**
	 * Largest total stack length a size-checked dump may have; it is 0 unless a constructor sets
	 * it, and then any thread with frames exceeds it.
	 */
	protected volatile long Maxsize;
	protected IModuleFeedbackChannel fFeedback;
	/**
	 * Static, so once getDeadlockedThreadCount clears it, getThreadDump in every instance stops
	 * searching for deadlocks.
	 */
	private static boolean isDeadlockReadable=true;
	public static void setDeadlockReadable(boolean flag){
		isDeadlockReadable=flag;
	}
	
	protected ThreadMXBean bean;
	
	public ThreadDumpHelper(IModuleFeedbackChannel feedback, long noOfStackElement) {
		bean=ManagementFactory.getThreadMXBean();
		fFeedback=feedback;
		Maxsize = noOfStackElement;
	}

	public ThreadDumpHelper(IModuleFeedbackChannel feedback) {
		bean=ManagementFactory.getThreadMXBean();
		fFeedback=feedback;
	}
	
	public ThreadDumpHelper(long noOfStackElement) {
		bean=ManagementFactory.getThreadMXBean();
		Maxsize=noOfStackElement;
	}

	/**
	 * For the samplers, whose dumps have no size limit; leaves fFeedback null and Maxsize 0.
	 */
	public ThreadDumpHelper() {
		bean=ManagementFactory.getThreadMXBean();
	}
	/**
	 * Turns a Thread State into its String representation
	 * @param threadState
	 * @return
	 */
	public static String getThreadState(Thread.State threadState) {
		String state="UNKNOWN";
		switch(threadState){
		case BLOCKED: state="BLOCKED"; break;
		case NEW: state="NEW"; break;
		case RUNNABLE: state="RUNNABLE"; break;
		case TERMINATED: state="TERMINATED"; break;
		case TIMED_WAITING: state="TIMED_WAITING"; break;
		case WAITING: state="WAITING"; break;
		default: break;
		}
		return state;
	}

	/**
	 * realInfo[i] lines up with ids[i], and a null entry for an ended thread is skipped. Existing
	 * map entries are kept, so when deadlocked IDs are passed first their deadlocked flag survives
	 * the later live-thread pass. The returned sum counts every converted thread, including ones
	 * already in the map, so in getThreadDump a deadlocked thread adds its stack length twice.
	 */
	protected long getThreadInfo(Map<Long, WilyThreadInfo> map, long[] ids, boolean isDeadlocked, boolean useExtendedInfo) {
		long tid=Thread.currentThread().getId();
		long totalStacksize=0L;
		if (ids.length == 0) {
			return 0L;
		}
		WilyThreadInfo[] result=new WilyThreadInfo[ids.length];
		// Integer.MAX_VALUE asks for the full stack of each thread.
		ThreadInfo[] realInfo = bean.getThreadInfo(ids,Integer.MAX_VALUE);
		for (int i = 0; i < realInfo.length; i++) {
			if (realInfo[i] != null) {
				String state=getThreadState(realInfo[i].getThreadState());
				if (useExtendedInfo){
					result[i]=new WilyThreadInfoExtended(realInfo[i].getThreadId(),realInfo[i].getThreadName(),realInfo[i].getBlockedTime(),realInfo[i].getBlockedCount(),realInfo[i].getWaitedTime(),realInfo[i].getWaitedCount(),
						realInfo[i].getLockName(),realInfo[i].getLockOwnerName(),realInfo[i].getLockOwnerId(),realInfo[i].isInNative(),realInfo[i].isSuspended(),
						state,realInfo[i].getStackTrace(), isDeadlocked);
				}else{
					result[i]=new WilyThreadInfo(realInfo[i].getThreadId(),realInfo[i].getThreadName(),realInfo[i].getBlockedTime(),realInfo[i].getBlockedCount(),realInfo[i].getWaitedTime(),realInfo[i].getWaitedCount(),
							realInfo[i].getLockName(),realInfo[i].getLockOwnerName(),realInfo[i].getLockOwnerId(),realInfo[i].isInNative(),realInfo[i].isSuspended(),
							state,realInfo[i].getStackTrace(), isDeadlocked);
				}
				totalStacksize+=result[i].getStackLen();
				if (!map.containsKey(ids[i])) {
					map.put(ids[i], result[i]);
				}
			}
		}

		return totalStacksize;
	}
	
	public WilyThreadInfoExtended getThreadInfo(long threadId) throws TDAgentException {
		long totalStackSize=0;
		Map<Long, WilyThreadInfo> threadMap = new HashMap<Long, WilyThreadInfo>(1);
		long[] theadIdArray = new long[1];
		theadIdArray[0] = threadId;
		totalStackSize+=getThreadInfo(threadMap, theadIdArray, false,true);
		
		if (!shouldsend(totalStackSize)){
			throw new TDAgentException(Status.SizeoFTDExceedMax, new Object[]{totalStackSize, Maxsize});
		}else{
			// Returns null when the thread has ended, because the map then stays empty.
			return (WilyThreadInfoExtended) threadMap.get(threadId);
		}
	}

	
	public WrapperWilyThreaddump getThreadDump(String creationNote, boolean runnableOnly, String agentName) throws TDAgentException {
		WrapperWilyThreaddump cached=null;
		long totalStackSize=0;
		// Blocked and waited times read as -1 while contention monitoring is off, so monitoring is
		// switched on whenever the JVM supports it.
		if (bean.isThreadContentionMonitoringSupported()){
			if (!bean.isThreadContentionMonitoringEnabled()){
				bean.setThreadContentionMonitoringEnabled(true);
			}
		}
		Map<Long, WilyThreadInfo> threadMap = new HashMap<Long, WilyThreadInfo>();
		if (!runnableOnly){
			long[] deadlockedThreads=null;	
			if(isDeadlockReadable){
				deadlockedThreads=bean.findMonitorDeadlockedThreads();
				if (deadlockedThreads == null) {
					deadlockedThreads=new long[0];
				}
				totalStackSize+=getThreadInfo(threadMap, deadlockedThreads, true, false);
			}
	
		}
		long[] liveThreads=bean.getAllThreadIds();
		if (runnableOnly){
			liveThreads=filterForRunnables(liveThreads);
		}
	
	
		totalStackSize+=getThreadInfo(threadMap, liveThreads, false, false);
		
		// Example: with Maxsize 5000, deadlocked stacks of 200 and live stacks of 4900 sum to
		// 5100, so the dump is refused with {5100, 5000}.
		if (shouldsend(totalStackSize)){
			WilyThreadInfo[] threads = threadMap.values().toArray(new WilyThreadInfo[threadMap.size()]);
			cached=new  WrapperWilyThreaddump(false,agentName,creationNote,new WilyThreadDump(threads));
			return cached;
		}else{
			throw new TDAgentException(Status.SizeoFTDExceedMax, new Object[]{totalStackSize, Maxsize});
		}
	}
	
	/**
	 * The RUNNABLE and BLOCKED threads, for ThreadDumpGatherer: no deadlock search, no size limit and no
	 * wrapper, so the creation note is not kept.
	 */
	public WilyThreadDump getDumpForGatherer(String creationNote) {
		Map<Long, WilyThreadInfo> threadMap = new HashMap<Long, WilyThreadInfo>();
		getThreadInfo(threadMap, filterForRunnables(bean.getAllThreadIds()), false, false);
		return new WilyThreadDump(threadMap.values().toArray(new WilyThreadInfo[threadMap.size()]));
	}

	/**
	 * A dump of the one thread, empty once it has ended; like getDumpForGatherer, without a limit.
	 */
	public WilyThreadDump getThreadDumpForThread(String creationNote, Thread thread) {
		Map<Long, WilyThreadInfo> threadMap = new HashMap<Long, WilyThreadInfo>(1);
		getThreadInfo(threadMap, new long[] { thread.getId() }, false, false);
		return new WilyThreadDump(threadMap.values().toArray(new WilyThreadInfo[threadMap.size()]));
	}

	private boolean shouldsend(long stacksize) {
		if (stacksize>Maxsize)
			return false;
		return true;
	}

	/**
	 * Keeps RUNNABLE and BLOCKED threads in their original order and drops threads that ended
	 * before the lookup.
	 */
	private long[] filterForRunnables(long[] liveThreads) {
		ArrayList<Long> result=new ArrayList<Long>(liveThreads.length);
		ThreadInfo[] realInfo = bean.getThreadInfo(liveThreads);
		for (int i=0;i<realInfo.length;i++){
			if (realInfo[i]!=null){
				if (realInfo[i].getThreadState()==Thread.State.RUNNABLE  || realInfo[i].getThreadState()==Thread.State.BLOCKED){
					result.add(Long.valueOf(liveThreads[i]));
				}
			}
		}
		long[] longResult=new long[result.size()];
		for (int i=0;i<longResult.length; i++) {
			longResult[i]=result.get(i);
		}
		return longResult;
	}

	

	public int getDeadlockedThreadCount() {
		ThreadMXBean bean=ManagementFactory.getThreadMXBean();
		long[] deadlockedThreads=null;
		
		// The search runs only while the shared flag is set; a SecurityException clears the flag
		// for all instances, and the null result then gives a count of 0.
		if(isDeadlockReadable)
		try {
			deadlockedThreads=bean.findMonitorDeadlockedThreads();
		} catch (SecurityException remove) {
			fFeedback.warn("Deadlocks Metric will not be reported as ManagementPermission is not set to Monitor");
			isDeadlockReadable=false;
		}
		if (deadlockedThreads == null) {
			return 0;
		}
		return deadlockedThreads.length;
	}

}
