package com.ca.apm.agent.jmxclient.api;

/**
 * The periodic poll of one JMX server: each run polls its MBeans.
 */
public interface PollingTask extends PollingBehavior, Runnable {
}
