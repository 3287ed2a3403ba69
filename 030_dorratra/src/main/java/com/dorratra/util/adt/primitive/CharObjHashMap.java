package com.dorratra.util.adt.primitive;

import java.util.Iterator;

/**
 * A hash table whose keys are primitive chars and whose values are objects, so no key is boxed.
 * <p>
 * This implementation is <strong>not synchronized</strong>; wrap it with
 * {@link Synchronizer#synchronizedPrimitiveCharObjMap(PrimitiveCharObjMap)} to share it between
 * threads.
 *
 * @param <V> the type of the values
 */
public final class CharObjHashMap<V> extends PrimitiveKeyHashTable<V, CharObjMapEntry<V>> implements PrimitiveCharObjMap<V> {

	private static final long serialVersionUID = 6017368425103722498L;

	public CharObjHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public CharObjHashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	public CharObjHashMap() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	CharObjMapEntry<V> newEntry(int key, V value, PrimitiveKeyEntry<V> next) {
		return new CharObjMapEntry<V>((char) key, value, next);
	}

	public boolean containsKey(char key) {
		return containsKeyInt(key);
	}

	/**
	 * @return the value for key, or null when there is none
	 */
	public V get(char key) {
		return getValue(key);
	}

	/**
	 * @return the previous value, or null when there was none
	 */
	public V put(char key, V value) {
		return putValue(key, value);
	}

	/**
	 * @return the removed value, or null when key had none
	 */
	public V remove(char key) {
		return removeKey(key);
	}

	public Iterator<CharObjMapEntry<V>> iterator() {
		return entryIterator();
	}
}
