/*
 * Declares a char-keyed map of object values with lookup, update and removal, iterable over
 * CharObjMapEntry nodes.
 */
package com.dorratra.util.adt.primitive;

import java.util.Iterator;

public interface PrimitiveCharObjMap<V> extends PrimitiveCollection, Iterable<CharObjMapEntry<V>> {
	boolean containsKey(char key);
	boolean containsValue(V value);
	V get(char key);
	V put(char key, V value);
	V remove(char key);
	@Override
	Iterator<CharObjMapEntry<V>> iterator();
}
