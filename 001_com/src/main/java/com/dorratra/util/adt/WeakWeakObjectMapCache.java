package com.dorratra.util.adt;

/**
 * A cache from objects to objects that holds both weakly and compares keys by identity: an entry
 * goes once its key or its value has been collected.
 */
public class WeakWeakObjectMapCache
{
	private static final int kMediumSize = 256;

	private final WeakWeakIdentityHashMap fMap;
	private final boolean fSynchronized;

	private WeakWeakObjectMapCache(int initialCapacity, boolean synchronizedAccess)
	{
		fMap = new WeakWeakIdentityHashMap(initialCapacity);
		fSynchronized = synchronizedAccess;
	}

	/**
	 * @param synchronizedAccess true when several threads use the cache
	 * @return a new cache sized for a medium number of entries
	 */
	public static WeakWeakObjectMapCache getMediumMap(boolean synchronizedAccess)
	{
		return new WeakWeakObjectMapCache(kMediumSize, synchronizedAccess);
	}

	/**
	 * @return the value the key had before, or null
	 */
	public Object put(Object key, Object value)
	{
		if (fSynchronized)
		{
			synchronized (fMap)
			{
				return fMap.put(key, value);
			}
		}
		return fMap.put(key, value);
	}

	/**
	 * @return the value of the key, or null when there is none or it has been collected
	 */
	public Object get(Object key)
	{
		if (fSynchronized)
		{
			synchronized (fMap)
			{
				return fMap.get(key);
			}
		}
		return fMap.get(key);
	}
}
