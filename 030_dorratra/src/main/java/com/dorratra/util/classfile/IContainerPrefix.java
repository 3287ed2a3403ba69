package com.dorratra.util.classfile;

/**
 * The start of container names.
 */
public interface IContainerPrefix
{
    /**
     * @return the prefix in the form container parts of class names are compared in
     */
    String getPrefixString();
}
