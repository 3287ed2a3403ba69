package com.dorratra.util.classfile;

/**
 * Turns the names written in directives and settings into the name objects of one class schema
 * (java class files, for example), which decides their syntax.
 */
public interface IClassSchemaPolicy
{
    /**
     * @param className e.g. "java.lang.String"
     */
    IClassName getClassName(String className) throws InvalidClassNameException;

    /**
     * @param methodName a name with or without its signature, e.g. "indexOf" or "indexOf(I)I"
     */
    IMethodName getMethodName(String methodName)
        throws InvalidMethodNameException, InvalidMethodDescriptorException;

    /**
     * Like getMethodName, but the signature is required.
     */
    IMethodName getMethodNameWithDescriptor(String methodName)
        throws InvalidMethodNameException, InvalidMethodDescriptorException;

    /**
     * @param methodSignature e.g. "(I)I"
     */
    IMethodSignature getMethodSignature(String methodSignature) throws InvalidMethodDescriptorException;

    /**
     * @param slotSignature the type of a field, e.g. "Ljava/io/PrintStream;"
     */
    ISlotSignature getSlotSignature(String slotSignature) throws InvalidFieldDescriptorException;

    /**
     * @param fullyQualifiedMethodName the class, a '.', the method name and its signature, e.g.
     *        "java.lang.String.indexOf(I)I"
     */
    FullyQualifiedMethodName getFullyQualifiedMethodNameWithDescriptor(String fullyQualifiedMethodName)
        throws InvalidClassNameException, InvalidMethodNameException, InvalidMethodDescriptorException;

    /**
     * @param fullyQualifiedFieldName the class, a '.' and the field name, e.g. "java.lang.System.out"
     * @param fieldSignature the type of the field
     */
    FullyQualifiedFieldName getFullyQualifiedFieldNameWithDescriptor(String fullyQualifiedFieldName,
                                                                     ISlotSignature fieldSignature)
        throws InvalidClassNameException, InvalidIdentifierException;

    IPackageName getPackageName(String packageName) throws InvalidPackageNameException;

    IPackagePrefix getPackagePrefix(String packagePrefix);

    IContainerName getContainerName(String containerName);

    IContainerPrefix getContainerPrefix(String containerPrefix);

    /**
     * @param classPattern a class name pattern as a directive gives it, e.g. "com.foo.*"
     * @return the pattern in the form class names are matched in
     */
    String getPatternMatchingFriendlyName(String classPattern);
}
