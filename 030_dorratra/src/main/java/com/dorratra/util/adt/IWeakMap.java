package com.dorratra.util.adt;

/**
 * A map that holds its keys weakly and compares them with equals(); an entry goes once its key
 * has been collected.
 */
public interface IWeakMap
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
}
