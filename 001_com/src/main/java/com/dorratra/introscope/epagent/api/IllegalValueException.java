package com.dorratra.introscope.epagent.api;

/**
 * Thrown when a value can't be recorded into a metric: it is no number of the metric's type, or out of its range.
 */
public class IllegalValueException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IllegalValueException(String message)
    {
        super(message);
    }

    public IllegalValueException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
