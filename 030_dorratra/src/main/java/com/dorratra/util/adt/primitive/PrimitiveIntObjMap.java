/*
 * Declares an int-keyed map of object values with lookup, update and removal, iterable over
 * IntObjMapEntry nodes.
 */
package com.dorratra.util.adt.primitive;

import java.util.Iterator;

public interface PrimitiveIntObjMap<V> extends PrimitiveCollection, Iterable<IntObjMapEntry<V>> {
	boolean containsKey(int key);
	boolean containsValue(V value);
	V get(int key);
	V put(int key, V value);
	V remove(int key);
	@Override
	Iterator<IntObjMapEntry<V>> iterator();
}
