package com.dorratra.util;

/**
 * Comparisons that take null values.
 */
public final class WilyUtilities
{
	private WilyUtilities()
	{
	}

	/**
	 * @return true if both are null, or both are equal
	 */
	public static boolean nullHandlingEquals(Object first, Object second)
	{
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Compares two values, null before any value.
	 * 
	 * @return a negative number, 0 or a positive number as the first is less than, equal to or
	 *         greater than the second
	 */
	public static int compare(Comparable first, Comparable second)
	{
		if (first == null || second == null)
		{
			return first == second ? 0 : (first == null ? -1 : 1);
		}
		return first.compareTo(second);
	}
}
