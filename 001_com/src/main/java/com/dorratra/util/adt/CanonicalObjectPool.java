package com.dorratra.util.adt;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Hands out one canonical instance for equal values, so the many equal strings read from
 * streams and files share one copy. The pool holds its instances weakly: one that nothing else
 * uses any more leaves it.
 */
public final class CanonicalObjectPool
{
	private static final WeakHashMap sStrings = new WeakHashMap();

	private CanonicalObjectPool()
	{
	}

	/**
	 * @return the pool's instance equal to the string (the string itself if it is the first),
	 *         null for null
	 */
	public static String getCanonicalString(String string)
	{
		if (string == null)
		{
			return null;
		}
		synchronized (sStrings)
		{
			WeakReference ref = (WeakReference) sStrings.get(string);
			String canonical = ref == null ? null : (String) ref.get();
			if (canonical == null)
			{
				sStrings.put(string, new WeakReference(string));
				canonical = string;
			}
			return canonical;
		}
	}
}
