package com.dorratra.util.classfile;

/**
 * The name of a container of classes, such as a jar file or an assembly. Its toString() gives the
 * container part in the form it has at the start of a class name that carries one, delimiters
 * included, which is the form skip lists compare.
 */
public interface IContainerName
{
}
