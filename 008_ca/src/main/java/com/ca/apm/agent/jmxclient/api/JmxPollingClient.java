package com.ca.apm.agent.jmxclient.api;

import java.util.Set;

/**
 * Polls the MBeans of JMX servers (local or remote) and reports them as metrics, as the JMX
 * configuration says; reconnects to servers that go away.
 */
public interface JmxPollingClient {

    void startPolling(Set<JmxNodeInfo> nodes);

    void startPolling(JmxNodeInfo node);

    void startPolling(String host, int port);

    void stopPolling(JmxNodeInfo node);

    void stopPolling(Set<JmxNodeInfo> nodes);

    Set<JmxNodeInfo> getConfigNodes();

    boolean isPolling(JmxNodeInfo node);

    boolean addEventListener(JmxPollingEventListener listener);

    boolean removeEventListener(JmxPollingEventListener listener);

    /**
     * Stops all polling; the client cannot be used again.
     */
    void close();
}
