package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.exception.AChainingException;

/**
 * <code>UnknownMetricException</code> is thrown if a matching metric could not be found in the agent table.
 */
public class UnknownMetricException extends AChainingException
{
    /**
     * Fixed so serialized instances stay readable. Changing it breaks deserialization of earlier
     * copies.
     */
    private static final long serialVersionUID = -2902104793232693866L;

    public UnknownMetricException(Metric agent)
    {
        // The message is the metric's text, so a null metric throws NullPointerException.
        super(agent.toString());
    }
}
