/*
 * Enumerates an array's elements in index order with one cursor that only nextElement advances;
 * calling it past the end throws.
 */
package com.dorratra.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an array in order.
 */
public class ArrayEnumeration implements Enumeration
{
	private final Object[] fArray;

	private int fIndex;

	public ArrayEnumeration(Object[] array)
	{
		// A null array reads as empty, so hasMoreElements starts false.
		fArray = array == null ? new Object[0] : array;
	}

	public boolean hasMoreElements()
	{
		return fIndex < fArray.length;
	}

	public Object nextElement()
	{
		if (fIndex >= fArray.length)
		{
			throw new NoSuchElementException();
		}
		return fArray[fIndex++];
	}
}
