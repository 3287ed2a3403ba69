package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Checks names as a Java class file stores them. Class files are looser than the Java language:
 * an unqualified name (a package segment, a simple class name, a field or method name) may hold
 * any character but '.', ';', '[' and '/', so names made by other compilers, such as
 * "package-info", are accepted. Only validateCoreJavaIdentifier applies the Java language rules.
 */
public abstract class ClassFileValidationUtilities
{
    private static final String kIllegalUnqualifiedNameCharacters = ".;[/";
    private static final String kIllegalMethodNameCharacters = ".;[/<>";
    private static final String kConstructorMethodName = "<init>";
    private static final String kStaticInitializerMethodName = "<clinit>";
    private static final char kPackageSeparatorChar = '/';

    /**
     * Accepts a Java language identifier: a Java letter followed by Java letters or digits, e.g.
     * "flag_1" or "$x", but not "1flag" or "a-b".
     */
    public static void validateCoreJavaIdentifier(String name) throws InvalidIdentifierException
    {
        validateNotEmpty(name);
        if (!Character.isJavaIdentifierStart(name.charAt(0)))
        {
            throw invalidCharacter(name, name.charAt(0));
        }
        for (int i = 1; i < name.length(); i++)
        {
            if (!Character.isJavaIdentifierPart(name.charAt(i)))
            {
                throw invalidCharacter(name, name.charAt(i));
            }
        }
    }

    /**
     * Accepts one unqualified class file name, such as a package segment or a simple class name:
     * not empty and without '.', ';', '[' or '/'.
     */
    public static void validateSimpleJavaIdentifier(String name) throws InvalidIdentifierException
    {
        validateNotEmpty(name);
        validateCharacters(name, kIllegalUnqualifiedNameCharacters);
    }

    /**
     * Accepts "&lt;init&gt;", "&lt;clinit&gt;" and any unqualified name without '&lt;' or '&gt;'.
     */
    public static void validateRegularOrSpecialJavaMethodName(String name) throws InvalidIdentifierException
    {
        if (kConstructorMethodName.equals(name) || kStaticInitializerMethodName.equals(name))
        {
            return;
        }
        validateNotEmpty(name);
        validateCharacters(name, kIllegalMethodNameCharacters);
    }

    /**
     * Accepts a class name in internal form, segments separated by '/', such as
     * "java/lang/String" or "Foo"; rejects "", "java.lang.String", "/Foo", "java//Foo" and "java/".
     */
    public static void validateFullyQualifiedSlashSeparatedClassName(String className) throws InvalidClassNameException
    {
        if (className == null || className.length() == 0)
        {
            throw new InvalidClassNameException(className);
        }
        int start = 0;
        while (true)
        {
            int end = className.indexOf(kPackageSeparatorChar, start);
            String segment = end == -1 ? className.substring(start) : className.substring(start, end);
            try
            {
                validateSimpleJavaIdentifier(segment);
            }
            catch (InvalidIdentifierException e)
            {
                throw new InvalidClassNameException(className);
            }
            if (end == -1)
            {
                return;
            }
            start = end + 1;
        }
    }

    private static void validateNotEmpty(String name) throws InvalidIdentifierException
    {
        if (name == null || name.length() == 0)
        {
            throw new InvalidIdentifierException(new SimpleLocalizableMessage("Class_File_Empty_Identifier"), name);
        }
    }

    private static void validateCharacters(String name, String illegalCharacters) throws InvalidIdentifierException
    {
        for (int i = 0; i < name.length(); i++)
        {
            if (illegalCharacters.indexOf(name.charAt(i)) != -1)
            {
                throw invalidCharacter(name, name.charAt(i));
            }
        }
    }

    private static InvalidIdentifierException invalidCharacter(String name, char character)
    {
        return new InvalidIdentifierException(
            new FormattedLocalizableMessage("Class_File_Invalid_Identifier_Character", name, String.valueOf(character)), name);
    }
}
