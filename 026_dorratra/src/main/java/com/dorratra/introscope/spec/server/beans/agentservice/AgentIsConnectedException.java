package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.exception.AChainingException;

/**
 * <code>AgentIsConnectedException</code> is thrown if attempting to
 * unmount an agent while it is still connected.
 */
public class AgentIsConnectedException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it makes previously serialized copies
     * fail to deserialize.
     */
    private static final long serialVersionUID = -1991438346227058612L;

    public AgentIsConnectedException(AgentName connectedAgent)
    {
        // The message is the agent name's text. A null agent throws NullPointerException before
        // the superclass is built.
        super(connectedAgent.toString());
    }
}
