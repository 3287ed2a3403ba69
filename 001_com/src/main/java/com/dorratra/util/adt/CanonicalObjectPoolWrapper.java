/*
 * An immutable pair of a key object and a value object, both fixed at construction and returned as
 * given.
 */
package com.dorratra.util.adt;

public class CanonicalObjectPoolWrapper {

	private final Object fKey;
	private final Object fValue;

	public CanonicalObjectPoolWrapper(Object key, Object value) {
		super();
		fKey = key;
		fValue = value;
	}
	
	public Object getKey() {
		return fKey;
	}
	
	
	public Object getValue() {
		return fValue;
	}
	
}
