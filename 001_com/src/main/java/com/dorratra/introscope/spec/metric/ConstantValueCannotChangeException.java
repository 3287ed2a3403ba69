package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown where a constant metric is asked for with a value other than the one it holds.
 */
public class ConstantValueCannotChangeException extends ESEException
{
    private static final long serialVersionUID = 1L;

    public ConstantValueCannotChangeException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }
}
