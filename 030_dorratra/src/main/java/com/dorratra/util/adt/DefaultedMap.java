/*
 * Wraps a map so that get yields a fixed default for absent keys while every other operation goes
 * straight to the wrapped map; instances come only from decorate, since the constructor is
 * private.
 */
package com.dorratra.util.adt;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class DefaultedMap<K, V> implements Map<K, V>
{
    private final Map<K, V> fDelegate;

    private final V fDefaultValue;

    public static <K, V> Map<K, V> decorate(Map<K, V> m, V defaultValue)
    {
        return new DefaultedMap<K, V>(m, defaultValue);
    }

    private DefaultedMap(Map<K, V> delegate, V defaultValue)
    {
        if (delegate == null)
        {
            throw new NullPointerException("A null map is not allowed.");
        }

        fDelegate = delegate;
        fDefaultValue = defaultValue;
    }

    @Override
    public void clear()
    {
        fDelegate.clear();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return fDelegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value)
    {
        return fDelegate.containsValue(value);
    }

    @Override
    public Set<java.util.Map.Entry<K, V>> entrySet()
    {
        // The views come from the wrapped map, so changes made through them reach it directly.
        return fDelegate.entrySet();
    }

    @Override
    public boolean equals(Object o)
    {
        // equals and hashCode both delegate, so this wrapper compares equal to the wrapped map and
        // to any map with the same entries.
        return fDelegate.equals(o);
    }

    @Override
    public V get(Object key)
    {
        // Presence is tested with containsKey rather than by a null result, so a key stored with a
        // null value returns null, not the default; a missing key returns the default without
        // being added.
        if (containsKey(key) == false)
        {
            return fDefaultValue;
        }
        else
        {
            return fDelegate.get(key);
        }
    }

    @Override
    public int hashCode()
    {
        return fDelegate.hashCode();
    }

    @Override
    public boolean isEmpty()
    {
        return fDelegate.isEmpty();
    }

    @Override
    public Set<K> keySet()
    {
        return fDelegate.keySet();
    }

    @Override
    public V put(K key, V value)
    {
        return fDelegate.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> t)
    {
        fDelegate.putAll(t);
    }

    @Override
    public V remove(Object key)
    {
        return fDelegate.remove(key);
    }

    @Override
    public int size()
    {
        return fDelegate.size();
    }

    @Override
    public Collection<V> values()
    {
        return fDelegate.values();
    }
}
