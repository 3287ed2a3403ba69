/*
 * Sends a stored clamp event context to the agent bridge service when the command is handled.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.apm.spec.server.beans.clamp.AgentMonitorEventContext;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public class AgentMetricClampCommand implements IAgentBridgeCommand {
    private AgentMonitorEventContext fContext = null;

    public AgentMetricClampCommand(AgentMonitorEventContext context) {
        fContext = context;
    }
    /**
     * The completion status is discarded, so a failed send triggers no retry or follow-up.
     */
    public void onAgentCommandCompletion(int status) {
    }

    @Override
    public void handleAgentCommand(IAgentBridgeService connection) throws ConnectionException {
        connection.handleClampChanged(fContext);
    }
}
