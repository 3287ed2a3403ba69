package com.ca.apm.agent.jmxclient.api;

import java.util.Set;

/**
 * A polling client that is told the whole set of servers to poll at once.
 */
public interface SimpleJmxPollingClient extends JmxPollingClient {

    /**
     * Polls exactly these servers: stops the ones no longer listed and starts the new ones.
     */
    void poll(Set<JmxNodeInfo> nodes);
}
