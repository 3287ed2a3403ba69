/*
 * Turns strings into the Java class file forms of class, package, method and field names,
 * descriptors, and container and package prefixes. Most methods trim their input and hand it to
 * the matching name or descriptor class, which parses and checks it. Fully qualified method and
 * field names are first split at a member separator, and each half is parsed by itself.
 * getJavaClassSchemaPolicy hands out one shared instance, which holds no state of its own.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.InvalidPackageNameException;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * The class schema of java class files: names are given with '.' or '/' between the package
 * segments, and signatures are class file descriptors.
 */
public final class JavaClassSchemaPolicy implements IClassSchemaPolicy
{
    /**
     * The policy keeps only constants, so one shared instance serves every caller, and the private
     * constructor stops other code from making more.
     */
    private static final JavaClassSchemaPolicy sSingleton = new JavaClassSchemaPolicy();

    private static final char kMemberSeparatorChar = '.';
    private static final char kStartParameterListChar = '(';

    private JavaClassSchemaPolicy()
    {
    }

    public static IClassSchemaPolicy getJavaClassSchemaPolicy()
    {
        return sSingleton;
    }

    @Override
    public IClassName getClassName(String className) throws InvalidClassNameException
    {
        // A null name is passed on as null, not trimmed. ClassName.getClassName then rejects it
        // with InvalidClassNameException, so it never fails here with a NullPointerException.
        return ClassName.getClassName(className == null ? null : className.trim());
    }

    @Override
    public IMethodName getMethodName(String methodName)
        throws InvalidMethodNameException, InvalidMethodDescriptorException
    {
        return MethodName.getMethodName(methodName.trim());
    }

    @Override
    public IMethodName getMethodNameWithDescriptor(String methodName)
        throws InvalidMethodNameException, InvalidMethodDescriptorException
    {
        return MethodName.getMethodNameWithDescriptor(methodName.trim());
    }

    @Override
    public IMethodSignature getMethodSignature(String methodSignature) throws InvalidMethodDescriptorException
    {
        return new ClassFileMethodDescriptor(methodSignature);
    }

    @Override
    public ISlotSignature getSlotSignature(String slotSignature) throws InvalidFieldDescriptorException
    {
        return ClassFileFieldDescriptor.getFieldDescriptor(slotSignature.trim());
    }

    /**
     * The last '.' before the signature ends the class name, so "a.b.C.m(I)V" is method "m(I)V"
     * of class "a/b/C".
     */
    @Override
    public FullyQualifiedMethodName getFullyQualifiedMethodNameWithDescriptor(String fullyQualifiedMethodName)
        throws InvalidClassNameException, InvalidMethodNameException, InvalidMethodDescriptorException
    {
        String name = fullyQualifiedMethodName.trim();
        // The search for the separator stops at '(', so a '.' inside the parameter list is never
        // taken as the end of the class name. With no '(' the search runs from the end of the
        // string.
        int parameterList = name.indexOf(kStartParameterListChar);
        int separator = name.lastIndexOf(kMemberSeparatorChar, parameterList == -1 ? name.length() : parameterList);
        // -1 means there is no '.' at all, and 0 means the class part would be empty, as in
        // ".m()V". Both are rejected before any parsing.
        if (separator <= 0)
        {
            throw new InvalidMethodNameException(
                new FormattedLocalizableMessage("Class_File_Invalid_Method_Name", name), name);
        }
        // ClassName.getClassName turns '.' into '/', so "a.b.C" is stored as "a/b/C" and equals a
        // name given as "a/b/C".
        IClassName className = ClassName.getClassName(name.substring(0, separator));
        IMethodName methodName = MethodName.getMethodNameWithDescriptor(name.substring(separator + 1));
        return new FullyQualifiedMethodName(className, methodName);
    }

    @Override
    public FullyQualifiedFieldName getFullyQualifiedFieldNameWithDescriptor(String fullyQualifiedFieldName,
                                                                            ISlotSignature fieldSignature)
        throws InvalidClassNameException, InvalidIdentifierException
    {
        String name = fullyQualifiedFieldName.trim();
        // A field name carries no descriptor, so the last '.' anywhere ends the class name:
        // "a.b.C.f" gives class "a/b/C" and field "f".
        int separator = name.lastIndexOf(kMemberSeparatorChar);
        if (separator <= 0)
        {
            throw new InvalidClassNameException(name);
        }
        String fieldName = name.substring(separator + 1);
        // The field name must be non-empty and free of '.', ';', '[' and '/'. "a.b.C." leaves an
        // empty name and throws InvalidIdentifierException before the class part is parsed.
        ClassFileValidationUtilities.validateSimpleJavaIdentifier(fieldName);
        return new FullyQualifiedFieldName(ClassName.getClassName(name.substring(0, separator)), fieldName, fieldSignature);
    }

    @Override
    public IPackageName getPackageName(String packageName) throws InvalidPackageNameException
    {
        return PackageName.getPackageName(packageName == null ? null : packageName.trim());
    }

    @Override
    public IPackagePrefix getPackagePrefix(String packagePrefix)
    {
        return new PackagePrefix(packagePrefix);
    }

    @Override
    public IContainerName getContainerName(String containerName)
    {
        return new ContainerName(containerName);
    }

    @Override
    public IContainerPrefix getContainerPrefix(String containerPrefix)
    {
        return new ContainerPrefix(containerPrefix);
    }

    /**
     * Class names are matched in class file form, so "com.foo.*" becomes "com/foo/*".
     */
    @Override
    public String getPatternMatchingFriendlyName(String classPattern)
    {
        // Every '.' becomes '/', and the pattern is not validated, so any string gives a result.
        return classPattern.replace(kMemberSeparatorChar, PackageName.kDefaultPackageSeparatorChar).trim();
    }
}
