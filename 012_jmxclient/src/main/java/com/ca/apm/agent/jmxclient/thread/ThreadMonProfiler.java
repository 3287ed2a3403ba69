/*
 * Samples every thread of a remote JVM through a ThreadMXBean proxy on each timer run and filters
 * them by the service's include and exclude patterns. Each kept stack is folded into a call tree
 * per normalized thread name, and each node is charged with the CPU time the thread used since its
 * last reading. Those readings are kept in a per-thread-id baseline map that is reset on
 * construction and after each publish. Once more than 360000 ms have passed since the last
 * publish, each tree with at least one frame becomes a TransactionComponentData tree queued on the
 * agent, and the trees and baselines start over.
 */
package com.ca.apm.agent.jmxclient.thread;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import javax.management.MBeanServerConnection;

public class ThreadMonProfiler extends TimerTask{

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
	private static final String kCrossProcessDataKey = "CorCrossProcessData";
	private static final String kTxnTraceId = "TxnTraceId";
	private static final String kComponentId = "Component ID";
	private static final String kCallerComponentId = "Caller Component ID";
	private static final String metricPrefix = "Threads";
	
	private JmxNodeInfo jmxNode;
	private javax.management.MBeanServerConnection mbeanServer;
	/**
	 * Per instance, so each profiler keeps its own publish time.
	 */
	private long lastThreadPublishTime = 0;
	/**
	 * Milliseconds, compared with differences of System.currentTimeMillis, so traces go out at
	 * most once every six minutes.
	 */
	private static final int THREAD_PROFILE_PUBLISH_INTERVAL = 360000;
	/**
	 * Call trees keyed by normalized thread name, each held under a node labelled root whose
	 * children are outermost frames. Threads sharing a normalized name merge into one tree, and
	 * the map is cleared after each publish.
	 */
	private Map<String, ThreadMonStackTraceModel> threadStackModelMap = new HashMap<>();
	ThreadMonService threadMonService;
	
	/**
	 * Last CPU reading per thread id, in nanoseconds, used to turn each sample into a CPU
	 * delta.
	 */
	private Map<String, Long> threadPrevCpuTimes = new HashMap<>();
	
	/**
	 * The connection and node must be copied before initializeCpuTimeMap, which queries the remote
	 * ThreadMXBean through them to take the first CPU baselines.
	 */
	public ThreadMonProfiler(ThreadMonService threadMonService) {
		this.threadMonService = threadMonService;
		this.mbeanServer = threadMonService.mbeanServer;
		this.jmxNode = threadMonService.jmxNode;
		initializeCpuTimeMap();
	}
	
	/**
	 * Profile Threads & publish samples
	 */
	public void run() {
		try {
			long startTime = System.currentTimeMillis();
			int maxStackDepth = jmxNode.getMetricInfo().getMaxStackDepth();
			ThreadMXBean threadMXBean = ManagementFactory.newPlatformMXBeanProxy(mbeanServer, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
			long[] ids = threadMXBean.getAllThreadIds();
			// Entries are null for threads that ended between the two calls, and processStacks
			// skips them; each stack is cut to at most maxStackDepth frames.
			ThreadInfo[] infos = threadMXBean.getThreadInfo(ids, maxStackDepth);
			
			processStacks(threadMXBean, infos);
			publishThreadTraces();
			
			//Track profile processing time
			long processingTime = System.currentTimeMillis() - startTime;
			LOGGER.logDebugMessage("Thread Profiling Processing Time (ms):" + processingTime);
			IIntegerAverageDataAccumulator accumulator;
			accumulator = Configuration.getAccumulatorFactory().safeGetIntegerAverageDataAccumulator("Agent Stats|Sustainability|Extensions|ThreadMonitor:Avg Profile Processing Time (ms)");
			accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint((int)processingTime);
		} catch (Exception e) {
			LOGGER.logDebugMessage("Error profiling threads...", e);
		}
	}

	/**
	 * Publish Thread Traces
	 */
	private void publishThreadTraces() {
		long currentTime = System.currentTimeMillis();
		// lastThreadPublishTime starts at 0, so the first run publishes at once; after that a run
		// 359999 ms after the last publish is skipped and one more than 360000 ms after it
		// publishes.
		if(currentTime - lastThreadPublishTime > THREAD_PROFILE_PUBLISH_INTERVAL) {
			lastThreadPublishTime = currentTime;
			try {
				for(String threadNameNormalized : threadStackModelMap.keySet()) {
					
					ThreadMonStackTraceModel threadStackTraceModel = threadStackModelMap.get(threadNameNormalized);
					
					if(!threadStackTraceModel.children.isEmpty()) {
						SharedCrossProcessData scpd = null; 
						scpd = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
						Map<String, String> params = new java.util.HashMap<String,String>();
						
						params.put(kCrossProcessDataKey, scpd.getCorrelationID());
						params.put(kTxnTraceId, scpd.getStringParamIn(kTxnTraceId));
						params.put(kComponentId,  scpd.getStringParamIn(kCallerComponentId));
						Map<String, String> paramsMonitor = new java.util.HashMap<String,String>();

						paramsMonitor.put("Trace Type", "Normal");
						paramsMonitor.put(kCrossProcessDataKey, scpd.getCorrelationID());
						
						// The parent's duration is the thread's total CPU milliseconds for the
						// window, and Sampling Count is the number of thread samples that fed this
						// tree, because each sample with frames adds one to exactly one top-level
						// child.
						long threadTotalCpuTimeMs = totalThreadCPUTime(threadStackTraceModel);
						long threadTotalSampling = totalSamplingCount(threadStackTraceModel);
						paramsMonitor.put("Sampling Count", ""+threadTotalSampling);
						TransactionComponentData trace = TransactionComponentData.createMilliSecTransactionComponentData(metricPrefix + "|" + threadNameNormalized , System.currentTimeMillis(), threadTotalCpuTimeMs, paramsMonitor);
						
						//Generate child tree for this thread
						generateTraceFromThreadStack(threadStackTraceModel, trace);
						
						AgentShim.getAgent().IAgent_queueEvent(trace);
					}
				}
			}catch(Exception e) {
				LOGGER.logDebugMessage("Error while sending thread traces", e);
			}finally {
				threadStackModelMap.clear();
				initializeCpuTimeMap();
			}
		}
	}

	/**
	 * Return total sampling count
	 * @param threadStackTraceModel
	 * @return
	 */
	private long totalSamplingCount(ThreadMonStackTraceModel threadStackTraceModel) {
		long count = 0;
		// Only top-level children are summed; each sample enters exactly one of them, so adding
		// deeper counts would count samples twice.
		for(ThreadMonStackTraceModel stack : threadStackTraceModel.children.values()){
				count += stack.count;
		}
		return count;
	}

	/**
	 * Return total CPU time
	 * @param threadStackTraceModel
	 * @return
	 */
	private long totalThreadCPUTime(ThreadMonStackTraceModel threadStackTraceModel) {
		long threadCpuTime = 0;
		for(ThreadMonStackTraceModel stack : threadStackTraceModel.children.values()){
				threadCpuTime += stack.cpuTime;
		}
		// Nanoseconds are summed first and then cut to whole milliseconds: children of 2,500,000
		// and 1,800,000 ns give 4 ms, where dividing each first would give 3.
		threadCpuTime = threadCpuTime / (1000 * 1000);
		return threadCpuTime;
	}

	/**
	 * Generate thread tree for getting trace-view
	 * @param threadStackTraceModel
	 * @param traceModel
	 */
	private void generateTraceFromThreadStack(ThreadMonStackTraceModel threadStackTraceModel, TransactionComponentData traceModel) {
		// Depth-first copy of the call tree: each model node becomes a sub-node named by its
		// class.method key, with its CPU time cut to whole milliseconds, so nodes under 1,000,000
		// ns show 0.
		for(Map.Entry<String, ThreadMonStackTraceModel> childEntry: threadStackTraceModel.children.entrySet() ){
			ThreadMonStackTraceModel childThreadModel = childEntry.getValue();
			TransactionComponentData childTrace = TransactionComponentData.createMilliSecTransactionComponentData(childThreadModel.method, System.currentTimeMillis(), (childThreadModel.cpuTime/(1000 * 1000)));
			generateTraceFromThreadStack(childThreadModel, childTrace);
			traceModel.addSubNode(childTrace);
		}
	}

	/**
	 *Intialize Cpu time at start interval
	 */
	private void initializeCpuTimeMap() {
		try {
			threadPrevCpuTimes.clear();
			int maxStackDepth = jmxNode.getMetricInfo().getMaxStackDepth();
			ThreadMXBean threadMXBean = ManagementFactory.newPlatformMXBeanProxy(mbeanServer, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
			long[] ids = threadMXBean.getAllThreadIds();
			ThreadInfo[] infos = threadMXBean.getThreadInfo(ids, maxStackDepth);
			// Each thread, including pool members sharing a normalized name, gets its own
			// baseline keyed by thread id.
			for(ThreadInfo threadInfo : infos){
				if(threadInfo == null){
					continue;
				}
				long cpuTime = threadMXBean.getThreadCpuTime(threadInfo.getThreadId());
				String threadKey = String.valueOf(threadInfo.getThreadId());
				if(threadPrevCpuTimes.get(threadKey) == null){
					threadPrevCpuTimes.put(threadKey, cpuTime);
				} else {
					long totalCpuTime = threadPrevCpuTimes.get(threadKey);
					threadPrevCpuTimes.put(threadKey, (totalCpuTime+cpuTime));
				}
			}
		} catch(Exception exe) {
			LOGGER.logDebugMessage("Error intializing profiler cpu map", exe);
		}
	}
	
	/**
	 * Profile thread on JVM
	 * @param threadMXBean
	 * @param infos
	 */
	public void processStacks(ThreadMXBean threadMXBean, ThreadInfo[] infos) {
		for (ThreadInfo threadInfo : infos) {
			if(threadInfo == null){
				continue;
			}
			String normalizedThreadName = threadMonService.getNormalizedThreadName(threadInfo.getThreadName());
			if(!threadMonService.excludeThread(normalizedThreadName) && threadMonService.includeThread(normalizedThreadName)){
				long currentCpuTime = threadMXBean.getThreadCpuTime(threadInfo.getThreadId());
				long prevCpuTime = 0;
				String threadKey = String.valueOf(threadInfo.getThreadId());
				//Check if cpuTime is already available for thread
				if(threadPrevCpuTimes.get(threadKey) != null){
					prevCpuTime = threadPrevCpuTimes.get(threadKey);
				} 
				//Update current cpu time 
				threadPrevCpuTimes.put(threadKey, currentCpuTime);
				long cpuTime = currentCpuTime - prevCpuTime;

				ThreadMonStackTraceModel threadStackTraceModel = threadStackModelMap.get(normalizedThreadName);
				if(threadStackTraceModel == null){
					//Add root node if total thread name < clamp
					if(threadStackModelMap.size() < threadMonService.getNumOfThreadsToMonitor()){
						ThreadMonStackTraceModel rootNode = new ThreadMonStackTraceModel("root");
						// Starting at the last index walks from the outermost frame, where the
						// thread began, toward the frame that was running; an empty stack gives
						// index -1 and a root with no children.
						updateStackTree(rootNode, threadInfo.getStackTrace(), cpuTime, threadInfo.getStackTrace().length - 1);
						threadStackModelMap.put(normalizedThreadName, rootNode);
					}
				} else {
					updateStackTree(threadStackTraceModel, threadInfo.getStackTrace(), cpuTime, threadInfo.getStackTrace().length - 1);
				}
			}
		}
	}
	
	/**
	 * Update stack tree with hierarchical thread stack
	 * @param node
	 * @param stackTrace
	 * @param cpuTime
	 * @param index
	 */
	private void updateStackTree(ThreadMonStackTraceModel node, StackTraceElement[] stackTrace, long cpuTime, int index) {
		// If we're at the top of the tree, return
		if (index < 0) { 
			return; 
	    }
	    String method = stackTrace[index].getClassName() + "." + stackTrace[index].getMethodName();
	    // Find child matching current method (or create new)
	    ThreadMonStackTraceModel childNode = node.children.get(method);
	    if (childNode == null) { 
	    	childNode = new ThreadMonStackTraceModel(method); 
	    	node.children.put(method, childNode); 
	    }
	    // Every node on the path gets the sample's count and CPU delta, so a node's count is the
	    // number of samples whose stack passed through it. Example: a stack of [B.b, A.a] builds
	    // root, then A.a, then B.b, each with count 1 and the same delta.
	    childNode.count++;
	    childNode.cpuTime += cpuTime;
	    
	    // Recursive call
	    updateStackTree(childNode, stackTrace, cpuTime, index - 1);
	}
}
