package com.dorratra.introscope.epagent.api;

/**
 * Thrown when a metric type name is none the EPAgent knows.
 */
public class IllegalMetricTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IllegalMetricTypeException(String message)
    {
        super(message);
    }

    public IllegalMetricTypeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
