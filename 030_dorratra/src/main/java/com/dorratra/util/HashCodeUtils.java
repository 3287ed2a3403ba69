package com.dorratra.util;

/**
 * Builds hash codes field by field: start from a seed and accumulate each field in turn.
 */
public class HashCodeUtils
{
	/** Multiplier applied to the hash so far before a field is added. */
	private static final int kPrime = 37;

	/** The multiplier of String.hashCode(). */
	private static final int kStringPrime = 31;

	private HashCodeUtils()
	{
	}

	public static int accumulateHashCode(int hashCode, int value)
	{
		return hashCode * kPrime + value;
	}

	public static int accumulateHashCode(int hashCode, long value)
	{
		return accumulateHashCode(hashCode, hashLong(value));
	}

	public static int accumulateHashCode(int hashCode, boolean value)
	{
		return accumulateHashCode(hashCode, value ? 1 : 0);
	}

	/**
	 * A null object counts as 0.
	 */
	public static int accumulateHashCode(int hashCode, Object value)
	{
		return accumulateHashCode(hashCode, value == null ? 0 : value.hashCode());
	}

	/**
	 * The hash of a long, as Long.hashCode gives it.
	 */
	public static int hashLong(long value)
	{
		return (int) (value ^ (value >>> 32));
	}

	/**
	 * The String hash of a string whose hash is hashCode followed by the given text.
	 */
	public static int appendHashCode(int hashCode, String appended)
	{
		return appendHashCode(hashCode, appended.hashCode(), appended.length());
	}

	/**
	 * The String hash of a string whose hash is hashCode followed by a string of the given length
	 * and String hash: hashCode * 31^length + appendedHashCode.
	 */
	public static int appendHashCode(int hashCode, int appendedHashCode, int appendedLength)
	{
		int factor = 1;
		int base = kStringPrime;
		for (int n = appendedLength; n > 0; n >>= 1)
		{
			if ((n & 1) != 0)
			{
				factor *= base;
			}
			base *= base;
		}
		return hashCode * factor + appendedHashCode;
	}
}
