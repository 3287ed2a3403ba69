package com.dorratra.util.adt;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A Set that holds its elements weakly: an element that is no longer referenced elsewhere drops
 * out of the set once it has been collected. Elements compare with equals(). Like WeakHashMap, it
 * is not synchronized.
 */
public class WeakHashSet<E> extends AbstractSet<E>
{
    private final WeakHashMap<E, Boolean> fMap;

    public WeakHashSet()
    {
        fMap = new WeakHashMap<E, Boolean>();
    }

    /**
     * A new set holding the elements of other.
     */
    public WeakHashSet(Collection<? extends E> other)
    {
        fMap = new WeakHashMap<E, Boolean>(Math.max(16, other.size() * 2));
        addAll(other);
    }

    @Override
    public boolean add(E element)
    {
        return fMap.put(element, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object element)
    {
        return fMap.remove(element) != null;
    }

    @Override
    public boolean contains(Object element)
    {
        return fMap.containsKey(element);
    }

    @Override
    public int size()
    {
        return fMap.size();
    }

    @Override
    public void clear()
    {
        fMap.clear();
    }

    @Override
    public Iterator<E> iterator()
    {
        return fMap.keySet().iterator();
    }

    /**
     * @return the live view of the elements, the same the iterator walks
     */
    public Set<E> keySet()
    {
        return fMap.keySet();
    }
}
