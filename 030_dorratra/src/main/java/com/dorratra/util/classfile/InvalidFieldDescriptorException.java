package com.dorratra.util.classfile;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a field descriptor is not valid.
 */
public class InvalidFieldDescriptorException extends ClassFileException
{
    private static final long serialVersionUID = 5149287731046820917L;

    private final String fFieldDescriptor;

    /**
     * @param userMessage what is wrong, for the user
     * @param fieldDescriptor the rejected text
     */
    public InvalidFieldDescriptorException(ILocalizableMessage userMessage, String fieldDescriptor)
    {
        super("invalid field descriptor: " + fieldDescriptor, userMessage);
        fFieldDescriptor = fieldDescriptor;
    }

    /**
     * @return the rejected text
     */
    public String getFieldDescriptor()
    {
        return fFieldDescriptor;
    }
}
