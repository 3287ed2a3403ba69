package com.dorratra.util.classfile;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when an identifier is not valid.
 */
public class InvalidIdentifierException extends ClassFileException
{
    private static final long serialVersionUID = 7401962310284771033L;

    private final String fIdentifier;

    /**
     * @param userMessage what is wrong, for the user
     * @param identifier the rejected text
     */
    public InvalidIdentifierException(ILocalizableMessage userMessage, String identifier)
    {
        super("invalid identifier: " + identifier, userMessage);
        fIdentifier = identifier;
    }

    /**
     * @return the rejected text
     */
    public String getIdentifier()
    {
        return fIdentifier;
    }
}
