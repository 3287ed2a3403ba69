package com.dorratra.util.classfile;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a method descriptor is not valid.
 */
public class InvalidMethodDescriptorException extends ClassFileException
{
    private static final long serialVersionUID = 3378194510677203121L;

    private final String fMethodDescriptor;

    /**
     * @param userMessage what is wrong, for the user
     * @param methodDescriptor the rejected text
     */
    public InvalidMethodDescriptorException(ILocalizableMessage userMessage, String methodDescriptor)
    {
        super("invalid method descriptor: " + methodDescriptor, userMessage);
        fMethodDescriptor = methodDescriptor;
    }

    /**
     * @return the rejected text
     */
    public String getMethodDescriptor()
    {
        return fMethodDescriptor;
    }
}
