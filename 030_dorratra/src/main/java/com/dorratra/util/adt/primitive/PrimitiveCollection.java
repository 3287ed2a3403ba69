/*
 * Gives the size, emptiness and clearing contract that the primitive set and map interfaces
 * extend.
 */
package com.dorratra.util.adt.primitive;

public interface PrimitiveCollection {
	int size();
	boolean isEmpty();
	void clear();
	@Override
	boolean equals(Object o);
	@Override
	int hashCode();
	@Override
	String toString();
}
