package com.dorratra.util.adt;

import java.util.IdentityHashMap;
import java.util.LinkedList;

/**
 * A cache of a fixed number of entries whose keys are compared by identity. Once full, each new
 * key evicts the oldest one, so values handed out in turn (such as the ids 0 to size-1 of a
 * stream's string cache, reused from 0 when they run out) leave the cache in the order they are
 * reused. Not synchronized.
 */
public class FastIdentityCache
{
	private final int fCapacity;
	private final IdentityHashMap fMap;
	private final LinkedList fOrder = new LinkedList();

	/**
	 * @param capacity the most entries the cache holds
	 */
	public FastIdentityCache(int capacity)
	{
		if (capacity <= 0)
		{
			throw new IllegalArgumentException("Cache size must be positive: " + capacity);
		}
		fCapacity = capacity;
		fMap = new IdentityHashMap(capacity);
	}

	/**
	 * @return the value of the key (that very object), or null
	 */
	public Object get(Object key)
	{
		return fMap.get(key);
	}

	/**
	 * Stores the value under the key, evicting the oldest key where the cache is full.
	 * 
	 * @return the value the key had before, or null
	 */
	public Object put(Object key, Object value)
	{
		if (fMap.containsKey(key))
		{
			return fMap.put(key, value);
		}
		if (fMap.size() >= fCapacity)
		{
			fMap.remove(fOrder.removeFirst());
		}
		fOrder.addLast(key);
		return fMap.put(key, value);
	}

	/**
	 * @return the number of entries the cache holds when full (not the number it holds now)
	 */
	public int size()
	{
		return fCapacity;
	}

	public void clear()
	{
		fMap.clear();
		fOrder.clear();
	}
}
