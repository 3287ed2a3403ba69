package com.dorratra.util.extension;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when an extension cannot be read or its description is not valid.
 */
public class InvalidExtensionException extends ALocalizableException
{
    private static final long serialVersionUID = -4120774650153209214L;

    public InvalidExtensionException(ILocalizableMessage userMessage)
    {
        super(userMessage);
    }

    public InvalidExtensionException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }

    public InvalidExtensionException(String internalMessage, Throwable cause, ILocalizableMessage userMessage)
    {
        super(internalMessage, cause, userMessage);
    }
}
