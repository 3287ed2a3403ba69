package com.dorratra.util.adt;

/**
 * A map key that stands for its referent and compares by the referent's identity.
 */
public interface IIdentityKey<T>
{
    /**
     * @return the referent, or null once a weak referent has been collected
     */
    T get();
}
