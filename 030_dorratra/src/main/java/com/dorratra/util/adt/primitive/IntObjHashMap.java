package com.dorratra.util.adt.primitive;

import java.util.Iterator;

/**
 * A hash table whose keys are primitive ints and whose values are objects, so no key is boxed.
 * <p>
 * This implementation is <strong>not synchronized</strong>; wrap it with
 * {@link Synchronizer#synchronizedPrimitiveIntObjMap(PrimitiveIntObjMap)} to share it between
 * threads.
 *
 * @param <V> the type of the values
 */
public final class IntObjHashMap<V> extends PrimitiveKeyHashTable<V, IntObjMapEntry<V>> implements PrimitiveIntObjMap<V> {

	private static final long serialVersionUID = 4125187346631012940L;

	public IntObjHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public IntObjHashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	public IntObjHashMap() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	IntObjMapEntry<V> newEntry(int key, V value, PrimitiveKeyEntry<V> next) {
		return new IntObjMapEntry<V>(key, value, next);
	}

	public boolean containsKey(int key) {
		return containsKeyInt(key);
	}

	/**
	 * @return the value for key, or null when there is none
	 */
	public V get(int key) {
		return getValue(key);
	}

	/**
	 * @return the previous value, or null when there was none
	 */
	public V put(int key, V value) {
		return putValue(key, value);
	}

	/**
	 * @return the removed value, or null when key had none
	 */
	public V remove(int key) {
		return removeKey(key);
	}

	public Iterator<IntObjMapEntry<V>> iterator() {
		return entryIterator();
	}
}
