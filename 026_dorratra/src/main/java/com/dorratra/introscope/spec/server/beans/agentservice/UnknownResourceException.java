package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.util.exception.AChainingException;

/**
 * <code>UnknownResourceException</code> is thrown if a matching resource could not be found in the agent table.
 */
public class UnknownResourceException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it breaks deserialization of earlier
     * copies.
     */
    private static final long serialVersionUID = -3480108757760813539L;

    public UnknownResourceException(MetricPrefix agent)
    {
        // The message is the prefix's text, so a null prefix throws NullPointerException.
        super(agent.toString());
    }
}
