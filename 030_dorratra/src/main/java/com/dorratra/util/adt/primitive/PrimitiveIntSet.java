/*
 * Declares an int set with membership, add and remove, iterable over IntSetEntry nodes; IntHashSet
 * implements it.
 */
package com.dorratra.util.adt.primitive;

import java.util.Iterator;

public interface PrimitiveIntSet extends PrimitiveCollection, Iterable<IntSetEntry> {
	boolean contains(int val);
	boolean add(int val);
	boolean remove(int val);
	@Override
	Iterator<IntSetEntry> iterator();
}
