package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that compares its keys by identity and holds them weakly: an entry goes once its key has
 * been collected. Not synchronized.
 */
public class WeakIdentityHashMap
{
	private final HashMap fMap;
	private final ReferenceQueue fCollectedKeys = new ReferenceQueue();

	public WeakIdentityHashMap()
	{
		this(16);
	}

	public WeakIdentityHashMap(int initialCapacity)
	{
		fMap = new HashMap(initialCapacity);
	}

	/** Drops the entries whose keys have been collected. */
	private void expunge()
	{
		Object key;
		while ((key = fCollectedKeys.poll()) != null)
		{
			fMap.remove(key);
		}
	}

	/** The value as stored; subclasses may hold it in a wrapper. */
	protected Object wrapValue(Object value)
	{
		return value;
	}

	/** The value a stored one stands for. */
	protected Object unwrapValue(Object stored)
	{
		return stored;
	}

	public Object get(Object key)
	{
		expunge();
		return unwrapValue(fMap.get(new SimpleIdentityKey(key)));
	}

	public boolean containsKey(Object key)
	{
		return get(key) != null;
	}

	/**
	 * @return the value the key had before, or null
	 */
	public Object put(Object key, Object value)
	{
		expunge();
		return unwrapValue(fMap.put(new WeakIdentityKey(key, fCollectedKeys), wrapValue(value)));
	}

	/**
	 * @return the value the key had, or null
	 */
	public Object remove(Object key)
	{
		expunge();
		return unwrapValue(fMap.remove(new SimpleIdentityKey(key)));
	}

	public int size()
	{
		expunge();
		return fMap.size();
	}

	public void clear()
	{
		fMap.clear();
		while (fCollectedKeys.poll() != null)
		{
		}
	}

	/**
	 * @return a copy of the entries whose keys are still alive, as {@link Entry} objects; later
	 *         changes to the map do not show in it
	 */
	public Set entrySet()
	{
		expunge();
		Set result = new HashSet();
		for (Iterator it = fMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry stored = (Map.Entry) it.next();
			Object key = ((WeakIdentityKey) stored.getKey()).get();
			if (key != null)
			{
				result.add(new Entry(key, unwrapValue(stored.getValue())));
			}
		}
		return result;
	}

	/**
	 * One key and its value, as {@link #entrySet()} gives them.
	 */
	public static final class Entry
	{
		private final Object fKey;
		private final Object fValue;

		Entry(Object key, Object value)
		{
			fKey = key;
			fValue = value;
		}

		public Object getKey()
		{
			return fKey;
		}

		public Object getValue()
		{
			return fValue;
		}
	}
}
