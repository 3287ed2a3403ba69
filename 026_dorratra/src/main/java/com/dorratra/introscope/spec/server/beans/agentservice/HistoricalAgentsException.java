package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.util.exception.AChainingException;

/**
 * <code>HistoricalAgentsException</code> is thrown when historic agents could
 * not be retrieved for some reason.
 */
public class HistoricalAgentsException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it breaks deserialization of earlier
     * copies.
     */
    private static final long serialVersionUID = 4706814796012432579L;

    public HistoricalAgentsException(String complaint)
    {
        super(complaint);
    }
}
