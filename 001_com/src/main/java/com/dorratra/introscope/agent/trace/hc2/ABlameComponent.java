package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;

import java.util.Arrays;

/**
 * The key that a blame point is found by in the transaction structure: one or more parts (a
 * component name, a URL, a statement ...). Two keys are equal when their parts are equal in
 * order, whatever their class, so a key built for a lookup finds the immutable key stored.
 * <p>
 * An instance made by getArrayInstance keeps the caller's array: the caller must not change it
 * while the key is in use. Keys that are kept, such as cached ones, are made by
 * AImmutableBlameComponent, which copies its parts.
 */
public abstract class ABlameComponent implements IBlameComponent
{
	/**
	 * No business transaction: the id given when the key holds none.
	 */
	public static final long kNoBizTrxKeyId = -1;

	private final Object[] fParts;
	private final long fBizTrxKeyId;

	protected ABlameComponent(Object[] parts, long bizTrxKeyId)
	{
		fParts = parts;
		fBizTrxKeyId = bizTrxKeyId;
	}

	public static ABlameComponent getInstance(Object part)
	{
		return new BlameComponent(new Object[] { part }, kNoBizTrxKeyId);
	}

	public static ABlameComponent getInstance(Object first, Object second)
	{
		return new BlameComponent(new Object[] { first, second }, kNoBizTrxKeyId);
	}

	public static ABlameComponent getInstance(Object first, Object second, Object third)
	{
		return new BlameComponent(new Object[] { first, second, third }, kNoBizTrxKeyId);
	}

	public static ABlameComponent getArrayInstance(Object[] parts)
	{
		return new BlameComponent(parts, kNoBizTrxKeyId);
	}

	/**
	 * @param bizTrxKeyId the id of the business transaction that is one of the parts.
	 */
	public static ABlameComponent getArrayInstance(Object[] parts, long bizTrxKeyId)
	{
		return new BlameComponent(parts, bizTrxKeyId);
	}

	protected final Object[] getParts()
	{
		return fParts;
	}

	/**
	 * @return the id of the business transaction in the key, or kNoBizTrxKeyId.
	 */
	public final long getBizTrxKeyId()
	{
		return fBizTrxKeyId;
	}

	public int hashCode()
	{
		return Arrays.hashCode(fParts);
	}

	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof ABlameComponent))
		{
			return false;
		}
		return Arrays.equals(fParts, ((ABlameComponent) other).fParts);
	}

	/**
	 * A single part gives that part's text, e.g. "Servlets|Orders"; several are joined with "|".
	 */
	public String toString()
	{
		if (fParts.length == 1)
		{
			return String.valueOf(fParts[0]);
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < fParts.length; i++)
		{
			if (i > 0)
			{
				result.append('|');
			}
			result.append(fParts[i]);
		}
		return result.toString();
	}

	private static final class BlameComponent extends ABlameComponent
	{
		BlameComponent(Object[] parts, long bizTrxKeyId)
		{
			super(parts, bizTrxKeyId);
		}
	}
}
