package com.dorratra.util.adt;

import java.util.HashSet;

/**
 * A set of pairs of objects, each pair compared by the identity of both its objects. Not
 * synchronized.
 */
public class TwoObjectIdentityHashSet
{
	private static final class Pair
	{
		private final Object fFirst;
		private final Object fSecond;

		Pair(Object first, Object second)
		{
			fFirst = first;
			fSecond = second;
		}

		public boolean equals(Object o)
		{
			if (!(o instanceof Pair))
			{
				return false;
			}
			Pair other = (Pair) o;
			return other.fFirst == fFirst && other.fSecond == fSecond;
		}

		public int hashCode()
		{
			return System.identityHashCode(fFirst) * 31 + System.identityHashCode(fSecond);
		}
	}

	private final HashSet fPairs = new HashSet();

	/**
	 * @return true where the pair was not in the set yet
	 */
	public boolean add(Object first, Object second)
	{
		return fPairs.add(new Pair(first, second));
	}

	/**
	 * @return true where the pair was in the set
	 */
	public boolean remove(Object first, Object second)
	{
		return fPairs.remove(new Pair(first, second));
	}

	public boolean contains(Object first, Object second)
	{
		return fPairs.contains(new Pair(first, second));
	}

	public int size()
	{
		return fPairs.size();
	}

	public void clear()
	{
		fPairs.clear();
	}
}
