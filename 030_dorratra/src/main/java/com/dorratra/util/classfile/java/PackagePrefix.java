package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IPackagePrefix;

/**
 * A prefix of java class file package names. It is matched against the start of class names, so
 * "java/lang" selects java/lang/String as well as java/lang/reflect/Method. The prefix may be
 * given with '.' or '/' between the segments.
 */
public final class PackagePrefix implements IPackagePrefix
{
    private final String fPrefix;

    public PackagePrefix(String prefix)
    {
        fPrefix = prefix.trim().replace(PackageName.kOptionalPackageSeparatorChar,
                                        PackageName.kDefaultPackageSeparatorChar);
    }

    @Override
    public String getPrefixString()
    {
        return fPrefix;
    }

    @Override
    public String toString()
    {
        return fPrefix;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof PackagePrefix && fPrefix.equals(((PackagePrefix) obj).fPrefix);
    }

    @Override
    public int hashCode()
    {
        return fPrefix.hashCode();
    }
}
