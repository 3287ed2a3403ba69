package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map that holds its values (the elements it caches) weakly: an entry goes once its value
 * has been collected, so a cache of objects made from a key costs nothing once the objects are no
 * longer used elsewhere. Not synchronized.
 */
public class WeakElementArrayHashMap extends AbstractMap
{
	private static final class ValueReference extends WeakReference
	{
		private final Object fKey;

		ValueReference(Object key, Object value, ReferenceQueue queue)
		{
			super(value, queue);
			fKey = key;
		}
	}

	private final HashMap fMap;
	private final ReferenceQueue fCollected = new ReferenceQueue();

	public WeakElementArrayHashMap(int initialCapacity, float loadFactor)
	{
		fMap = new HashMap(initialCapacity, loadFactor);
	}

	private void expunge()
	{
		ValueReference ref;
		while ((ref = (ValueReference) fCollected.poll()) != null)
		{
			if (fMap.get(ref.fKey) == ref)
			{
				fMap.remove(ref.fKey);
			}
		}
	}

	public Object get(Object key)
	{
		expunge();
		ValueReference ref = (ValueReference) fMap.get(key);
		return ref == null ? null : ref.get();
	}

	public boolean containsKey(Object key)
	{
		return get(key) != null;
	}

	public Object put(Object key, Object value)
	{
		expunge();
		ValueReference old = (ValueReference) fMap.put(key, new ValueReference(key, value, fCollected));
		return old == null ? null : old.get();
	}

	public Object remove(Object key)
	{
		expunge();
		ValueReference old = (ValueReference) fMap.remove(key);
		return old == null ? null : old.get();
	}

	public void clear()
	{
		fMap.clear();
		while (fCollected.poll() != null)
		{
		}
	}

	public int size()
	{
		expunge();
		return fMap.size();
	}

	/**
	 * @return a snapshot of the entries whose values are still there
	 */
	public Set entrySet()
	{
		expunge();
		Set result = new HashSet();
		for (Iterator i = fMap.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			Object value = ((ValueReference) e.getValue()).get();
			if (value != null)
			{
				result.add(new AbstractMap.SimpleImmutableEntry(e.getKey(), value));
			}
		}
		return result;
	}
}
