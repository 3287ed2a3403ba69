package com.dorratra.introscope.agent.api;

/**
 * Thrown when a value cannot be recorded for a metric.
 */
public class IllegalValueException extends Exception
{
    private static final long serialVersionUID = -1849920375261780393L;

    public IllegalValueException(String message)
    {
        super(message);
    }
}
