package com.dorratra.util.classfile;

/**
 * The start of package names, matched against class names without regard to segment boundaries.
 */
public interface IPackagePrefix
{
    /**
     * @return the prefix in the form class names are compared in, e.g. "java/lang"
     */
    String getPrefixString();
}
