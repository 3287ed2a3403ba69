package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.NameUtilities;

/**
 * The name of a container of classes, such as "/jdk/jre/lib/rt.jar". toString() gives it with the
 * delimiters it has at the start of a class name, e.g. "[/jdk/jre/lib/rt.jar]".
 */
public final class ContainerName implements IContainerName
{
    private final String fName;

    public ContainerName(String name)
    {
        fName = name.trim();
    }

    @Override
    public String toString()
    {
        return NameUtilities.kContainerStartChar + fName + NameUtilities.kContainerEndChar;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ContainerName && fName.equals(((ContainerName) obj).fName);
    }

    @Override
    public int hashCode()
    {
        return fName.hashCode();
    }
}
