package com.dorratra.introscope.epagent.api;

/**
 * Thrown when a metric name can't be used: it is null, badly formed, or in use by a metric of another type.
 */
public class IllegalMetricNameException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IllegalMetricNameException(String message)
    {
        super(message);
    }

    public IllegalMetricNameException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
