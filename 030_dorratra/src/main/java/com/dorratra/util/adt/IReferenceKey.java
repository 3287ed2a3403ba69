package com.dorratra.util.adt;

/**
 * A map key that stands for its referent and compares with the referent's equals().
 */
public interface IReferenceKey<T>
{
    /**
     * @return the referent, or null once a weak referent has been collected
     */
    T get();
}
