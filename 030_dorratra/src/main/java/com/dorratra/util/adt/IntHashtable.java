/*
 * Stores Object values under int keys in a HashMap, boxing each key with Integer.valueOf; every
 * method synchronizes on the table, so each call is atomic between threads.
 */
package com.dorratra.util.adt;

import java.util.HashMap;
import java.util.Map;

/**
 * A table of values by int keys.
 */
public class IntHashtable
{
	private final Map<Integer, Object> fTable = new HashMap<Integer, Object>();

	public synchronized Object put(int key, Object value)
	{
		return fTable.put(Integer.valueOf(key), value);
	}

	public synchronized Object get(int key)
	{
		return fTable.get(Integer.valueOf(key));
	}

	public synchronized Object remove(int key)
	{
		return fTable.remove(Integer.valueOf(key));
	}

	public synchronized boolean containsKey(int key)
	{
		// Tells a key stored with a null value from an absent key, which get() returns as null for
		// both.
		return fTable.containsKey(Integer.valueOf(key));
	}

	public synchronized int size()
	{
		return fTable.size();
	}
}
