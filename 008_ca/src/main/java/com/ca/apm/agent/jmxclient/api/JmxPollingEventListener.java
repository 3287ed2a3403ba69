package com.ca.apm.agent.jmxclient.api;

/**
 * Told when the polling of a JMX server starts (it is connected) and stops.
 */
public interface JmxPollingEventListener {

    void notifyOnPollingStart(JmxNodeInfo node);

    void notifyOnPollingStop(JmxNodeInfo node);
}
