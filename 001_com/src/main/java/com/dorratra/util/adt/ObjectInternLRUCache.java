/*
 * Maps equal objects to one shared instance by storing each as its own key and value in a
 * segmented LRU map; identidy() returns a variant that hands back its argument unchanged.
 */
package com.dorratra.util.adt;

/**
 * A concurrent intern cache. This can be used to reduce the memory used by very common strings.
 */
public class ObjectInternLRUCache<T> {
	private final ConcurrentHighPerformanceLRUHashMap<T, T> map;

	public ObjectInternLRUCache(int concurrencyLevel, int maxSize) {
		// Integer division: a maxSize of 1000 over a concurrencyLevel of 4 gives 250 entries per
		// segment, and a concurrencyLevel of zero throws ArithmeticException.
		int maxSegmentSize = maxSize / concurrencyLevel;
		map = new ConcurrentHighPerformanceLRUHashMap<T, T>(concurrencyLevel, maxSegmentSize);
	}
	
	public T intern(T obj) {
		if (obj == null) {
			return obj;
		}
		T existing = map.putIfAbsent(obj, obj);
		if (existing != null) {
			return existing;
		}
		else {
			return obj;
		}
	}

	private static final ObjectInternLRUCache<Object> IDENTITY = new ObjectInternLRUCache<Object>(1, 1){
		@Override
		public Object intern(Object obj) {
			return obj;
		}
	};
	
	@SuppressWarnings("unchecked")
	public static<T> ObjectInternLRUCache<T> identidy() {
		return (ObjectInternLRUCache<T>)IDENTITY;
	}
}
