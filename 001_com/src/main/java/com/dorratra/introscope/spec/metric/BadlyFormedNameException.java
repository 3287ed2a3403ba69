package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown where a metric, agent or prefix name does not have the form the namespace accepts.
 */
public class BadlyFormedNameException extends NameException
{
    private static final long serialVersionUID = 1L;

    public BadlyFormedNameException()
    {
        super(new SimpleLocalizableMessage("Badly_Formed_Name_Error")); //$NON-NLS-1$
    }

    public BadlyFormedNameException(String message)
    {
        super(message, new LocalizedMessage(message));
    }

    public BadlyFormedNameException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }
}
