package com.dorratra.util.classfile;

/**
 * Provides a means of specifying class names independent of underlying form.
 */
public interface IClassName
{
    /**
     * @return the simple name of the class, without its package, e.g. "String"
     */
    String getNameString();

    IPackageName getPackageName();

    /**
     * @return the package and the name in internal form, e.g. "java/lang/String"
     */
    String getPackageAndNameString();

    /**
     * @return the package and the name preceded by the name of the container holding the class,
     *         when the form has one; otherwise the same as getPackageAndNameString()
     */
    String getContainerAndPackageAndNameString();

    /**
     * @return the name as java.lang.Class.forName() expects it, e.g. "java.lang.String"
     */
    String getReflectionFriendlyQualifiedNameString();
}
