/*
 * Pairs a string key with any value in fixed fields; equality and hashing compare both parts, with
 * null matching only null.
 */
package com.dorratra.util;

/**
 * A key with its value.
 */
public class KeyValuePair implements Cloneable
{
	private final String fKey;

	private final Object fValue;

	public KeyValuePair(String key, Object value)
	{
		fKey = key;
		fValue = value;
	}

	public String getKey()
	{
		return fKey;
	}

	public Object getValue()
	{
		return fValue;
	}

	public Object clone()
	{
		try
		{
			// Cloneable is implemented, so this shallow copy shares the key and value objects.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof KeyValuePair))
		{
			return false;
		}
		KeyValuePair pair = (KeyValuePair) other;
		return (fKey == null ? pair.fKey == null : fKey.equals(pair.fKey)) && (fValue == null ? pair.fValue == null : fValue.equals(pair.fValue));
	}

	public int hashCode()
	{
		// Null parts hash as 0, so a null key with value hash 5 gives 0*31+5 = 5.
		return (fKey == null ? 0 : fKey.hashCode()) * 31 + (fValue == null ? 0 : fValue.hashCode());
	}

	public String toString()
	{
		return fKey + "=" + fValue;
	}
}
