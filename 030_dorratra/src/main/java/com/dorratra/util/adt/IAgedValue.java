package com.dorratra.util.adt;

/**
 * A value stored in an aging map together with the time it was stamped.
 */
public interface IAgedValue
{
    /**
     * @return the value itself
     */
    Object get();
}
