package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.exception.AChainingException;

/**
 * <code>UnknownAgentException</code> is thrown if a matching agent could not be found in the agent table.
 */
public class UnknownAgentException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it breaks deserialization of earlier
     * copies.
     */
    private static final long serialVersionUID = 63778292016693187L;

    public UnknownAgentException(AgentName agent)
    {
        // The message is the agent name's text, so a null agent throws NullPointerException.
        super(agent.toString());
    }
}
