/*
 * Each factory method wraps its parts in a new array that no caller holds, with no business
 * transaction id; equals is ABlameComponent's, so a lookup key with the same parts finds these.
 */
package com.dorratra.introscope.agent.trace.hc2;

/**
 * A blame key that can be kept: it copies its parts and computes its hash once.
 */
public abstract class AImmutableBlameComponent extends ABlameComponent
{
	private final int fHashCode;

	protected AImmutableBlameComponent(Object[] parts)
	{
		super(parts, kNoBizTrxKeyId);
		// Same value as Arrays.hashCode of the parts, so equal keys of either class hash alike.
		fHashCode = super.hashCode();
	}

	public static AImmutableBlameComponent getImmutableInstance(Object part)
	{
		return new ImmutableBlameComponent(new Object[] { part });
	}

	public static AImmutableBlameComponent getImmutableInstance(Object first, Object second)
	{
		return new ImmutableBlameComponent(new Object[] { first, second });
	}

	public final int hashCode()
	{
		return fHashCode;
	}

	private static final class ImmutableBlameComponent extends AImmutableBlameComponent
	{
		ImmutableBlameComponent(Object[] parts)
		{
			super(parts);
		}
	}
}
