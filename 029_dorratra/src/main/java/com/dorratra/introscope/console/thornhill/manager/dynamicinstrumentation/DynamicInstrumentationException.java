/*
 * Represents failures in dynamic instrumentation requests as a localizable exception, always
 * carrying a user message and optionally an internal message, a cause, or both. Each of the four
 * constructors passes its arguments unchanged to the matching ALocalizableException constructor
 * and adds no state.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Dynamic Instrumentation Exception for errors within this package.
 */
public class DynamicInstrumentationException extends ALocalizableException
{
    /**
     * Serialization UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     * 
     * @see com.dorratra.util.text.ALocalizableException#ALocalizableException(ILocalizableMessage)
     */
    public DynamicInstrumentationException(ILocalizableMessage userMessage)
    {
        // Only the user message is given, with no cause or internal message.
        super(userMessage);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dorratra.util.text.ALocalizableException#ALocalizableException(Throwable,
     *      ILocalizableMessage)
     */
    public DynamicInstrumentationException(Throwable cause, ILocalizableMessage userMessage)
    {
        // The cause comes before the user message, following the superclass argument order.
        super(cause, userMessage);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dorratra.util.text.ALocalizableException#ALocalizableException(String,
     *      ILocalizableMessage)
     */
    public DynamicInstrumentationException(String internalMessage, ILocalizableMessage userMessage)
    {
        // The internal message is passed separately from the user message.
        super(internalMessage, userMessage);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dorratra.util.text.ALocalizableException#ALocalizableException(String,
     *      Throwable, ILocalizableMessage)
     */
    public DynamicInstrumentationException(String internalMessage,
            Throwable cause,
            ILocalizableMessage userMessage)
    {
        // All three arguments are forwarded in the same order they are received.
        super(internalMessage, cause, userMessage);
    }
}
