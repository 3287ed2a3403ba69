/*
 * Stores each element as a key of an identity map under one shared marker value, so the set's
 * operations are the map's and equal but distinct objects are separate elements.
 */
package com.dorratra.util.adt;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set that compares its elements by identity. Not synchronized.
 */
public class IdentityHashSet extends AbstractSet
{
	private final IdentityHashMap fMap;

	public IdentityHashSet()
	{
		fMap = new IdentityHashMap();
	}

	public IdentityHashSet(int expectedSize)
	{
		fMap = new IdentityHashMap(expectedSize);
	}

	public boolean add(Object element)
	{
		// The marker is never null, so a null result means the element was not there before.
		return fMap.put(element, Boolean.TRUE) == null;
	}

	public boolean remove(Object element)
	{
		return fMap.remove(element) != null;
	}

	public boolean contains(Object element)
	{
		return fMap.containsKey(element);
	}

	public Iterator iterator()
	{
		return fMap.keySet().iterator();
	}

	public int size()
	{
		return fMap.size();
	}

	public void clear()
	{
		fMap.clear();
	}
}
