/*
 * Maps int keys to objects through a power-of-two table of singly linked chains, so a lookup, put
 * or remove walks only the chain that indexFor picks. A put of a new key first doubles the table
 * when the entries reach three quarters of its length. The entry set is a live view whose iterator
 * walks the table slot by slot and each chain in turn.
 */
package com.dorratra.util.adt;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hash map from int keys to objects that keeps its keys unboxed. Not synchronized.
 */
public class IntHashMap
{
	/**
	 * One mapping of the map.
	 */
	public static final class Entry
	{
		private final int fKey;
		private Object fValue;
		private Entry fNext;

		Entry(int key, Object value, Entry next)
		{
			fKey = key;
			fValue = value;
			fNext = next;
		}

		public int getKey()
		{
			return fKey;
		}

		public Object getValue()
		{
			return fValue;
		}

		public String toString()
		{
			return fKey + "=" + fValue;
		}
	}

	private Entry[] fTable;
	private int fSize;

	public IntHashMap()
	{
		this(16);
	}

	public IntHashMap(int initialCapacity)
	{
		// Rounds the capacity up to a power of two, which the mask in indexFor needs: 10 gives 16,
		// and 0 or less gives 1.
		int capacity = 1;
		while (capacity < initialCapacity)
		{
			capacity <<= 1;
		}
		fTable = new Entry[capacity];
	}

	private int indexFor(int key, int length)
	{
		int h = key ^ (key >>> 16);
		// Masking by length minus one keeps the low bits only when the length is a power of two;
		// key 65537 gives h = 65537 ^ 1 = 65536, index 0 in a table of 16.
		return h & (length - 1);
	}

	public int size()
	{
		return fSize;
	}

	public boolean isEmpty()
	{
		return fSize == 0;
	}

	private Entry getEntry(int key)
	{
		for (Entry e = fTable[indexFor(key, fTable.length)]; e != null; e = e.fNext)
		{
			if (e.fKey == key)
			{
				return e;
			}
		}
		return null;
	}

	public Object get(int key)
	{
		Entry e = getEntry(key);
		return e == null ? null : e.fValue;
	}

	public boolean containsKey(int key)
	{
		return getEntry(key) != null;
	}

	/**
	 * @return the value the key had before, or null
	 */
	public Object put(int key, Object value)
	{
		Entry e = getEntry(key);
		if (e != null)
		{
			Object old = e.fValue;
			e.fValue = value;
			return old;
		}
		// With 16 slots the threshold is 12, so the thirteenth new key doubles the table before it
		// is linked in, and the index below is taken from the new length.
		if (fSize >= fTable.length * 3 / 4)
		{
			resize();
		}
		int index = indexFor(key, fTable.length);
		fTable[index] = new Entry(key, value, fTable[index]);
		fSize++;
		return null;
	}

	/**
	 * @return the value the key had, or null
	 */
	public Object remove(int key)
	{
		int index = indexFor(key, fTable.length);
		Entry prev = null;
		for (Entry e = fTable[index]; e != null; prev = e, e = e.fNext)
		{
			if (e.fKey == key)
			{
				if (prev == null)
				{
					fTable[index] = e.fNext;
				}
				else
				{
					prev.fNext = e.fNext;
				}
				fSize--;
				return e.fValue;
			}
		}
		return null;
	}

	public void clear()
	{
		fTable = new Entry[fTable.length];
		fSize = 0;
	}

	private void resize()
	{
		Entry[] old = fTable;
		Entry[] table = new Entry[old.length * 2];
		for (int i = 0; i < old.length; i++)
		{
			Entry e = old[i];
			while (e != null)
			{
				Entry next = e.fNext;
				int index = indexFor(e.fKey, table.length);
				e.fNext = table[index];
				table[index] = e;
				e = next;
			}
		}
		fTable = table;
	}

	/**
	 * @return the mappings (of type {@link Entry}); the set reads the map as it is
	 */
	public Set entrySet()
	{
		return new AbstractSet()
		{
			public int size()
			{
				return fSize;
			}

			public Iterator iterator()
			{
				return new Iterator()
				{
					private int fIndex = -1;
					private Entry fNextEntry = advance(null);

					private Entry advance(Entry from)
					{
						// Moves along the current chain first, then scans forward to the next
						// non-empty slot; a null start reaches the first entry of the table.
						Entry e = from == null ? null : from.fNext;
						while (e == null && ++fIndex < fTable.length)
						{
							e = fTable[fIndex];
						}
						return e;
					}

					public boolean hasNext()
					{
						return fNextEntry != null;
					}

					public Object next()
					{
						if (fNextEntry == null)
						{
							throw new NoSuchElementException();
						}
						Entry result = fNextEntry;
						fNextEntry = advance(result);
						return result;
					}
				};
			}
		};
	}
}
