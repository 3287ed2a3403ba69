/*
 * Keeps the agent, the connection and the agent's module feedback channel from construction, but
 * both graph operations throw UnsupportedOperationException on every call, so callers must avoid
 * them or catch the exception.
 */
package com.ca.apm.agent.apmservices.client.service;

import com.ca.apm.agent.apmservices.client.api.TASServiceAPI;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This class provides implementation of TASServiceAPI interface.
 */

public class TASService implements TASServiceAPI {
    private IAgent iAgent;
    private APMServicesConnection connection;
    private IModuleFeedbackChannel logger;

    public TASService(IAgent iAgent, APMServicesConnection connection) {
        this.iAgent = iAgent;
        this.connection = connection;
        this.logger = iAgent.IAgent_getModuleFeedback();
    }

    @Override
    public void storeGraph() {
        throw new UnsupportedOperationException("storeGraph() Method not implemented");
    }

    @Override
    public void configureGraph() {
        throw new UnsupportedOperationException("configureGraph() Method not implemented");
    }
}
