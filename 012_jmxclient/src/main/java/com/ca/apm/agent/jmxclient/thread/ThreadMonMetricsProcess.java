/*
 * Samples the threads of the JVM behind the MBean server held by ThreadMonService and reports
 * per-thread and rolled-up thread metrics through the agent's accumulator factory.
 * fetchAndProcessThreads runs one cycle. populateThreadStats reads thread info, fills the rollup
 * counters and refreshes the snapshot map. processThreadMetrics then groups the stats by
 * normalized name, applies the thread limit, records the metrics, sends the rollups and removes
 * metrics for names not reported this cycle. The snapshot map, the previous-run name set and the
 * rollup counters persist between calls, so the same instance has to be reused each cycle, with
 * populateThreadStats running before processThreadMetrics.
 */
package com.ca.apm.agent.jmxclient.thread;

import com.ca.apm.agent.jmxclient.Configuration;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadMonMetricsProcess {
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    /**
     * Rollup suffixes are appended directly to metricPrefix, giving names such as metricPrefix +
     * ":Total Threads".
     */
    private static final String TOTAL_DEADLOCK_THREADS = ":Total Deadlock Threads";
    private static final String TOTAL_THREADS = ":Total Threads";
    private static final String TOTAL_BLOCKED_THREADS = ":Total Blocked Threads";
    private static final String TOTAL_WAIT_THREADS = ":Total Wait Threads";
    private static final String TOTAL_TIMEDWAIT_THREADS = ":Total TimedWait Threads";
    private static final String TOTAL_RUNNING_THREADS = ":Total Running Threads";
    /**
     * Per-thread suffixes are appended to metricPrefix + "|" + normalized name; the same eight
     * suffixes are recorded in processThreadMetrics and removed in clearStaleThreadMetrics, so
     * adding a metric means editing both places.
     */
    private static final String THREAD_CPU_TIME = ":CPU Time (ms)";
    private static final String THREAD_USER_TIME = ":User Time (ms)";
    private static final String THREAD_BLOCKED_TIME = ":Blocked Time (ms)";
    private static final String THREAD_BLOCKED_COUNT = ":Blocked Count";
    private static final String THREAD_WAIT_TIME = ":Wait Time (ms)";
    private static final String THREAD_WAIT_COUNT = ":Wait Count";
    private static final String THREAD_STATUS = ":Thread Status";
    private static final String THREAD_POOL_SIZE = ":Thread Pool Size";

    private String metricPrefix;
    /**
     * Keyed by thread id, holding the CPU and user time in ms and the ThreadInfo from the last
     * cycle in which that thread passed the include/exclude filters.
     */
    private HashMap<Long, ThreadMonStatsSnapshotModel> threadStatsSnapshotMap;
    /**
     * Normalized names whose per-thread metrics were written in the last cycle; used to find stale
     * names and, once monitoring is off, to know which per-thread metrics to delete.
     */
    private Set<String> previousRunThreadNames;
    /**
     * The rollup counters are reset at the start of every populateThreadStats call and read by
     * sendRolledUpMetrics at the end of processThreadMetrics.
     */
    private int totalRunningCount;
    private int totalTimedWaitCount;
    private int totalWaitCount;
    private int totalBlockedCount;
    private int totalDeadlockCount;
    private int totalThreadCount;

    private ThreadMonService threadMonService;

    public ThreadMonMetricsProcess(ThreadMonService threadMonService) {
        threadStatsSnapshotMap = new HashMap<Long, ThreadMonStatsSnapshotModel>();
        previousRunThreadNames = new HashSet<String>();

        this.threadMonService = threadMonService;
        // The prefix is copied once here, so later changes to the service's metricPrefix field are
        // not seen by this instance.
        metricPrefix = threadMonService.metricPrefix;

    }

    /**
     * Every exception is caught and logged at debug level, so callers never see a failure; a run
     * that fails partway can leave the snapshot map partly updated.
     */
    public void fetchAndProcessThreads() {
        try {
            // remove all thread metrics once when monitoring gets disabled
            if (!threadMonService.isThreadMonitoringEnabled()) {
                // The set is non-empty only after a reporting cycle and is cleared after deletion,
                // so the cleanup happens once per disable and later disabled cycles return at
                // once.
                if (!previousRunThreadNames.isEmpty()) {
                    threadStatsSnapshotMap.clear();
                    // This must run before the clear on the next line because
                    // deleteAllThreadMetrics reads previousRunThreadNames to find the per-thread
                    // metrics to remove.
                    deleteAllThreadMetrics();
                    previousRunThreadNames.clear();
                }
                return;
            }
            // access the ThreadMXBean
            long startTime = System.currentTimeMillis();
            // The proxy is built on every cycle and forwards each ThreadMXBean call to
            // threadMonService.mbeanServer, so the threads read are those of the JVM behind that
            // server.
            ThreadMXBean threadMXBean = ManagementFactory.newPlatformMXBeanProxy(threadMonService.mbeanServer, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);

            // disable JMX Monitoring if thread CPU time is not supported
            if (!threadMXBean.isThreadCpuTimeSupported()) {
                LOGGER.logDebugMessage("JMX Thread CPU Time isn't supported on this JVM. Thread monitoring will be disabled.");
                return;
            }

            ThreadMonStatsModel[] threadStatsModelList = populateThreadStats(threadMXBean);
            processThreadMetrics(threadStatsModelList);
            // The measured time covers both the JMX reads in populateThreadStats and the metric
            // recording in processThreadMetrics.
            long processingTime = System.currentTimeMillis() - startTime;

            LOGGER.logDebugMessage("Thread Monitoring Metrics Processing Time (ms):" + processingTime);

            IIntegerAverageDataAccumulator processingTimeAccumulator = Configuration.getAccumulatorFactory().safeGetIntegerAverageDataAccumulator("Agent Stats|Sustainability|Extensions|ThreadMonitor:Avg Metrics Processing Time (ms)");
            // The elapsed milliseconds are narrowed to int before they are recorded.
            processingTimeAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint((int) processingTime);

        } catch (Exception e) {
            LOGGER.logDebugMessage("Error processing thread performance metrics...", e);
        }
    }

    /**
     * this metric calculates the difference in threadCPUTimeSamples
     *
     * @param threadMXBean JMX Thread MBean
     * @return difference between thread sample1 and thread sample2
     */
    public ThreadMonStatsModel[] populateThreadStats(ThreadMXBean threadMXBean) {
        // Holds one stats model per thread that survives the filters; the values become the
        // returned array.
        HashMap<ThreadInfo, ThreadMonStatsModel> result = new HashMap<ThreadInfo, ThreadMonStatsModel>();

        // Every id from the last cycle starts out as a removal candidate, and each id seen and
        // kept this cycle is taken out. A thread that has ended, or that is now filtered out,
        // therefore loses its snapshot at the end.
        HashSet<Long> deadThreads = new HashSet<Long>(threadStatsSnapshotMap.keySet());

        long[] ids = threadMXBean.getAllThreadIds();

        // The returned array lines up with ids index by index and holds null for a thread that
        // ended after getAllThreadIds, which is why the loop below skips null entries.
        ThreadInfo[] infos = threadMXBean.getThreadInfo(ids);

        // Deadlock Threads Rollup Metric
        List<Long> deadLockedIds = findDeadlockedThreads(threadMXBean);

        // The counters still hold the previous cycle's totals, so they are reset before
        // recounting.
        clearRolledUpMetrics();

        for (int i = 0; i < ids.length; i++) {
            if (infos[i] == null) {
                continue;
            }

            // Rollup Metrics
            incrementRolledUpMetrics(infos[i]);

            String normalizedThreadName = threadMonService.getNormalizedThreadName(infos[i].getThreadName());

            // skip excluded threads
            if (threadMonService.excludeThread(normalizedThreadName)) {
                continue;
            }
            // skip threads that will not be reported in the include category
            if (!threadMonService.includeThread(normalizedThreadName)) {
                continue;
            }

            Long threadID = ids[i];

            deadThreads.remove(threadID);
            // Both calls return nanoseconds, converted here to whole milliseconds by truncation
            // (2,500,000 ns gives 2 ms). If a thread has died or measurement is off, they return
            // -1, and -1 / 1000000 truncates to 0.
            long cpuTime = threadMXBean.getThreadCpuTime(ids[i]) / 1000000L;
            long userTime = threadMXBean.getThreadUserTime(ids[i]) / 1000000L;

            // Get the last known resource usage
            ThreadMonStatsSnapshotModel oldStats = threadStatsSnapshotMap.get(threadID);
            // New thread :  key was not found calculate initial resources usage
            if (oldStats == null) {
                // For a thread seen for the first time, the snapshot is built from the current
                // readings, so create receives identical previous and current CPU and user times.
                oldStats = new ThreadMonStatsSnapshotModel(infos[i], cpuTime, userTime);
            }

            // create new performance model to store the new resources usage
            ThreadMonStatsModel perfStats = ThreadMonStatsModel.create(oldStats.cpuTimeMs, // last cpu time
                    cpuTime, // cumulative cpu time
                    oldStats.userTimeMs, userTime, 1L, oldStats.threadInfo, infos[i]);

            // DeadLock
            if (deadLockedIds.contains(ids[i])) {
                perfStats.threadState = ThreadMonStatsModel.APMThreadState.DEADLOCK;
            }

            // Performance Stats
            result.put(infos[i], perfStats);

            // Update the resources used
            threadStatsSnapshotMap.put(threadID, new ThreadMonStatsSnapshotModel(infos[i], cpuTime, userTime));
        }//forEach ThreadID

        // Deadlock Threads Rollup Metric
        totalDeadlockCount = deadLockedIds.size();

        // clean up resource model by removing the threads that are missing
        // from the active list of threads
        for (Long deadKey : deadThreads) {
            threadStatsSnapshotMap.remove(deadKey);
        }

        // HashMap iteration order is unspecified, so the array order is arbitrary;
        // processThreadMetrics sorts only when a thread limit is set.
        return result.values().toArray(new ThreadMonStatsModel[result.size()]);
    }

    /**
     * The first stat seen for a name becomes that group's aggregate and is mutated in place, so
     * elements of the passed array are changed. For example, two "pool" threads with 30 ms and 20
     * ms of CPU become one entry with 50 ms, the lower thread id and the summed pool size.
     */
    public void processThreadMetrics(ThreadMonStatsModel[] threadStatsModelList) {
        HashMap<String, ThreadMonStatsModel> threadMap = new HashMap<String, ThreadMonStatsModel>();

        // aggregate the metrics by threadName
        for (ThreadMonStatsModel stat : threadStatsModelList) {
            String threadNameNormalized = threadMonService.getNormalizedThreadName(stat.threadName);
            if (threadMap.get(threadNameNormalized) != null) {
                ThreadMonStatsModel aggregatedStats = threadMap.get(threadNameNormalized);

                aggregatedStats.cpuTimeMs += stat.cpuTimeMs;
                // Keeping the smallest id gives each group a sort key equal to its lowest-id
                // member.
                aggregatedStats.threadId = Math.min(aggregatedStats.threadId, stat.threadId);
                aggregatedStats.userTimeMs += stat.userTimeMs;
                aggregatedStats.blockedTimeMs += stat.blockedTimeMs;
                aggregatedStats.blockedCount += stat.blockedCount;
                aggregatedStats.waitedTimeMs += stat.waitedTimeMs;
                aggregatedStats.waitedCount += stat.waitedCount;
                aggregatedStats.threadPoolSize += stat.threadPoolSize;

                // Get Max
                int threadStateMaxValue = Math.max(aggregatedStats.threadState.ordinal(), stat.threadState.ordinal());
                ThreadMonStatsModel.APMThreadState maxThreadState = aggregatedStats.convertThreadStateToEnum(threadStateMaxValue);
                aggregatedStats.threadState = maxThreadState;

            } else {
                threadMap.put(threadNameNormalized, stat);
            }
        }

        // convert thread map to List
        List<Map.Entry<String, ThreadMonStatsModel>> threadList = new ArrayList<>(threadMap.entrySet());

        // sort by thread id so the clamp keeps the oldest threads
        if (threadMonService.getNumOfThreadsToMonitor() > 0) {
            Collections.sort(threadList, new Comparator<Map.Entry<String, ThreadMonStatsModel>>() {
                @Override
                public int compare(Map.Entry<String, ThreadMonStatsModel> e1, Map.Entry<String, ThreadMonStatsModel> e2) {
                    // compare thread IDs
                    return Long.compare(e1.getValue().threadId, e2.getValue().threadId);
                }
            });
        }


        //collect the current run threads and deletes the stale threads
        Set<String> currentRunThreadNames = new HashSet<String>();


        for (int i = 0; i < threadList.size(); i++) {
            Map.Entry<String, ThreadMonStatsModel> entry = threadList.get(i);
            //metric prefix
            String metricName = metricPrefix + "|" + entry.getKey();
            ThreadMonStatsModel threadStatsModel = entry.getValue();

            ILongIntervalCounterDataAccumulator accumulator = Configuration.getAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName + THREAD_CPU_TIME);
            accumulator.ILongAggregatingDataAccumulator_recordDataPoint(threadStatsModel.cpuTimeMs);

            accumulator = Configuration.getAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName + THREAD_USER_TIME);
            accumulator.ILongAggregatingDataAccumulator_recordDataPoint(threadStatsModel.userTimeMs);

            accumulator = Configuration.getAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName + THREAD_BLOCKED_TIME);
            accumulator.ILongAggregatingDataAccumulator_recordDataPoint(threadStatsModel.blockedTimeMs);

            accumulator = Configuration.getAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName + THREAD_BLOCKED_COUNT);
            accumulator.ILongAggregatingDataAccumulator_recordDataPoint(threadStatsModel.blockedCount);

            accumulator = Configuration.getAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName + THREAD_WAIT_TIME);
            accumulator.ILongAggregatingDataAccumulator_recordDataPoint(threadStatsModel.waitedTimeMs);

            accumulator = Configuration.getAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName + THREAD_WAIT_COUNT);
            accumulator.ILongAggregatingDataAccumulator_recordDataPoint(threadStatsModel.waitedCount);

            IIntegerFluctuatingCounterDataAccumulator fluctuatingAccumulator = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName + THREAD_STATUS);
            // Thread status is reported as the enum ordinal, not as a name.
            fluctuatingAccumulator.IIntegerCounterDataAccumulator_setValue(threadStatsModel.threadState.ordinal());

            fluctuatingAccumulator = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName + THREAD_POOL_SIZE);
            // The pool size is narrowed to int for the integer counter.
            fluctuatingAccumulator.IIntegerCounterDataAccumulator_setValue((int) threadStatsModel.threadPoolSize);

            // The name is recorded before the limit check, so the last group written before the
            // break still counts as current.
            currentRunThreadNames.add(entry.getKey());

            // break after reaching the monitor thread limit
            if (threadMonService.getNumOfThreadsToMonitor() > 0 && (i + 1) >= threadMonService.getNumOfThreadsToMonitor()) {
                LOGGER.logDebugMessage("JMX Thread clamp hit!!! Increase thread clamp to monitor more threads: introscope.agent.remotejmx.threadMonitor.numOfThreadsToMonitor");
                break;
            }
        }

        // Rolled up metrics
        sendRolledUpMetrics(threadStatsModelList);

        // *********
        // * Cleanup Stale Metrics
        // *********
        // previousRunThreadNames (run-1) - currentRunThreadNames (run-N) = staleThreadNames
        previousRunThreadNames.removeAll(currentRunThreadNames);
        clearStaleThreadMetrics(previousRunThreadNames);

        // Save threads list for next run
        previousRunThreadNames = currentRunThreadNames;
    }//processThreadMetrics

    /**
     * This method checks for the deadlock threads ids if synchronizer usage supported
     *
     * @param threadMXBean JMX Thread MBean
     * @return Deadlock threads ids
     */
    public List<Long> findDeadlockedThreads(ThreadMXBean threadMXBean) {
        // The list stays empty when synchronizer usage is unsupported or when no deadlock exists.
        List<Long> ids = new ArrayList<Long>();
        // check for deadLock threads if synchronizer usage supported
        if (threadMXBean.isSynchronizerUsageSupported()) {

            // Returns null, not an empty array, when no threads are deadlocked.
            long[] tids = threadMXBean.findDeadlockedThreads();
            // null means DeadLocked Threads doesn't exist
            if (tids != null) {
                for (long id : tids) {
                    ids.add(id);
                }
            }
        }

        return ids;
    }

    /**
     * Do performance Counters For Rollup Metrics
     * <br>
     * Thread Count
     * <br>
     * Thread Blocked Count
     * <br>
     * Thread Wait Count
     * <br>
     * Thread TimeWait Count
     * <br>
     * Thread Running Count
     */
    private void incrementRolledUpMetrics(ThreadInfo threadInfo) {
        // Each thread increments exactly one state counter plus the overall total; any state not
        // matched by the branches falls into the running count.
        ThreadMonStatsModel.APMThreadState state = ThreadMonStatsModel.getAPMThreadState(threadInfo);
        if (state == ThreadMonStatsModel.APMThreadState.DEADLOCK) {
            totalDeadlockCount++;
        } else if (state == ThreadMonStatsModel.APMThreadState.BLOCKED) {
            totalBlockedCount++;
        } else if (state == ThreadMonStatsModel.APMThreadState.WAITING) {
            totalWaitCount++;
        } else if (state == ThreadMonStatsModel.APMThreadState.TIMED_WAITING) {
            totalTimedWaitCount++;
        } else { //ThreadMonStatsModel.APMThreadState.RUNNABLE
            totalRunningCount++;
        }
        totalThreadCount++;
    }

    /**
     * Clear All Rollup Metrics
     */
    private void clearRolledUpMetrics() {
        totalRunningCount = 0;
        totalTimedWaitCount = 0;
        totalWaitCount = 0;
        totalBlockedCount = 0;
        totalDeadlockCount = 0;
        totalThreadCount = 0;
    }

    /**
     * Send Rollup Metrics
     */
    private void sendRolledUpMetrics(ThreadMonStatsModel[] threadStatsModelList) {
        // The values come from the fields filled by the latest populateThreadStats, so calling
        // processThreadMetrics without it first would resend stale totals.
        IIntegerFluctuatingCounterDataAccumulator accumulator = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricPrefix + TOTAL_DEADLOCK_THREADS);
        accumulator.IIntegerCounterDataAccumulator_setValue(totalDeadlockCount);

        if (threadStatsModelList != null) {
            accumulator = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricPrefix + TOTAL_THREADS);
            accumulator.IIntegerCounterDataAccumulator_setValue(totalThreadCount);
        }

        accumulator = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricPrefix + TOTAL_BLOCKED_THREADS);
        accumulator.IIntegerCounterDataAccumulator_setValue(totalBlockedCount);

        accumulator = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricPrefix + TOTAL_WAIT_THREADS);
        accumulator.IIntegerCounterDataAccumulator_setValue(totalWaitCount);

        accumulator = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricPrefix + TOTAL_TIMEDWAIT_THREADS);
        accumulator.IIntegerCounterDataAccumulator_setValue(totalTimedWaitCount);

        accumulator = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricPrefix + TOTAL_RUNNING_THREADS);
        accumulator.IIntegerCounterDataAccumulator_setValue(totalRunningCount);
    }

    /*
    removes all the metrics associated with a given thread name
     */
    private void clearStaleThreadMetrics(Set<String> threadNames) {
        // Nothing is removed and nothing is logged when no names became stale.
        if (threadNames.isEmpty()) {
            return;
        }

        // Removal goes through the agent's DataAccumulatorFactory, while recording uses
        // Configuration.getAccumulatorFactory().
        DataAccumulatorFactory dataAccumulatorFactory = threadMonService.agent.IAgent_getDataAccumulatorFactory();
        for (String threadName : threadNames) {
            // The try wraps each name, so a failure for one name does not stop the others, though
            // the remaining suffixes for that name are skipped.
            try {
                dataAccumulatorFactory.removeMetric(metricPrefix + "|" + threadName + THREAD_CPU_TIME);
                dataAccumulatorFactory.removeMetric(metricPrefix + "|" + threadName + THREAD_USER_TIME);
                dataAccumulatorFactory.removeMetric(metricPrefix + "|" + threadName + THREAD_BLOCKED_TIME);
                dataAccumulatorFactory.removeMetric(metricPrefix + "|" + threadName + THREAD_BLOCKED_COUNT);
                dataAccumulatorFactory.removeMetric(metricPrefix + "|" + threadName + THREAD_WAIT_TIME);
                dataAccumulatorFactory.removeMetric(metricPrefix + "|" + threadName + THREAD_WAIT_COUNT);
                dataAccumulatorFactory.removeMetric(metricPrefix + "|" + threadName + THREAD_STATUS);
                dataAccumulatorFactory.removeMetric(metricPrefix + "|" + threadName + THREAD_POOL_SIZE);
            } catch (Exception exe) {
                LOGGER.logDebugMessage("State thread metric removal error:", exe);
            }
        }
        // The logged count is the number of names attempted, including any whose removal threw.
        LOGGER.logDebugMessage("Removed stale metrics for thread count:" + threadNames.size());
    }

    /* Delete all the metrics associated with thread extension */
    private void deleteAllThreadMetrics() {
        // Removes the six rollup metrics and then the per-thread metrics of every name reported in
        // the last cycle.
        LOGGER.logInfoMessage("Thread monitoring disabled!!! Removing all thread metrics.");

        // A single try covers all removals, so an exception while removing a rollup metric also
        // skips the per-thread cleanup.
        try {
            // clean rollup metrics
            DataAccumulatorFactory dataAccumulatorFactory = threadMonService.agent.IAgent_getDataAccumulatorFactory();
            dataAccumulatorFactory.removeMetric(metricPrefix + TOTAL_DEADLOCK_THREADS);
            dataAccumulatorFactory.removeMetric(metricPrefix + TOTAL_THREADS);
            dataAccumulatorFactory.removeMetric(metricPrefix + TOTAL_BLOCKED_THREADS);
            dataAccumulatorFactory.removeMetric(metricPrefix + TOTAL_WAIT_THREADS);
            dataAccumulatorFactory.removeMetric(metricPrefix + TOTAL_TIMEDWAIT_THREADS);
            dataAccumulatorFactory.removeMetric(metricPrefix + TOTAL_RUNNING_THREADS);

            // delete all other stale threads metrics
            clearStaleThreadMetrics(previousRunThreadNames);

            LOGGER.logInfoMessage("Thread Stale Metric Removed");

        } catch (Exception e) {
            LOGGER.logDebugMessage("Exception occurred while removing thread stale metrics:", e);
        }
    }


}
