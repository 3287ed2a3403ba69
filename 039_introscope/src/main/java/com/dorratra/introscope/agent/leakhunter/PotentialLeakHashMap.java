package com.dorratra.introscope.agent.leakhunter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Concurrent HashMap in the spirit of java.util.concurrent.ConcurrentHashMap; however, uses WeakReferences for
 * the keys, and hands each value a reference to its entry so that it can later be looked up or removed.
 * <br>The java.util.Map interface isn't relevant here, since we need a certain degree of atomicity between the
 * get and put operations.  As well, we don't want to keep a strong reference to the key in the value.
 * @see java.util.concurrent.ConcurrentHashMap
 */
public final class PotentialLeakHashMap
{
	/**
	 * Table length stays a power of two so that "hash & (length - 1)" picks a bucket, and it is
	 * never below kLockCount.
	 */
	private static final int kInitialCapacity = 256;			// must be a power of 2
	private static final int kMaximumCapacity = 1 << 30;		// Must be a power of 2 <= 1<<30);
	private static final float kLoadFactor = 0.75f;
	/**
	 * Bucket i is guarded by lock (i & kLockMask); this holds because the lock index and the
	 * bucket index use the same low hash bits.
	 */
	private static final int kLockCount = 32;					// must by a power of 2
	private static final int kLockMask = kLockCount - 1;		// ones

	private boolean fIsActive = true;

	private final Object[] fLocks;		// kLockCount locks
	private final int[] fCounts;		// kLockCount element list
	private Entry[] fTable;
	private int fThreshold;
	/**
	 * One bit per lock, set once that lock's segment count reaches fThreshold; put() counts the
	 * bits to decide on a resize.
	 */
	private transient volatile int fThresholdBitmask;		// updated while a lock is held; read without a lock

	public PotentialLeakHashMap()
	{
		fLocks = createLocks();
		fCounts = new int[kLockCount];
		fTable = createTable(kInitialCapacity);
	}

	private Object[] createLocks()
	{
		Object[] locks = new Object[kLockCount];
		for(int i = 0; i < locks.length; i++)
		{
			locks[i] = new Object();
		}

		return locks;
	}

	private Entry[] createTable(int capacity)
	{
		// This is a per-lock threshold, not a whole-table one: 256 * 0.75 / 32 + 1 = 7 entries per
		// segment.
		fThreshold = (int)(capacity * kLoadFactor / kLockCount) + 1;
		return new Entry[capacity];
	}

	// HACKER'S DELIGHT CODE
	private static int bitcount(int w)
	{
		w -= (w & 0xaaaaaaaa) >>> 1;
		w = (w & 0x33333333) + (w >>> 2 & 0x33333333);
		w = w + (w >>> 4) & 0x0f0f0f0f;
		w += w >>> 8;
		w += w >>> 16;
		return w & 0xff;
	}

	private static int calculateHashCode(Object key)
	{
		// we assume a good hashcode by Object.
		// jiggle bits so that we don't get spikes at the lower bits
		int h = System.identityHashCode(key);
		// Spreads the identity hash, e.g. h = 512 gives 65024 + 1 + 0 = 65025. Keys match by
		// identity, so equals() is never used.
		return ((h << 7) - h         // intentional mult by 127
				+ (h >>> 9)          // unsigned downshift
				+ (h >>> 17));       // unsigned downshift
	}

	/**
	 * Segments are read one lock at a time, so the total may be out of date under concurrent puts
	 * and removes.
	 */
	public int size()
	{
		int result = 0;
		for(int i = 0; i < fCounts.length; i++)
		{
			synchronized(fLocks[i])
			{
				result += fCounts[i];
			}
		}

		return result;
	}

	public boolean setInactive()
	{
// $JL-SYNC$ - synchronized protection on fLocks[index] inside setInactive
		return setInactive(0);
	}

	/**
	 * May leave fIsActive untouched or set it to false (since it tries all buckets, synchronized on each bucket).
	 * @param index
	 * @return true if the map was active before this call and is inactive after it; false if it was already inactive
	 */
	private boolean setInactive(int index)
	{
// $JL-SYNC$ - synchronized protection on fLocks for setInactive
		synchronized(fLocks[index])
		{
			if(isActive())
			{
				if(++index < fLocks.length)
				{
					return setInactive(index);
				}
				else
				{
					fIsActive = false;
					return true;
				}
			}
			return false;
		}
	}

	public boolean isActive()
	{
		return fIsActive;
	}

	/**
	 * Walks the table without holding every lock; if a rehash swaps fTable during the walk, the
	 * attempt is thrown away.
	 */
	public ITrackedLeakReference[] snapshot()
	{
// $JL-SYNC$
		for(int attempt = 0; attempt < 2; attempt++)
		{
			boolean failed = false;

			List results = new ArrayList();
			Entry[] table = fTable;

			for(int i = 0; i < table.length; i++)
			{
// $JL-SYNC$
				// if the table is replaced while we're walking it, give up this
				// attempt and try again
				synchronized(fLocks[i & kLockMask])
				{
					if(table == fTable)
					{
						// still the same table, lets do this
						Entry e = table[i];
						while(e != null)
						{
							results.add(e.fValue);
							e = e.fNext;
						}
					}
					else
					{
						// something changed while we were busy, escape!
						failed = true;
						break;
					}
				}
			}

			if(!failed)
			{
				return (ITrackedLeakReference[])results.toArray(ITrackedLeakReference.kZeroLengthArray);
			}
		}  // for loop

		// tried twice, didn't work, try once again, but this time lock so as
		// to guarantee a result
		return lockAndSnapshot(0);
	}

	/**
	 * Locks are always taken in ascending index order, as in resize() and setInactive(), so these
	 * paths cannot deadlock each other.
	 */
	private ITrackedLeakReference[] lockAndSnapshot(int index)
	{
// $JL-SYNC$
		synchronized(fLocks[index])
		{
			index++;
			if(index < fLocks.length)
			{
				return lockAndSnapshot(index);
			}
			else
			{
				return fullSnapshot();
			}
		}
	}

	private ITrackedLeakReference[] fullSnapshot()
	{
		// at this point we're holding every lock, so we can treat the
		// table as static
		List results = new ArrayList();

		Entry[] table = fTable;
		for(int i = 0; i < table.length; i++)
		{
			Entry e = table[i];
			while(e != null)
			{
				results.add(e.fValue);
				e = e.fNext;
			}
		}

		return (ITrackedLeakReference[])results.toArray(ITrackedLeakReference.kZeroLengthArray);
	}

	public ITrackedLeakReference get(Object key)
	{
		if(key == null)
		{
			throw new NullPointerException();
		}

		int hash = calculateHashCode(key);
// $JL-SYNC$
		synchronized(fLocks[hash & kLockMask])
		{
			Entry[] table = fTable;
			int index = hash & (table.length - 1);
			Entry e = table[index];

			while(e != null)
			{
				if(e.keyEquals(key))
				{
					return e.fValue;
				}
				e = e.fNext;
			}

			return null;
		}
	}

	public boolean contains(ITrackedLeakReference value)
	{
		// Stored hash of the entry, so lookup still works after the weak key has been cleared.
		Entry entry = (Entry)value.ITrackedLeakReference_getReference();

		int hash = entry.hashCode();
// $JL-SYNC$
		synchronized(fLocks[hash & kLockMask])
		{
			Entry[] table = fTable;
			int index = hash & (table.length - 1);
			Entry e = table[index];

			while(e != null)
			{
				if(e == entry)
				{
					return true;
				}
				e = e.fNext;
			}

			return false;
		}
	}

	/**
	 * Returns the existing value if the key is present, null if the map is inactive, and otherwise
	 * the given value, which is now bound to its new entry.
	 */
	public ITrackedLeakReference put(Object key, ITrackedLeakReference value)
	{
		int hash = calculateHashCode(key);

		Entry[] table;
		int count;
		int bit;
		int thresholdBitmask;

		synchronized(fLocks[hash & kLockMask])
		{
			table = fTable;
			int index = hash & (table.length - 1);
			Entry e = table[index];

			while(e != null)
			{
				if(e.keyEquals(key))
				{
					return e.fValue;
				}
				e = e.fNext;
			}

			if(!isActive())
			{
				return null;
			}

			Entry entry = new Entry(hash, key, value, table[index]);
			table[index] = entry;
			count = ++fCounts[hash & kLockMask];

			if(count < fThreshold)
			{
				return value;
			}

			bit = (1 << (hash & kLockMask));
			thresholdBitmask = fThresholdBitmask;
			if((thresholdBitmask & bit) == 0)
			{
				thresholdBitmask = fThresholdBitmask |= bit;
			}
		}  // synchronized

		// only get here if there may be a potential table size problem
		// ok, be a bit careful here, we don't want hotspots (particularly across lock regions)
		// resizing for just an entry too many
		if((bitcount(thresholdBitmask) >= 8) || (count > fThreshold * kLockCount))
		{
			resize(0, table);
		}
		return value;
	}

	private void resize(int index, Entry[] expectedTable)
	{
// $JL-SYNC$
		synchronized(fLocks[index])
		{
			// Another thread may have rehashed already; in that case the locks are released and
			// nothing is done.
			if(expectedTable == fTable)
			{
				index++;
				if(index < fLocks.length)
				{
					resize(index, expectedTable);
				}
				else
				{
					rehash();
				}
			}
		}
	}

	/**
	 * Runs only with all locks held. Entries are relinked rather than copied, so values keep their
	 * entry references, and chain order is reversed.
	 */
	private void rehash()
	{
		Entry[] table = fTable;

		if(table.length >= kMaximumCapacity)
		{
			// Makes "count < fThreshold" always true, so put() no longer tries to resize.
			fThreshold = Integer.MAX_VALUE;  // don't try again
			return;
		}

		Entry[] newTable = createTable(table.length << 1);
		int mask = newTable.length - 1;
		for(int i = 0; i < table.length; i++)
		{
			Entry e = table[i];
			Entry nextE = null;
			while(e != null)
			{
				nextE = e.fNext;

				int index = e.hashCode() & mask;
				Entry newNext = newTable[index];
				e.fNext = newNext;
				newTable[index] = e;
				e = nextE;
			}
		}

		fTable = newTable;
	}

	public void remove(ITrackedLeakReference value)
	{
		remove((Entry)value.ITrackedLeakReference_getReference());
	}

	/**
	 * Matches by entry identity; an entry that is already gone is ignored and the count is left
	 * unchanged.
	 */
	private void remove(Entry entry)
	{
		int hash = entry.hashCode();
// $JL-SYNC$
		synchronized(fLocks[hash & kLockMask])
		{
			Entry[] table = fTable;
			int index = hash & (table.length - 1);
			Entry e = table[index];
			Entry prev = null;

			while(e != null)
			{
				if(e == entry)
				{
					if(prev == null)
					{
						table[index] = e.fNext;
					}
					else
					{
						prev.fNext = e.fNext;
					}
					fCounts[hash & kLockMask]--;

					return;
				}
				prev = e;
				e = e.fNext;
			}
		}
	}

	private static final class Entry extends WeakReference
	{
		private final int fHashCode;
		final ITrackedLeakReference fValue;
		Entry fNext;

		Entry(int hashCode, Object key, ITrackedLeakReference value, Entry next)
		{
			super(key);
			fHashCode = hashCode;
			fValue = value;
			fNext = next;

			// Binds the value to this entry; contains() and remove() later cast it back, so a
			// value must belong to only one entry.
			value.ITrackedLeakReference_setReference(this);
		}

		public int hashCode()
		{
			return fHashCode;
		}

		boolean keyEquals(Object key)
		{
			// identity comparison against the weakly held key
			if(get() == key)
			{
				return true;
			}

			return false;
		}
	}

	ITrackedLeakReference[] debug_getFullSnapshot()
	{
		return lockAndSnapshot(0);
	}
}
