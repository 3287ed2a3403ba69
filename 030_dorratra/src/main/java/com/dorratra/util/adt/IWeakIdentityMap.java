package com.dorratra.util.adt;

/**
 * A map that holds its keys weakly and compares them by identity; an entry goes once its key has
 * been collected.
 */
public interface IWeakIdentityMap
{
    boolean containsWeakKey(Object key);

    Object getWeak(Object key);

    /**
     * @return the previous value, or null
     */
    Object putWeak(Object key, Object value);

    /**
     * @return the removed value, or null
     */
    Object removeWeak(Object key);

    /**
     * Passes every entry to delegate.doOnEntry(); the entry keys are the weak identity keys.
     * Maps that cannot walk their entries do nothing.
     */
    void iterateThrougEntries(ICappedMap.IOperateOnEntry delegate);

    /**
     * @return the number of entries (capped maps also count the elements of their values)
     */
    int getSize();
}
