package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown where a metric is asked for under a type other than the one it already has.
 */
public class ConflictingTypesException extends ESEException
{
    private static final long serialVersionUID = 1L;

    public ConflictingTypesException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }
}
