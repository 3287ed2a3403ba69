package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.exception.AChainingException;

/**
 * <code>AgentIsNotConnectedException</code> is thrown if attempting to
 * purge metrics from an agent, but the agent is not connected;
 * neither to this agent record, or to any other agent record (metrics from the same agent
 * may be listed under multiple records)
 */
public class AgentIsNotConnectedException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it makes previously serialized copies
     * fail to deserialize.
     */
    private static final long serialVersionUID = -1385172877150171644L;

    public AgentIsNotConnectedException(AgentName connectedAgent)
    {
        // The message is the agent name's text, so a null agent throws NullPointerException here.
        super(connectedAgent.toString());
    }
}
