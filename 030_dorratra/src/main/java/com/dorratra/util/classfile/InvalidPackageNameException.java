package com.dorratra.util.classfile;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a package name is not valid.
 */
public class InvalidPackageNameException extends ClassFileException
{
    private static final long serialVersionUID = 1830571953347128854L;

    /**
     * @param userMessage what is wrong, for the user
     * @param packageName the rejected text
     */
    public InvalidPackageNameException(ILocalizableMessage userMessage, String packageName)
    {
        super("invalid package name: " + packageName, userMessage);
    }
}
