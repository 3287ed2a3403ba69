package com.dorratra.util.adt;

/**
 * Picks objects out of a collection.
 */
public interface IObjectFilter
{
	/**
	 * @return true if the object is to be kept
	 */
	public boolean matches(Object object);
}
