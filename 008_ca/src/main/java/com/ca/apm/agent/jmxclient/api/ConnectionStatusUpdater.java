/*
 * Keeps one integer accumulator per JMX node, created lazily on first use from the factory.
 * Polling start sets it to 1 and polling stop sets it to 0. remove drops it from both the map and
 * the accumulator factory.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Constants;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports each polled JMX server's connection status as a metric ("{rootNode}:Connection Status"):
 * 1 while it is polled, 0 after its polling stopped; the metric goes when the server is removed.
 */
class ConnectionStatusUpdater implements JmxPollingEventListener {

    private final Map<JmxNodeInfo, IIntegerFluctuatingCounterDataAccumulator> statusMetrics =
        new ConcurrentHashMap<JmxNodeInfo, IIntegerFluctuatingCounterDataAccumulator>();

    @Override
    public void notifyOnPollingStart(JmxNodeInfo node) {
        getStatusMetric(node).IIntegerCounterDataAccumulator_setValue(1);
    }

    @Override
    public void notifyOnPollingStop(JmxNodeInfo node) {
        getStatusMetric(node).IIntegerCounterDataAccumulator_setValue(0);
    }

    /**
     * After remove, a later start or stop for the same node creates a fresh accumulator.
     */
    void remove(JmxNodeInfo node) {
        IIntegerFluctuatingCounterDataAccumulator acc = statusMetrics.remove(node);
        if (acc != null) {
            Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
        }
    }

    private IIntegerFluctuatingCounterDataAccumulator getStatusMetric(JmxNodeInfo node) {
        IIntegerFluctuatingCounterDataAccumulator acc = statusMetrics.get(node);
        if (acc == null) {
            // For a node whose metric root is "JMX|host_9999", the pattern "{rootNode}:Connection
            // Status" becomes "JMX|host_9999:Connection Status".
            String name = Constants.CONNECTION_STATUS_METRIC_NAME.replace("{rootNode}", node.getMetricRoot());
            acc = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(name);
            statusMetrics.put(node, acc);
        }
        return acc;
    }
}
