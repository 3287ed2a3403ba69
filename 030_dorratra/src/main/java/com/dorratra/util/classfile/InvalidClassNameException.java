package com.dorratra.util.classfile;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a class name is not valid.
 */
public class InvalidClassNameException extends ClassFileException
{
    private static final long serialVersionUID = 8840227561139406705L;

    /**
     * @param userMessage what is wrong, for the user
     * @param className the rejected text
     */
    public InvalidClassNameException(ILocalizableMessage userMessage, String className)
    {
        super("invalid class name: " + className, userMessage);
    }

    /**
     * @param className the rejected text, which the user message quotes
     */
    public InvalidClassNameException(String className)
    {
        this(new FormattedLocalizableMessage("Class_File_Invalid_Class_Name", className), className);
    }
}
