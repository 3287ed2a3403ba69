package com.dorratra.introscope.osgi;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.LocalizedMessage;

/**
 * Thrown when a registered local service is not found.
 */
public class LocalServiceNotFoundException extends ESEException
{
    /**
     * Thrown by getLocalService when nothing matches class, hub and location; createLocalService
     * treats it as the signal to register.
     */
    private static final long serialVersionUID = -5700746036391079069L;

    /**
     * @param message The message to embed in the exception
     */
    public LocalServiceNotFoundException(String message)
    {
        super(new LocalizedMessage(message));
    }
}
