package com.dorratra.util.adt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of a fixed number of entries that evicts the least recently used one when a new key
 * comes in. Not synchronized.
 */
public class NonSyncLRUCache extends LinkedHashMap
{
	private static final long serialVersionUID = 1L;

	private final int fMaxSize;

	/**
	 * @param maxSize the most entries the cache holds
	 */
	public NonSyncLRUCache(int maxSize)
	{
		super(16, 0.75f, true);
		fMaxSize = maxSize;
	}

	protected boolean removeEldestEntry(Map.Entry eldest)
	{
		return size() > fMaxSize;
	}
}
