/*
 * Groups two int-valued class name fields with the class loader to start from; all three fields
 * are public and mutable.
 */
package com.dorratra.introscope.api.instrument;

final class Pair
{
    public int className;
    public int parentClassName;
    public ClassLoader startingPoint;

    Pair(int className, int parentClassName, ClassLoader startingPoint)
    {
        this.className = className;
        this.parentClassName = parentClassName;
        this.startingPoint = startingPoint;
    }
}
