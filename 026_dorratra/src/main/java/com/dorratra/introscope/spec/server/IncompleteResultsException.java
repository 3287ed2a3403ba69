package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Used by methods to tell that the results returned by the method can be wrong or incomplete.
 */
public class IncompleteResultsException extends ESEException
{

    private static final long serialVersionUID = 6103863787375073350L;

    /**
     * Carries only a user message, with no internal detail.
     */
    public IncompleteResultsException(ILocalizableMessage userMessage)
    {
        super(userMessage);
    }

    /**
     * internalMessage is kept apart from the localized user message.
     */
    public IncompleteResultsException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }

}
