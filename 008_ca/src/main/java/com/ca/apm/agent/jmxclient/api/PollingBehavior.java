package com.ca.apm.agent.jmxclient.api;

/**
 * The polling of one JMX server, which can be stopped.
 */
public interface PollingBehavior {

    void stop();
}
