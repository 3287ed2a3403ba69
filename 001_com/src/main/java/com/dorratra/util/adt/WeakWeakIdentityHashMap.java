package com.dorratra.util.adt;

import java.lang.ref.WeakReference;

/**
 * A {@link WeakIdentityHashMap} that holds its values weakly too: a value that nothing else
 * uses any more reads as absent.
 */
public class WeakWeakIdentityHashMap extends WeakIdentityHashMap
{
	public WeakWeakIdentityHashMap()
	{
		super();
	}

	public WeakWeakIdentityHashMap(int initialCapacity)
	{
		super(initialCapacity);
	}

	protected Object wrapValue(Object value)
	{
		return value == null ? null : new WeakReference(value);
	}

	protected Object unwrapValue(Object stored)
	{
		return stored == null ? null : ((WeakReference) stored).get();
	}
}
