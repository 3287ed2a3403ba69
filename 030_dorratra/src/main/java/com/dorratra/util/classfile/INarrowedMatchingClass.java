package com.dorratra.util.classfile;

/**
 * A modeled class that can tell which matcher keys may select it, so that only the matchers
 * registered under those keys need to be tried.
 */
public interface INarrowedMatchingClass
{
    /**
     * @return the keys of the class itself, its super class, interfaces and annotations
     */
    String[] getPossibleKeys();
}
