package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidPackageNameException;

/**
 * An implementation of IClassName that represents a java class file class name, such as
 * "java/lang/String". Java class names carry no container, so the container form is the same as
 * the package and name form. Instances come from getClassName(), which accepts the name with
 * either '.' or '/' between the segments.
 */
public final class ClassName implements IClassName
{
    /** The separator between the package and the simple name in a class file class name. */
    private static final char kSeparatorChar = PackageName.kDefaultPackageSeparatorChar;

    /** The separator between the segments in the reflection form of a class name. */
    private static final char kReflectionSeparatorChar = PackageName.kOptionalPackageSeparatorChar;

    /** The whole name in class file form, e.g. "java/lang/String". */
    private final String fPackageAndName;

    /** The simple name, e.g. "String". */
    private final String fName;

    /** Built on first use. */
    private PackageName fPackageName;

    private ClassName(String packageAndName)
    {
        fPackageAndName = packageAndName;
        fName = packageAndName.substring(packageAndName.lastIndexOf(kSeparatorChar) + 1);
    }

    /**
     * Returns the class name for the given string. "java.lang.String" and "java/lang/String" give
     * equal names.
     *
     * @param className a fully qualified class name
     * @throws InvalidClassNameException if the string is empty or a segment is not a valid
     *         class file name
     */
    public static ClassName getClassName(String className) throws InvalidClassNameException
    {
        if (className == null)
        {
            throw new InvalidClassNameException(className);
        }
        String normalizedName = className.replace(kReflectionSeparatorChar, kSeparatorChar);
        ClassFileValidationUtilities.validateFullyQualifiedSlashSeparatedClassName(normalizedName);
        return new ClassName(normalizedName);
    }

    @Override
    public String getNameString()
    {
        return fName;
    }

    @Override
    public IPackageName getPackageName()
    {
        if (fPackageName == null)
        {
            int separator = fPackageAndName.lastIndexOf(kSeparatorChar);
            try
            {
                fPackageName = separator == -1
                    ? PackageName.getPackageName(null)
                    : PackageName.getPackageName(fPackageAndName.substring(0, separator));
            }
            catch (InvalidPackageNameException e)
            {
                // cannot happen: every segment was validated when the name was parsed
                throw new IllegalStateException(e.getMessage());
            }
        }
        return fPackageName;
    }

    @Override
    public String getPackageAndNameString()
    {
        return fPackageAndName;
    }

    @Override
    public String getContainerAndPackageAndNameString()
    {
        return fPackageAndName;
    }

    @Override
    public String getReflectionFriendlyQualifiedNameString()
    {
        return fPackageAndName.replace(kSeparatorChar, kReflectionSeparatorChar);
    }

    /**
     * @return the name in class file form, e.g. "java/lang/String"
     */
    @Override
    public String toString()
    {
        return fPackageAndName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ClassName)
        {
            return fPackageAndName.equals(((ClassName) obj).fPackageAndName);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return fPackageAndName.hashCode();
    }
}
