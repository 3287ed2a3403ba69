package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;

/**
 * Thrown when a name cannot be used: it is already taken, or what it names is not available.
 */
public class NameException extends ESEException
{
    private static final long serialVersionUID = 1L;

    public NameException()
    {
        this("Name error"); //$NON-NLS-1$
    }

    public NameException(String message)
    {
        super(message, new LocalizedMessage(message));
    }

    protected NameException(ILocalizableMessage userMessage)
    {
        super(userMessage);
    }

    public NameException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }
}
