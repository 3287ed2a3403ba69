package com.dorratra.introscope.epagent.api;

/**
 * Thrown when a metric name can't be used: it is null, badly formed, or in use by a metric of another type.
 * It is the agent API's exception of the same name, as the EPAgent's recorders throw it.
 */
public class IllegalMetricNameException extends com.dorratra.introscope.agent.api.IllegalMetricNameException
{
    private static final long serialVersionUID = 1L;

    public IllegalMetricNameException(String message)
    {
        super(message);
    }

    public IllegalMetricNameException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }
}
