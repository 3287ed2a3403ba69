package com.dorratra.util.classfile;

import com.dorratra.util.classfile.java.JavaClassSchemaPolicy;

/**
 * Gives the class schema policy of the platform this code runs on.
 */
public abstract class NativeClassSchemaPolicy
{
    public static IClassSchemaPolicy getNativeClassSchemaPolicy()
    {
        return JavaClassSchemaPolicy.getJavaClassSchemaPolicy();
    }
}
