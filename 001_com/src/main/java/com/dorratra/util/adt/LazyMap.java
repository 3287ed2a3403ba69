package com.dorratra.util.adt;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are worked out only when they are asked for. A provider answers the keys
 * it knows; each value it gives is kept in the additional map, so it is worked out once. Values
 * put into the map, and the excluded keys (which the provider is never asked for), live in the
 * additional map alone. Not synchronized.
 */
public class LazyMap extends AbstractMap
{
	/**
	 * Works out the values of a {@link LazyMap}.
	 */
	public interface ILazyMapProvider
	{
		/**
		 * @return the keys the provider can answer
		 */
		public Set getKeySet();

		/**
		 * @return the value of the key, or null
		 */
		public Object get(Object key);

		/**
		 * @return the character encoding the provider decodes values with
		 */
		public String getCharEncoding();

		public void setCharEncoding(String charEncoding);

		/**
		 * Reports a misuse of the map.
		 */
		public void warn(String message);
	}

	private final ILazyMapProvider fProvider;
	private Map fAdditionalMap;
	private final Set fExcludedKeys;
	private final boolean fReadOnly;

	/**
	 * @param provider works out the values
	 * @param additionalMap holds the values worked out and those put into the map
	 * @param excludedKeys keys the provider is not asked for; may be null
	 * @param readOnly true if values may not be put into the map (a put is then reported to the
	 *        provider and ignored)
	 */
	public LazyMap(ILazyMapProvider provider, Map additionalMap, Set excludedKeys, boolean readOnly)
	{
		fProvider = provider;
		fAdditionalMap = additionalMap == null ? new HashMap() : additionalMap;
		fExcludedKeys = excludedKeys == null ? Collections.EMPTY_SET : excludedKeys;
		fReadOnly = readOnly;
	}

	public ILazyMapProvider getProvider()
	{
		return fProvider;
	}

	/**
	 * Makes the map the additional map: values are kept in it from now on. What the old
	 * additional map holds under keys the new one lacks is carried over.
	 */
	public void changeMap(Map newAdditionalMap)
	{
		if (newAdditionalMap == null || newAdditionalMap == fAdditionalMap)
		{
			return;
		}
		for (Iterator i = fAdditionalMap.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			if (!newAdditionalMap.containsKey(e.getKey()))
			{
				newAdditionalMap.put(e.getKey(), e.getValue());
			}
		}
		fAdditionalMap = newAdditionalMap;
	}

	/**
	 * @return the keys the provider can answer, less the excluded ones
	 */
	protected Set getProviderKeys()
	{
		Set keys = fProvider.getKeySet();
		if (keys == null)
		{
			return Collections.EMPTY_SET;
		}
		if (fExcludedKeys.isEmpty())
		{
			return keys;
		}
		Set result = new HashSet(keys);
		result.removeAll(fExcludedKeys);
		return result;
	}

	/**
	 * @return the keys of the additional map
	 */
	protected Set getAdditionalKeys()
	{
		return fAdditionalMap.keySet();
	}

	public Object get(Object key)
	{
		Object value = fAdditionalMap.get(key);
		if (value == null && !fExcludedKeys.contains(key))
		{
			value = fProvider.get(key);
			if (value != null)
			{
				fAdditionalMap.put(key, value);
			}
		}
		return value;
	}

	public boolean containsKey(Object key)
	{
		return get(key) != null;
	}

	public Object put(Object key, Object value)
	{
		if (fReadOnly)
		{
			fProvider.warn("Value for " + key + " not put into a read-only map");
			return get(key);
		}
		return fAdditionalMap.put(key, value);
	}

	/**
	 * Removes what the additional map holds for the key; the provider may still answer it.
	 */
	public Object remove(Object key)
	{
		return fAdditionalMap.remove(key);
	}

	public void clear()
	{
		fAdditionalMap.clear();
	}

	/**
	 * @return a snapshot of every key the map can answer with a value, worked out now
	 */
	public Set entrySet()
	{
		Map snapshot = new HashMap();
		for (Iterator i = getProviderKeys().iterator(); i.hasNext();)
		{
			Object key = i.next();
			Object value = get(key);
			if (value != null)
			{
				snapshot.put(key, value);
			}
		}
		for (Iterator i = new HashSet(getAdditionalKeys()).iterator(); i.hasNext();)
		{
			Object key = i.next();
			Object value = fAdditionalMap.get(key);
			if (value != null)
			{
				snapshot.put(key, value);
			}
		}
		return snapshot.entrySet();
	}
}
