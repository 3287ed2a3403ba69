package com.dorratra.util.classfile;

/**
 * Works on full class names as strings. A full class name may start with the name of its
 * container in brackets, e.g. "[rt.jar]java/lang/String"; the package segments are separated by
 * '/' in class file form and by '.' in reflection form.
 */
public abstract class NameUtilities
{
    /** Opens the container part at the start of a full class name. */
    public static final char kContainerStartChar = '[';

    /** Closes the container part of a full class name. */
    public static final char kContainerEndChar = ']';

    private static final char kSlashSeparatorChar = '/';
    private static final char kDotSeparatorChar = '.';

    /**
     * @return the index of the character that closes the container part, or -1 when the name has
     *         no container. Array names such as "[Ljava/lang/String;" have none.
     */
    public static int findContainerEndIndex(String fullClassName)
    {
        if (fullClassName.length() > 0 && fullClassName.charAt(0) == kContainerStartChar)
        {
            return fullClassName.indexOf(kContainerEndChar);
        }
        return -1;
    }

    /**
     * @return the index of the separator before the simple class name, or -1 when the class is in
     *         the default package
     */
    public static int findPackageEndIndex(String fullClassName)
    {
        int start = findContainerEndIndex(fullClassName) + 1;
        int index = Math.max(fullClassName.lastIndexOf(kSlashSeparatorChar),
                             fullClassName.lastIndexOf(kDotSeparatorChar));
        return index >= start ? index : -1;
    }

    /**
     * Turns a reflection form name into class file form: "java.lang.String" gives
     * "java/lang/String". The container part is kept as it is.
     */
    public static String normalizeClassName(String fullClassName)
    {
        int start = findContainerEndIndex(fullClassName) + 1;
        if (fullClassName.indexOf(kDotSeparatorChar, start) == -1)
        {
            return fullClassName;
        }
        return fullClassName.substring(0, start)
            + fullClassName.substring(start).replace(kDotSeparatorChar, kSlashSeparatorChar);
    }

    /**
     * @return the name of the container without its brackets, or "" when there is none
     */
    public static String parseContainerName(String fullClassName)
    {
        int end = findContainerEndIndex(fullClassName);
        return end > 0 ? fullClassName.substring(1, end) : "";
    }

    /**
     * @return the package in reflection form, e.g. "java.lang", or "" for the default package
     */
    public static String parsePackageName(String fullClassName)
    {
        int start = findContainerEndIndex(fullClassName) + 1;
        int end = findPackageEndIndex(fullClassName);
        if (end == -1)
        {
            return "";
        }
        return fullClassName.substring(start, end).replace(kSlashSeparatorChar, kDotSeparatorChar);
    }

    /**
     * @return the class name without package and container, e.g. "String"
     */
    public static String parseSimpleClassName(String fullClassName)
    {
        int start = Math.max(findPackageEndIndex(fullClassName), findContainerEndIndex(fullClassName)) + 1;
        return fullClassName.substring(start);
    }

    /**
     * @return the package and the class name in reflection form, without the container, e.g.
     *         "java.lang.String"
     */
    public static String parsePackageAndClassName(String fullClassName)
    {
        int start = findContainerEndIndex(fullClassName) + 1;
        return fullClassName.substring(start).replace(kSlashSeparatorChar, kDotSeparatorChar);
    }

    /**
     * @return the name of the class of the object, e.g. "java.lang.String"
     */
    public static String getFullClassName(Object object)
    {
        return object.getClass().getName();
    }

    /**
     * @return the method in the form "java.lang.String.indexOf(I)I"
     */
    public static String generateFullMethodName(String className, String methodName, String methodDescriptor)
    {
        StringBuilder result = new StringBuilder(className.length() + methodName.length() + 1
            + (methodDescriptor == null ? 0 : methodDescriptor.length()));
        result.append(className).append(kDotSeparatorChar).append(methodName);
        if (methodDescriptor != null)
        {
            result.append(methodDescriptor);
        }
        return result.toString();
    }
}
