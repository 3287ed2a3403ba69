/*
 * Contract with two argument-free operations that store and configure a graph.
 */
package com.ca.apm.agent.apmservices.client.api;

public interface TASServiceAPI {

    void storeGraph();
    void configureGraph();
}
