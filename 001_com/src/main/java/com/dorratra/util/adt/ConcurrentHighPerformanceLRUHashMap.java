/*
 * Bounds a map by splitting it into fConcurrency segments, each an access-ordered LinkedHashMap
 * with its own lock and size limit. Keyed calls hash the key to one segment with getIndex, lock
 * it, delegate and unlock in finally, so threads on different segments never block each other.
 * Whole-map operations lock segments one after another, never all together, so they see no single
 * snapshot of the map. Evictions go to an optional listener shared by all segments.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentHighPerformanceLRUHashMap<T, V> implements Map<T, V>, ICappedMap<T, V> {
	protected final int fConcurrency;
	private static final long serialVersionUID = 123123L;
	/**
	 * The cap is per segment, so the defaults allow at most 16 × 16 = 256 entries in total.
	 */
	private final ConcurrentHighPerformanceLRUHashMap.LRUCache[] LRUMaps;
	private IModuleFeedbackChannel fFeedback;

	protected static final int kDefaultMaxSize = 16;
	protected static final int kDefaultConcurrency = 16;

	private class MutableMapEntry implements Entry<T, V> {
		private T fKey;
		private V fValue;

		public T getKey() {
			return fKey;
		}

		public V getValue() {
			return fValue;
		}

		public V setValue(V value) {
			fValue = value;
			return fValue;
		}

		public void setKey(T key) {
			fKey = key;
		}
	}
	
	private static class LRUCache extends LinkedHashMap {
		private final static long serialVersionUID = 1L;
		private final ReentrantLock lock;
		private int fMaxSize;
		
		private volatile IOnEntryRemovedListener fCallback;

		public LRUCache(int maxSize) {
			// True selects access order, so the eldest entry is the least recently used one;
			// capacity maxSize + 1 at load factor 1 holds the peak size reached just before an
			// eviction without a resize.
			super(maxSize + 1, 1f, true);

			fMaxSize = maxSize;
			lock = new ReentrantLock(false);
		}
		
		/**
		 * Runs after each insertion, always under the segment lock because every put holds it.
		 * Once size passes fMaxSize, the eldest entry goes to the listener if one is set, and
		 * returning true drops it, which brings size back to fMaxSize.
		 */
		protected boolean removeEldestEntry(Map.Entry eldest) {
			boolean result = super.size() > fMaxSize;

			if (result && fCallback != null) {
				fCallback.onEntryRemoved(eldest);
			}
			return result;
		}

		/**
		 * Only grows the limit; a smaller or equal value is ignored.
		 */
		public void increaseMaxSize(int newSize) {
			if (newSize > fMaxSize) {
				fMaxSize = newSize;
			}
		}
	}

	public ConcurrentHighPerformanceLRUHashMap() {
		this(kDefaultConcurrency, kDefaultMaxSize);
	}

	public ConcurrentHighPerformanceLRUHashMap(int maxSize) {
		this(kDefaultConcurrency, maxSize);
	}

	public ConcurrentHighPerformanceLRUHashMap(int concurrency, int maxSize) {
		fConcurrency = concurrency;
		LRUMaps = new LRUCache[fConcurrency];
		for (int i = 0; i < fConcurrency; i++) {
			LRUMaps[i] = new LRUCache(maxSize);
		}
	}

	public void increaseMaxSize(int newMaxSize) {
		for (int i = 0; i < LRUMaps.length; i++) {
			try {
				LRUMaps[i].increaseMaxSize(newMaxSize);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clearing the sign bit keeps the result in 0 to fConcurrency - 1: hashCode -5 becomes
	 * 2147483643, and 2147483643 % 16 is 11. A null key throws NullPointerException here.
	 */
	protected int getIndex(Object key) {
		int hashCode = key.hashCode();
		return ((hashCode & 0x7FFFFFFF) % fConcurrency);
	}

	protected final int getIndexFromHashCode(int explicitHashCode) {
		return ((explicitHashCode & 0x7FFFFFFF) % fConcurrency);
	}

	public V get(Object key) {
		int index = getIndex(key);
		return get(index, key);
	}

	/**
	 * A hit moves the key to the most recent position, which changes the map, so reads lock too.
	 */
	protected final V get(int index, Object key) {
		ConcurrentHighPerformanceLRUHashMap.LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			return (V)(cache.get(key));
		} finally {
			cache.lock.unlock();
		}
	}

	public V put(T key, V value) {
		int index = getIndex(key);
		return put(index, key, value);
	}

	public V putIfAbsent(T key, V value) {
		int index = getIndex(key);
		return putIfAbsent(index, key, value);
	}

	protected final V put(int index, T key, V value) {
		ConcurrentHighPerformanceLRUHashMap.LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			return (V)cache.put(key, value);
		} finally {
			cache.lock.unlock();
		}
	}

	/**
	 * The check and the insert share one lock, so no thread can add the key between them. Returns
	 * null after inserting, else the existing value, whose recency the get refreshes.
	 */
	protected final V putIfAbsent(int index, T key, V value) {
		ConcurrentHighPerformanceLRUHashMap.LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			if (!cache.containsKey(key)) {
				return (V)cache.put(key, value);
			}
			else {
				return (V)cache.get(key);
			}
		} finally {
			cache.lock.unlock();
		}
	}
	/**
	 * Reads segment sizes without their locks, so the sum can be stale while other threads write.
	 */
	public int approximateSize() {
		int approximateSize = 0;
		for (int i = 0; i < fConcurrency; i++) {
			approximateSize += LRUMaps[i].size();
		}
		return approximateSize;
	}

	public int size() {
		return approximateSize();
	}

	public boolean isEmpty() {
		if (approximateSize() == 0) {
			return true;
		}
		return false;
	}

	public boolean containsKey(Object key) {
		int index = getIndex(key);
		return containsKey(index, key);
	}

	protected final boolean containsKey(int index, Object key) {
		ConcurrentHighPerformanceLRUHashMap.LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			return cache.containsKey(key);
		} finally {
			cache.lock.unlock();
		}
	}

	public boolean containsValue(Object value) {
		for (int i = 0; i < fConcurrency; i++) {
			ConcurrentHighPerformanceLRUHashMap.LRUCache cache = LRUMaps[i];
			cache.lock.lock();
			try {
				if (cache.containsValue((V)value)) {
					return true;
				}
			} finally {
				cache.lock.unlock();
			}
		}
		return false;
	}

	public V remove(Object key) {
		int index = getIndex(key);
		return remove(index, key);
	}

	protected final V remove(int index, Object key) {
		ConcurrentHighPerformanceLRUHashMap.LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			return (V)cache.remove(key);
		} finally {
			cache.lock.unlock();
		}
	}

	public void putAll(Map t) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		for (int i = 0; i < fConcurrency; i++) {
			ConcurrentHighPerformanceLRUHashMap.LRUCache cache = LRUMaps[i];
			cache.lock.lock();
			try {
				cache.clear();
			} finally {
				cache.lock.unlock();
			}
		}
	}

	public Set<T> keySet() {
		throw new UnsupportedOperationException();
	}

	public Collection<V> values() {
		throw new UnsupportedOperationException();
	}

	public Set<Map.Entry<T, V>> entrySet() {
		throw new UnsupportedOperationException();
	}

	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	public void setFeedback(IModuleFeedbackChannel fFeedback) {
		this.fFeedback = fFeedback;
	}

	/**
	 * fCallback is volatile, so a segment evicting on another thread sees the new listener without
	 * taking a lock.
	 */
	public void setCallback(IOnEntryRemovedListener<T, V> callback) {
		for (int i = 0; i < fConcurrency; i++) {
			LRUMaps[i].fCallback = callback;
		}
	}

	/**
	 * For each segment, the keys are copied under the lock, each value is then fetched under a
	 * fresh lock, and the delegate runs with no lock held. A key removed after the copy yields a
	 * null value. The same entry object is reused for every key, so the delegate must not keep it.
	 */
	public void iterateThrougEntries(IOperateOnEntry<T, V> delegate) {
		T key = null;
		V value = null;
		Collection<T> c = new ArrayList<T>();
		ConcurrentHighPerformanceLRUHashMap<T,V>.MutableMapEntry entry = new MutableMapEntry();

		for (int i = 0; i < fConcurrency; i++) {
			ConcurrentHighPerformanceLRUHashMap.LRUCache cache = LRUMaps[i];
			cache.lock.lock();
			try {
				c.addAll(cache.keySet());
			} finally {
				cache.lock.unlock();
			}
			Iterator<T> j = c.iterator();
			while (j.hasNext()) {
				cache.lock.lock();
				try {
					key = j.next();
					value = (V)cache.get(key);
				} finally {
					cache.lock.unlock();
				}
				entry.setKey(key);
				entry.setValue(value);
				delegate.doOnEntry(entry);
			}
			c.clear();
		}
	}
	
	/**
	 * Adds each entry plus the size of List or QueueWrapper values and the length of String
	 * values: a segment with a 3-element list and the string "ab" gives 2 + 3 + 2 = 7.
	 */
	public int deepSize() {
		int approximateSize = 0;
		for (int i = 0; i < fConcurrency; i++) {
			ConcurrentHighPerformanceLRUHashMap.LRUCache cache = LRUMaps[i];
			cache.lock.lock();
			try {
				Iterator it = LRUMaps[i].values().iterator();
				while (it.hasNext()) {
					Object value = it.next();

					if (value != null && value instanceof List) {
						approximateSize+=((List)value).size();
					}
					else if (value != null && value instanceof QueueWrapper) {
						approximateSize+=((QueueWrapper)value).size();
					}
					else if (value != null && value instanceof String) {
						approximateSize+=((String)value).length();
					}
				}
				approximateSize += LRUMaps[i].size();

			} finally {
				cache.lock.unlock();
			}
		}
		return approximateSize;
	}
}
