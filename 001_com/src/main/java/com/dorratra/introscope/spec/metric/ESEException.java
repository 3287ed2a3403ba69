package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Base of the checked exceptions of the metric namespace and the server's services. Besides its
 * internal message it carries a message for the user, which can be shown in the user's language.
 * The exceptions may travel between processes, so what they hold must be serializable.
 */
public class ESEException extends ALocalizableException
{
    private static final long serialVersionUID = 1L;

    public ESEException(ILocalizableMessage userMessage)
    {
        super(userMessage);
    }

    public ESEException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }

    public ESEException(Throwable cause, ILocalizableMessage userMessage)
    {
        super(cause, userMessage);
    }

    public ESEException(String internalMessage, Throwable cause, ILocalizableMessage userMessage)
    {
        super(internalMessage, cause, userMessage);
    }

    /**
     * Wraps another ESEException: its user message becomes this one's.
     */
    public ESEException(ESEException exception)
    {
        super(exception);
    }

    /**
     * The user message is the cause's localizable message if it has one, else its own message.
     */
    public ESEException(Throwable cause)
    {
        super(cause);
    }

    /**
     * The message that is not shown to the user (the one given with the user message).
     */
    public String getInternalMessage()
    {
        return getMessage();
    }
}
