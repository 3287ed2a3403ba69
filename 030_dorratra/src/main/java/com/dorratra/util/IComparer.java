package com.dorratra.util;

/**
 * Orders two objects, as the priority queues of this library expect.
 */
public interface IComparer
{
	/**
	 * @return a negative number if first comes before second, zero if they are equal and a
	 *         positive number if first comes after second
	 */
	public int IComparer_compare(Object first, Object second);
}
