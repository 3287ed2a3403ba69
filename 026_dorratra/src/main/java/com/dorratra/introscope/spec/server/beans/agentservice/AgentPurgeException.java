package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.util.exception.AChainingException;

/**
 * <code>AgentPurgeException</code> is thrown if an agent has no data to purge,
 * or when something else goes wrong while purging an agent.
 */
public class AgentPurgeException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it breaks deserialization of earlier
     * copies.
     */
    private static final long serialVersionUID = 3213522588466392861L;

    public AgentPurgeException(String toAppend) 
    {
        // The text is used as given, so it should say which agent and why.
        super(toAppend);
    }
}
