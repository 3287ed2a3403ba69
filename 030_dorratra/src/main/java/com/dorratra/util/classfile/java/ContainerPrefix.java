package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.classfile.NameUtilities;

/**
 * A prefix of container names. The prefix string starts with the container delimiter, so it is
 * matched against the container part of a class name, e.g. "[/jdk/jre/lib/" selects the container
 * "[/jdk/jre/lib/rt.jar]".
 */
public final class ContainerPrefix implements IContainerPrefix
{
    private final String fPrefix;

    public ContainerPrefix(String prefix)
    {
        fPrefix = prefix.trim();
    }

    @Override
    public String getPrefixString()
    {
        return NameUtilities.kContainerStartChar + fPrefix;
    }

    @Override
    public String toString()
    {
        return getPrefixString();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ContainerPrefix && fPrefix.equals(((ContainerPrefix) obj).fPrefix);
    }

    @Override
    public int hashCode()
    {
        return fPrefix.hashCode();
    }
}
