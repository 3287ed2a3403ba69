package com.dorratra.util.classfile;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a method name is not valid.
 */
public class InvalidMethodNameException extends ClassFileException
{
    private static final long serialVersionUID = 6627319985120458337L;

    /**
     * @param userMessage what is wrong, for the user
     * @param methodName the rejected text
     */
    public InvalidMethodNameException(ILocalizableMessage userMessage, String methodName)
    {
        super("invalid method name: " + methodName, userMessage);
    }
}
