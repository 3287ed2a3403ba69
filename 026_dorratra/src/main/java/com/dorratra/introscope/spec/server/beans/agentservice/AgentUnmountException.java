package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.exception.AChainingException;

/**
 * <code>AgentUnmountException</code> is thrown if the agent could not be unmounted because
 * of some unknown reason.
 */
public class AgentUnmountException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it breaks deserialization of earlier
     * copies.
     */
    private static final long serialVersionUID = -1991438346227058612L;

    public AgentUnmountException(AgentName agent)
    {
        super(agent.toString());
    }
    
    /**
     * For failures where no single agent name describes the problem.
     */
    public AgentUnmountException(String complaint)
    {
        super(complaint);
    }
}
