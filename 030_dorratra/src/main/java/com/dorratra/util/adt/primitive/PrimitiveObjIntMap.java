/*
 * Declares an object-keyed map of int values; get, put and remove return Integer or null, while
 * the PositiveInt variants return a plain int, 0 when absent.
 */
package com.dorratra.util.adt.primitive;

import java.util.Iterator;

public interface PrimitiveObjIntMap<V> extends PrimitiveCollection, Iterable<ObjIntMapEntry<V>> {
	boolean containsKey(V key);
	boolean containsValue(int value);
	Integer get(V key);
	Integer put(V key, int value);
	Integer remove(V key);
	int getPositiveInt(V key);
	int putPositiveInt(V key, int value);
	int removePositiveInt(V key);
	@Override
	Iterator<ObjIntMapEntry<V>> iterator();
}
