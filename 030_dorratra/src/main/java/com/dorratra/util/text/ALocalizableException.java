package com.dorratra.util.text;

import com.dorratra.util.exception.AChainingException;

/**
 * Base of the checked exceptions that carry a message for the user (which can be shown in the user's language)
 * besides their internal message. Without an internal message, {@link #getMessage()} gives the user message as
 * it reads without a localizer.
 */
public abstract class ALocalizableException extends AChainingException implements ILocalizableException {

    private static final long serialVersionUID = 1L;

    /** the message for the user **/
    private final ILocalizableMessage fUserMessage;

    protected ALocalizableException(ILocalizableMessage userMessage) {
        super(userMessage == null ? null : userMessage.toString());
        fUserMessage = userMessage;
    }

    protected ALocalizableException(String internalMessage, ILocalizableMessage userMessage) {
        super(internalMessage);
        fUserMessage = userMessage;
    }

    protected ALocalizableException(Throwable cause, ILocalizableMessage userMessage) {
        super(userMessage == null ? null : userMessage.toString(), cause);
        fUserMessage = userMessage;
    }

    protected ALocalizableException(String internalMessage, Throwable cause, ILocalizableMessage userMessage) {
        super(internalMessage, cause);
        fUserMessage = userMessage;
    }

    /**
     * The user message is that of the cause: its localizable message if it has one, else its own message.
     */
    protected ALocalizableException(Throwable cause) {
        super(cause);
        if (cause instanceof ILocalizableException) {
            fUserMessage = ((ILocalizableException) cause).ILocalizableException_getLocalizableMessage();
        } else {
            fUserMessage = new LocalizedMessage(cause == null ? null : cause.getLocalizedMessage());
        }
    }

    public ILocalizableMessage ILocalizableException_getLocalizableMessage() {
        return fUserMessage;
    }
}
