/*
 * Samples per-thread CPU and user time from the JVM's ThreadMXBean and turns each sample into
 * Introscope integer metrics. getThreadCPUTimes reads every live thread and pairs its current
 * times with the values stored for the same thread ID at the previous call. It then replaces the
 * stored values, so the map carries state between calls and each harvest moves the baseline.
 * harvestThreadMetrics calls it, merges threads whose names normalize to the same key, and emits
 * six metrics per key. It also recomputes the EM CPU percentage that getEMCPUUsedPercent returns
 * afterwards.
 */
package com.dorratra.introscope.thread.management;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps track of JVM thread CPU times and turns them into metrics.
 */
public class ThreadTracking {

	/**
	 * Last CPU and user times seen for each thread ID; entries for IDs the bean no longer reports
	 * are dropped at the end of each getThreadCPUTimes call.
	 */
	private HashMap<Long, ThreadTrackingStats> fCPUTracking;
	/**
	 * Matches a name ending in '@' plus a run of lowercase hex letters, digits or commas; digits
	 * are stripped before matching, so in practice the run is letters a-f or commas.
	 */
	private static final Pattern sHexPattern = Pattern.compile("(.*)@[a-f,0-9]+");
	/**
	 * Stays 0 until harvestThreadMetrics first runs, and is never left below 0 after that.
	 */
	private int fEMCPUUsedPercent;
	
	public ThreadTracking(){
		fCPUTracking=new HashMap<Long, ThreadTrackingStats>();
		fEMCPUUsedPercent = 0;
	}
	
	public ThreadTracking(boolean cputime, boolean contention) {
		this();
		// Any failure, such as a JVM that does not support CPU time or contention monitoring, is
		// ignored, so construction still succeeds and the JVM keeps its current settings.
		try{
			ManagementFactory.getThreadMXBean().setThreadCpuTimeEnabled(cputime);
			ManagementFactory.getThreadMXBean().setThreadContentionMonitoringEnabled(contention);
		} catch (Throwable ex) {
			
		}
	}
	
	/**
	 * This method is intended to return the CPU Time stats for all java threads.
	 * It also will subtract out the current JVM CPU Time from the previous one
	 * to return the delta.
	 * 
	 * @return per thread performance stats
	 */
	public ThreadPerfStats[] getThreadCPUTimes() {
		HashMap<ThreadInfo, ThreadPerfStats> result=new	HashMap<ThreadInfo, ThreadPerfStats>();
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// Starts with every tracked ID; each ID the bean reports is taken out, so what remains
		// belongs to threads that have ended.
		HashSet<Long> deadThreads=new HashSet<Long>(fCPUTracking.keySet());
		long[] ids = bean.getAllThreadIds();
		ThreadInfo[] infos = bean.getThreadInfo(ids);
		for (int i = 0; i < ids.length; i++) {
			Long threadID = Long.valueOf(ids[i]);
			deadThreads.remove(threadID);
			// A null info means the thread ended between the two bean calls; its ID was already
			// taken out of deadThreads, so any stored entry survives this round.
			if (infos[i] == null){
				continue;
			}
			//Do not track Server Hub Receive threads.
			if (infos[i].getThreadName()!=null && infos[i].getThreadName().startsWith("Server Hub Receive"))
				continue;
			// A failed read leaves -1, and the integer division below turns that into 0 ms.
			long cpuTime = -1, userTime = -1;
			try{
				cpuTime=bean.getThreadCpuTime(ids[i]);
			}catch(Throwable ex){
				cpuTime = -1;
			}
			try{
				userTime = bean.getThreadUserTime(ids[i]);
			}catch(Throwable ex){
				userTime = -1;
			}
			// convert from nano to ms
			cpuTime = cpuTime / 1000000;
			userTime = userTime / 1000000;
			// first time this thread is seen: use its current values as the baseline
			ThreadTrackingStats oldStats = fCPUTracking.get(threadID);
			if (oldStats == null){
				oldStats = new ThreadTrackingStats(infos[i], cpuTime, userTime);
			}
			// Previous values go first and current values second; on a thread's first sighting
			// both pairs are the same numbers.
			ThreadPerfStats perfStats = ThreadPerfStats.create(oldStats.getCPUTimeMS(), cpuTime, oldStats.getUserTimeMS(), userTime,  oldStats.getThreadInfo(), infos[i]);
			result.put(infos[i], perfStats);
			// Stores this sample as the baseline for the next call.
			fCPUTracking.put(threadID, new ThreadTrackingStats(infos[i],cpuTime,userTime));
		}
		for (Iterator<Long> it=deadThreads.iterator();it.hasNext();) {
			Long deadKey = it.next();
			fCPUTracking.remove(deadKey);
		}
		return result.values().toArray(new ThreadPerfStats[result.size()]);
	}

	/**
	 * This method will take the Java Runtime thread Name and turn it into the 
	 * Metric Name accepted by the WilyIntroscope Metric.
	 */
	public String getNormalizedThreadName(String threadName) {
		// Digits are dropped and ':' and '|' become spaces, so j never exceeds the input length;
		// for example "pool-1-thread-12" becomes "pool--thread-".
		char[] buffer = new char[threadName.length()];
		int j = 0;
		for (int i = 0; i < threadName.length(); ++i) {
			char c = threadName.charAt(i);
			if (Character.isDigit(c))
				continue;
			if ((c == ':') || (c == '|')) {
				c = ' ';
			}
			buffer[(j++)] = c;
		}
		String normalizedName = new String(buffer, 0, j).trim();
		// After digit removal a suffix such as "@3f2a" reads "@fa"; on a match everything after
		// the last '@' is cut, so "Worker@3f2a" yields "Worker@".
		Matcher matcher = sHexPattern.matcher(normalizedName);
		if (matcher.matches())
		{
			int pos = normalizedName.lastIndexOf('@');
			normalizedName = normalizedName.substring(0, pos + 1);
		}
		return normalizedName;
	}
	
	
	private AgentMetricData generateIntMetric(long startTime, long stopTime, String thread, int metric, int value) throws BadlyFormedNameException
	{
		IntegerTimeslicedValue tsv=new IntegerTimeslicedValue(metric,startTime,stopTime,null,value);
		return new AgentMetricData(AgentMetric.getAgentMetric(thread,metric),Frequency.kDefaultSystemFrequency,tsv);
	}

	public int getEMCPUUsedPercent() {
		return fEMCPUUsedPercent;
	}

	/**
	 * Will turn the ThreadPerfStats array into a AgentMetricData array.
	 * @param startTime
	 * @param stopTime
	 * @param prefix
	 * @return
	 * @throws BadlyFormedNameException
	 */
	public AgentMetricData[] harvestThreadMetrics(long startTime, long stopTime, String prefix) throws BadlyFormedNameException {
		// Threads whose names normalize to the same key are merged through
		// ThreadPerfStats.aggregate, so a thread pool yields one set of metrics.
		HashMap<String, ThreadPerfStats> accum = new HashMap<String, ThreadPerfStats>();
		LinkedList<AgentMetricData> result = new LinkedList<AgentMetricData>();
		ThreadPerfStats[] stats = this.getThreadCPUTimes();
		for (ThreadPerfStats stat : stats){
			String key = this.getNormalizedThreadName(stat.getThreadName());
			ThreadPerfStats prev = accum.get(key);
			accum.put(key, (prev == null ? stat : ThreadPerfStats.aggregate(prev, stat)));
		} 
		long overallTime = 0;
		for (Entry<String, ThreadPerfStats> entry : accum.entrySet()) {
			String thread = prefix + entry.getKey();
			ThreadPerfStats stat = entry.getValue();
			overallTime += stat.getCPUTimeMS();
			// Each value is cast from long to int, and the prefix is joined to the key with no
			// separator added.
			result.add(generateIntMetric(startTime, stopTime, thread + ":CPU Time (ms)", 257, (int)stat.getCPUTimeMS()));
			result.add(generateIntMetric(startTime, stopTime, thread + ":User Time (ms)", 257, (int)stat.getUserTimeMS()));
			result.add(generateIntMetric(startTime, stopTime, thread + ":Blocked Time (ms)", 257, (int)stat.getBlockedTimeMS()));
			result.add(generateIntMetric(startTime, stopTime, thread + ":Blocked Count", 257, (int)stat.getBlockedCount()));
			result.add(generateIntMetric(startTime, stopTime, thread + ":Wait Time (ms)", 257, (int)stat.getWaitedTime()));
			result.add(generateIntMetric(startTime, stopTime, thread + ":Wait Count", 257, (int)stat.getWaitedCount()));
		}
		// Example: a summed CPU time of 3000 ms gives 0.2, then 20, then 5 on a JVM with 4
		// processors; a negative result is clamped to 0.
		double tmp = overallTime/15000.0;
		fEMCPUUsedPercent = (int) (tmp * 100);
		fEMCPUUsedPercent /=Runtime.getRuntime().availableProcessors();
		if(fEMCPUUsedPercent <0) fEMCPUUsedPercent =0;
		result.add(generateIntMetric(startTime, stopTime, "Enterprise Manager|CPU:EM CPU Used (%)", 4097, fEMCPUUsedPercent));
		return result.toArray(new AgentMetricData[result.size()]);
	}

}
