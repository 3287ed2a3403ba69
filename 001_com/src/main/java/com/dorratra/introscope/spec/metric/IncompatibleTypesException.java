/*
 * Exception for combining values of differing metric types; each constructor uses its one message
 * string as both the internal message and the user message.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.LocalizedMessage;

/**
 * Thrown where values of different metric types are combined.
 */
public class IncompatibleTypesException extends ESEException
{
    private static final long serialVersionUID = 1L;

    public IncompatibleTypesException(String message)
    {
        super(message, new LocalizedMessage(message));
    }

    public IncompatibleTypesException(String message, Throwable cause)
    {
        super(message, cause, new LocalizedMessage(message));
    }
}
