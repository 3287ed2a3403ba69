package com.dorratra.util.adt;

import java.util.Map;

/**
 * A Map that is safe for concurrent use and can store a value only when its key is absent.
 */
public interface IConcurrentMap<K, V> extends Map<K, V>
{
    /**
     * Stores value under key unless the key already has a value.
     * @return the value already present, or null when value was stored
     */
    V putIfAbsent(K key, V value);
}
