/*
 * Publishes one fluctuating counter per entry of the cluster-wide agent node stats map, holding
 * that node's probe connection count, plus a counter holding the sum over all entries. run
 * delegates to reportProbeConnectionMetrics, which reads the map from the Hazelcast server
 * instance and writes to accumulators obtained from the agent's data accumulator factory. The
 * per-node metric name is built from each entry's agent key, while the total metric name is fixed.
 * removeMetric is a package-level helper that drops a metric by name.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeStatsData;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class ClusterAgentProbeConnectionsReporterTask implements Runnable, Serializable {

    private static final String METRIC_PREFIX = "Agent Stats|Sustainability|HTTP Probe Collector";

    public ClusterAgentProbeConnectionsReporterTask() {
    }

    @Override
    public void run() {
        reportProbeConnectionMetrics();
    }

    private void reportProbeConnectionMetrics() {
        ConcurrentMap<AgentNodeKey, AgentNodeStatsData> nodeStatsMap = HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap();
        Set<Map.Entry<AgentNodeKey, AgentNodeStatsData>> entries = nodeStatsMap.entrySet();

        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        String metricName = null;
        List<AgentNodeKey> tobeDeleteKeys = new ArrayList<AgentNodeKey>();
        int totalCount = 0;


        // Each entry overwrites its node's counter with the current value, so the metric shows the
        // count from the latest run rather than a sum over runs.
        for (Map.Entry<AgentNodeKey, AgentNodeStatsData> entry : entries) {

            AgentNodeKey metricsKey = entry.getKey();
            AgentNodeStatsData data = entry.getValue();

            metricName = getMetricName(data.getAgentKey());
            if (ConnectionHolder.getInstance().isDebugEnabled())
                ConnectionHolder.getInstance().logDebug("%%%% ClusterAgentMetricReporterTask - Metric Name : " + metricName + " = " + data.getProbesCount() + ", key=" + metricsKey);

            ILongFluctuatingCounterDataAccumulator dataAccumulator = dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator(metricName);
            // Negative counts are clamped to zero before being set and added: a node reporting -2
            // shows 0 and adds nothing to the total.
            long probesCount = data.getProbesCount() < 0 ? 0 : data.getProbesCount();
            dataAccumulator.ILongCounterDataAccumulator_setValue(probesCount);

            totalCount += probesCount;
        }

        ILongFluctuatingCounterDataAccumulator dataAccumulatorTotalCount = dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator(getTotalCountMetricName());
        // The total is written on every run, also when the map is empty, in which case it is set
        // to 0.
        dataAccumulatorTotalCount.ILongCounterDataAccumulator_setValue(totalCount);
        if (!tobeDeleteKeys.isEmpty()) {
            for (AgentNodeKey metricsKey : tobeDeleteKeys) {
                nodeStatsMap.remove(metricsKey);
            }
        }

    }

    // Colons in the agent key would clash with the metric attribute separator, so they are replaced.
    private String getMetricName(String agentKey) {
        agentKey = agentKey.replace(":", "_");
        // For agent key host:5001 the name becomes the prefix followed by |Cluster
        // Agents|host_5001:Connection Count.
        return METRIC_PREFIX + "|Cluster Agents|" + agentKey + ":Connection Count";
    }

    private String getTotalCountMetricName() {
        return METRIC_PREFIX + "|Cluster Agents:Total Connection Count";
    }

    /**
     * Removes the named metric from the factory; a badly formed name or a metric that is not
     * registered is swallowed, so the caller never sees a failure.
     */
    void removeMetric(DataAccumulatorFactory dataAccumulatorFactory, String metricName) {
        try {
            dataAccumulatorFactory.removeMetric(metricName);
        } catch (BadlyFormedNameException e) {
            //ignore
        } catch (MetricNotFoundException e) {
            //ignore
        }
    }


}
