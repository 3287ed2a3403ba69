package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.exception.AChainingException;

/**
 * <code>AgentShutoffException</code> is thrown if something goes wrong
 * when attempting to shutoff an agent.
 */
public class AgentShutoffException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it breaks deserialization of earlier
     * copies.
     */
    private static final long serialVersionUID = -1991438346227058612L;

    public AgentShutoffException(AgentName agent)
    {
        super(agent.toString());
    }
    
    /**
     * For failures where no single agent name describes the problem.
     */
    public AgentShutoffException(String complaint)
    {
        super(complaint);
    }
}
