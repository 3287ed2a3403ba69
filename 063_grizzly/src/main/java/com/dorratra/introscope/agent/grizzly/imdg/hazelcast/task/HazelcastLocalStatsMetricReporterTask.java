/*
 * Records Hazelcast local statistics as average metrics under the Hazelcast branch of the HTTP
 * probe collector stats tree. run first reports the Grizzly executor service's latency and task
 * counts, then the heap cost and maximum get latency of two distributed maps: the cluster agent
 * node stats map and the cluster-wide probe connections map. Each report helper builds a fixed
 * metric name, fetches an average accumulator for that name from the agent's data accumulator
 * factory, and records the value as one data point.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task;

import com.hazelcast.executor.LocalExecutorStats;
import com.hazelcast.map.LocalMapStats;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;

import java.io.Serializable;

public class HazelcastLocalStatsMetricReporterTask implements Runnable, Serializable {

    private static final String METRIC_PREFIX = "Agent Stats|Sustainability|HTTP Probe Collector|Hazelcast";

    public HazelcastLocalStatsMetricReporterTask() {
    }

    @Override
    public void run() {

        // The two reports are independent: missing executor stats end only
        // reportGrizzlyServiceMetrics, and the map metrics are still recorded.
        reportGrizzlyServiceMetrics();
        reportMapMetrics();

    }

    private void reportGrizzlyServiceMetrics() {

        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        LocalExecutorStats localExecutorStats = HazelcastServerInstance.getInstance().getGrizzlyExecuteService().getLocalExecutorStats();
        // Without executor stats no executor metric gets a data point in this run; the message is
        // logged only when trace logging is on.
        if (localExecutorStats == null) {
            if (ConnectionHolder.getInstance().isTraceEnabled())
                ConnectionHolder.getInstance().logTrace(" ClusterAgentMetricReporterTask - reportGrizzlyServiceMetrics - Unable to get Grizzly executor stats");
            return;
        }
        // Each statistic goes to its own metric; for example, a pending task count of 4 becomes
        // one data point of 4 on Executor Service:Pending Task Count.
        reportTotalExecutionLatency(localExecutorStats.getTotalExecutionLatency(), dataAccumulatorFactory);
        reportPendingTaskCount(localExecutorStats.getPendingTaskCount(), dataAccumulatorFactory);
        reportCancelledTaskCount(localExecutorStats.getCancelledTaskCount(), dataAccumulatorFactory);
        reportCompletedTaskCount(localExecutorStats.getCompletedTaskCount(), dataAccumulatorFactory);
    }

    private void reportMapMetrics() {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();

        LocalMapStats nodeStatsLocalMapStats = HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap().getLocalMapStats();
        // Each map's stats are checked for null separately, so missing stats for one map do not
        // stop the other map's metrics.
        if (nodeStatsLocalMapStats != null) {
            reportNodeStatsMaxGetLatency(nodeStatsLocalMapStats.getMaxGetLatency(), dataAccumulatorFactory);
            reportNodeStatsHeapCost(nodeStatsLocalMapStats.getHeapCost(), dataAccumulatorFactory);
        }

        LocalMapStats probeConnLocalMapStats = HazelcastServerInstance.getInstance().getClusterWideProbeConnectionsMap().getLocalMapStats();
        if (probeConnLocalMapStats != null) {
            reportProbeConnectionMaxGetLatency(probeConnLocalMapStats.getMaxGetLatency(), dataAccumulatorFactory);
            reportProbeConnectionHeapCost(probeConnLocalMapStats.getHeapCost(), dataAccumulatorFactory);
        }
    }

    /**
     * The value is recorded as a data point on an average accumulator rather than set as a value,
     * unlike the counter metrics set by the cluster reporter.
     */
    private void reportNodeStatsMaxGetLatency(long value, DataAccumulatorFactory dataAccumulatorFactory) {
        String metricName = METRIC_PREFIX + "|Node Stats Map:Max Get Latency";
        ILongAverageDataAccumulator maxGetLatency = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(metricName);
        maxGetLatency.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }

    private void reportNodeStatsHeapCost(long value, DataAccumulatorFactory dataAccumulatorFactory) {
        String metricName = METRIC_PREFIX + "|Node Stats Map:Heap Cost";
        ILongAverageDataAccumulator heapCost = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(metricName);
        heapCost.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }

    private void reportProbeConnectionMaxGetLatency(long value, DataAccumulatorFactory dataAccumulatorFactory) {
        String metricName = METRIC_PREFIX + "|Probe Connection Map:Max Get Latency";
        ILongAverageDataAccumulator maxGetLatency = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(metricName);
        maxGetLatency.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }

    private void reportProbeConnectionHeapCost(long value, DataAccumulatorFactory dataAccumulatorFactory) {
        String metricName = METRIC_PREFIX + "|Probe Connection Map:Heap Cost";
        ILongAverageDataAccumulator heapCost = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(metricName);
        heapCost.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }


    /**
     * The latency is taken as the executor's local stats report it and recorded unchanged, without
     * subtracting the value from an earlier run.
     */
    private void reportTotalExecutionLatency(long value, DataAccumulatorFactory dataAccumulatorFactory) {
        String metricName = METRIC_PREFIX + "|Executor Service:Total Execution Latency";
        ILongAverageDataAccumulator totalExecutionLatency = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(metricName);
        totalExecutionLatency.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }

    private void reportPendingTaskCount(long value, DataAccumulatorFactory dataAccumulatorFactory) {
        String metricName = METRIC_PREFIX + "|Executor Service:Pending Task Count";
        ILongAverageDataAccumulator pendingTaskCount = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(metricName);
        pendingTaskCount.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }

    private void reportCancelledTaskCount(long value, DataAccumulatorFactory dataAccumulatorFactory) {
        String metricName = METRIC_PREFIX + "|Executor Service:Cancelled Task Count";
        ILongAverageDataAccumulator cancelledTaskCount = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(metricName);
        cancelledTaskCount.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }

    private void reportCompletedTaskCount(long value, DataAccumulatorFactory dataAccumulatorFactory) {
        String metricName = METRIC_PREFIX + "|Executor Service:Completed Task Count";
        ILongAverageDataAccumulator completedTaskCount = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(metricName);
        completedTaskCount.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }


}
