/*
 * Tracks the JMX nodes being polled and sends that set to the AtcConnectionManager. A send happens
 * right away on each start, then through a fixed-rate task scheduled on the first start at the
 * graph sync interval. A stop only removes the node from the set, so the next send leaves it out.
 * The repeating task keeps running while the set is empty but sends nothing then.
 */
package com.ca.apm.agent.jmxclient.atc;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.api.JmxPollingEventListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Puts the polled JMX servers on the app map: keeps the servers being polled and sends their
 * vertices through the AtcConnectionManager when one starts and then every graph sync interval.
 */
public class JmxAtcService implements JmxPollingEventListener {

    private final ScheduledThreadPoolExecutor executor;
    private final AtcConnectionManager connectionManager;
    private final Set<JmxNodeInfo> nodes = ConcurrentHashMap.newKeySet();
    /**
     * volatile so that other threads calling notifyOnPollingStart see the task once it is set.
     */
    private volatile ScheduledFuture<?> syncTask;

    public JmxAtcService(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
        this.connectionManager = new AtcConnectionManager(executor);
    }

    @Override
    public void notifyOnPollingStart(JmxNodeInfo node) {
        nodes.add(node);
        sendGraph();
        if (syncTask == null) {
            long interval = Configuration.getGraphSyncServiceInterval();
            syncTask = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    sendGraph();
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void notifyOnPollingStop(JmxNodeInfo node) {
        nodes.remove(node);
    }

    private void sendGraph() {
        try {
            // Copies the concurrent set so the manager gets a snapshot that later starts and stops
            // cannot change.
            Set<JmxNodeInfo> current = new HashSet<JmxNodeInfo>(nodes);
            if (!current.isEmpty()) {
                connectionManager.generateAndSendATCData(current);
            }
        } catch (Exception e) {
            Configuration.getLogger().logDebugMessage("Sending the JMX servers to the app map failed", e);
        }
    }
}
