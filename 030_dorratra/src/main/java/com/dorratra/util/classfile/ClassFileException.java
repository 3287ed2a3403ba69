package com.dorratra.util.classfile;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Base of the exceptions raised when a class file name, identifier or descriptor is not valid.
 */
public class ClassFileException extends ALocalizableException
{
    private static final long serialVersionUID = 2938174655470239385L;

    public ClassFileException(ILocalizableMessage userMessage)
    {
        super(userMessage);
    }

    public ClassFileException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }
}
