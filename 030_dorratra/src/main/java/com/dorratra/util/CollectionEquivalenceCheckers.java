package com.dorratra.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tells whether two collections hold the same elements. A null collection counts as an empty one.
 */
public final class CollectionEquivalenceCheckers
{
	private CollectionEquivalenceCheckers()
	{
	}

	/**
	 * @return true if both lists hold the same elements as often, in any order
	 */
	public static boolean listsAreEquivalent(List first, List second)
	{
		if (isEmpty(first) || isEmpty(second))
		{
			return isEmpty(first) && isEmpty(second);
		}
		if (first.size() != second.size())
		{
			return false;
		}
		Map counts = new HashMap();
		count(counts, first, 1);
		count(counts, second, -1);
		for (Iterator i = counts.values().iterator(); i.hasNext();)
		{
			if (((Integer) i.next()).intValue() != 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if both sets hold the same elements
	 */
	public static boolean setsAreEquivalent(Set first, Set second)
	{
		if (isEmpty(first) || isEmpty(second))
		{
			return isEmpty(first) && isEmpty(second);
		}
		return first.size() == second.size() && first.containsAll(second);
	}

	private static boolean isEmpty(Collection c)
	{
		return c == null || c.isEmpty();
	}

	private static void count(Map counts, Collection elements, int step)
	{
		for (Iterator i = elements.iterator(); i.hasNext();)
		{
			Object element = i.next();
			Integer count = (Integer) counts.get(element);
			counts.put(element, Integer.valueOf((count == null ? 0 : count.intValue()) + step));
		}
	}
}
