package com.dorratra.introscope.epagent.api;

/**
 * Thrown when a value can't be recorded into a metric: it is no number of the metric's type, or out of its range.
 * It is the agent API's exception of the same name, as the EPAgent's recorders throw it.
 */
public class IllegalValueException extends com.dorratra.introscope.agent.api.IllegalValueException
{
    private static final long serialVersionUID = 1L;

    public IllegalValueException(String message)
    {
        super(message);
    }

    public IllegalValueException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }
}
