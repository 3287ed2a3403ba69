package com.dorratra.util.adt;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A pool of canonical objects by key: the first object given for a key is the one every later
 * lookup of an equal key gets. Not synchronized: callers lock around it where threads share it.
 */
public class CanonicalObjectPoolWithKey
{
	/** key -> CanonicalObjectPoolWrapper of the pooled key and object */
	private final HashMap fPool = new HashMap();

	/**
	 * @return the pooled object of the key, or null
	 */
	public Object getCanonicalObject(Object key)
	{
		CanonicalObjectPoolWrapper wrapper = (CanonicalObjectPoolWrapper) fPool.get(key);
		return wrapper == null ? null : wrapper.getValue();
	}

	/**
	 * @return the pooled object of the key; where there is none, the object given, which is pooled
	 *         under the key (a null object is not pooled)
	 */
	public Object getCanonicalObject(Object key, Object object)
	{
		CanonicalObjectPoolWrapper wrapper = getCanonicalObjectWrapper(key, object);
		return wrapper == null ? null : wrapper.getValue();
	}

	/**
	 * @return the pooled key and object of the key, or null
	 */
	public CanonicalObjectPoolWrapper getCanonicalObjectWrapper(Object key)
	{
		return (CanonicalObjectPoolWrapper) fPool.get(key);
	}

	/**
	 * @return the pooled key and object of the key; where there is none, the key and object
	 *         given, which are pooled (null where the object is null)
	 */
	public CanonicalObjectPoolWrapper getCanonicalObjectWrapper(Object key, Object object)
	{
		CanonicalObjectPoolWrapper wrapper = (CanonicalObjectPoolWrapper) fPool.get(key);
		if (wrapper == null && object != null)
		{
			wrapper = new CanonicalObjectPoolWrapper(key, object);
			fPool.put(key, wrapper);
		}
		return wrapper;
	}

	public int size()
	{
		return fPool.size();
	}

	/**
	 * @param array gives the type of the array returned (and is used if it is large enough)
	 * @return the pooled objects
	 */
	public Object[] toArray(Object[] array)
	{
		return toArray(null, array);
	}

	/**
	 * @param filter picks the objects returned; null for all
	 * @param array gives the type of the array returned (and is used if it is large enough)
	 * @return the pooled objects the filter picks
	 */
	public Object[] toArray(IObjectFilter filter, Object[] array)
	{
		List result = new ArrayList(fPool.size());
		for (Iterator i = fPool.values().iterator(); i.hasNext();)
		{
			Object value = ((CanonicalObjectPoolWrapper) i.next()).getValue();
			if (filter == null || filter.matches(value))
			{
				result.add(value);
			}
		}
		if (array.length < result.size())
		{
			array = (Object[]) Array.newInstance(array.getClass().getComponentType(), result.size());
		}
		return result.toArray(array);
	}
}
