package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.exception.AChainingException;

/**
 * <code>AgentMountException</code> is thrown if the agent could not be remounted because
 * of some unknown reason.
 */
public class AgentMountException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it breaks deserialization of earlier
     * copies.
     */
    private static final long serialVersionUID = -1991438346227058612L;

    public AgentMountException(AgentName agent)
    {
        super(agent.toString());
    }
    
    /**
     * For failures not tied to one agent name, or when the caller wants its own message.
     */
    public AgentMountException(String complaint)
    {
        super(complaint);
    }
}
