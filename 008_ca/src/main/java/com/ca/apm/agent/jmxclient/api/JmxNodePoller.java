/*
 * Periodic polling task for one JMX server. It keeps the current BeanConfiguration in an atomic
 * reference; each run takes the bean pollers from it and polls each one against the MBean server
 * connection. Beans whose attribute fetch throws AttributeFetchException are collected during the
 * pass, and afterwards the configuration is closed and rebuilt with those bean names passed in.
 * Any other throwable stops the poller, closing the configuration and running the stop callback,
 * and then runs the re-register callback. While the agent's overhead mode is ABSOLUTE_LOW, runs
 * return without polling.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JmxNodePoller implements PollingTask {
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
    private final MBeanServerConnection mbeanServer;
    private final JmxNodeInfo jmxNode;
    private final Runnable onStopCallback;
    private final Runnable reregisterCallback;
    /**
     * Replaced after each blacklist rebuild; stop always closes whichever configuration is
     * current.
     */
    private final AtomicReference<BeanConfiguration> serverConfig = new AtomicReference<>();
    /**
     * Filled during one run and cleared after the rebuild, so each rebuild sees only the failures
     * of that pass.
     */
    private final Set<ObjectName> blackListedBeans = new HashSet<>();
    private final TaskExecutor taskExecutor;

    JmxNodePoller(IAgent agent, MBeanServerConnection mServerConn, JmxNodeInfo jmxNode,
        Runnable onStopCallback, Runnable reregisterCallback, TaskExecutor taskExecutor) {
        this.mbeanServer = mServerConn;
        this.jmxNode = jmxNode;
        this.onStopCallback = onStopCallback;
        this.reregisterCallback = reregisterCallback;
        this.taskExecutor = taskExecutor;
        // The first configuration is built at construction, before any run, with no blacklisted
        // beans.
        this.serverConfig.set(new BeanConfiguration(mServerConn, jmxNode, taskExecutor));
    }

    @Override
    public void run() {
        try {
            if (OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode())
                return;

            if (LOGGER.isTraceEnabled()) {
                LOGGER.logTraceMessage("Polling server : " + jmxNode.getHostPort());
            }

            for (JmxBeanPoller poller : serverConfig.get().getPollersForServerNode()) {
                try {
                    poller.poll(mbeanServer);
                } catch (AttributeFetchException e) {
                    LOGGER.logDebugMessage("Got exception while fetching MBean data "
                        + jmxNode.getHostPort(), e);
                    blackListedBeans.add(e.getName());
                }
            }

            if (blackListedBeans.size() > 0) {
                LOGGER.logDebugMessage("blacklisting beans:" + blackListedBeans);
                // The old configuration is closed before the replacement is stored, so two
                // configurations are never held at once.
                serverConfig.get().close();
                serverConfig
                    .set(new BeanConfiguration(mbeanServer, jmxNode, blackListedBeans, taskExecutor));
                blackListedBeans.clear();
            }
        } catch (Throwable e) {
            LOGGER.logDebugMessage("Got exception while polling for server on "
                + jmxNode.getHostPort(), e);
            stop();
            reregisterCallback.run();
        }
    }

    @Override
    public void stop() {
        LOGGER.logDebugMessage("Stopping jmx poller for server on " + jmxNode.getHostPort());
        serverConfig.get().close();
        try {
            // Callback exceptions are logged and not rethrown, so stop always returns after the
            // configuration is closed.
            onStopCallback.run();
        } catch (Exception e) {
            LOGGER.logException(e);
        }
    }
}
