package com.dorratra.introscope.soa.dependencymap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts, in a depth first search of the dependency map, how many vertices each vertex reaches
 * (outgoing: it depends on them) and is reached from (incoming: they depend on it). At most the
 * given number of operations (vertices) are counted; the ones met after are left out.
 */
public class DependencyCountVisitor
{
	private final int fMaxOperationCount;

	private final Map<String, Integer> fIncoming = new LinkedHashMap<String, Integer>();

	private final Map<String, Integer> fOutgoing = new LinkedHashMap<String, Integer>();

	public DependencyCountVisitor(int maxOperationCount)
	{
		fMaxOperationCount = maxOperationCount;
	}

	/**
	 * The search reached the target from the source, through one edge or more.
	 */
	public void reached(String source, String target)
	{
		if (counted(source) && counted(target))
		{
			add(fOutgoing, source);
			add(fIncoming, target);
		}
	}

	private boolean counted(String vertex)
	{
		if (fIncoming.containsKey(vertex))
		{
			return true;
		}
		if (fIncoming.size() >= fMaxOperationCount)
		{
			return false;
		}
		fIncoming.put(vertex, Integer.valueOf(0));
		fOutgoing.put(vertex, Integer.valueOf(0));
		return true;
	}

	private static void add(Map<String, Integer> counts, String vertex)
	{
		counts.put(vertex, Integer.valueOf(counts.get(vertex).intValue() + 1));
	}

	/**
	 * @return the vertices that others depend on, the most depended on first
	 */
	public DependencyCount[] getIncomingCount()
	{
		return sorted(fIncoming);
	}

	/**
	 * @return the vertices that depend on others, the most dependent first
	 */
	public DependencyCount[] getOutgoingCount()
	{
		return sorted(fOutgoing);
	}

	private static DependencyCount[] sorted(Map<String, Integer> counts)
	{
		List<DependencyCount> list = new ArrayList<DependencyCount>();
		for (Map.Entry<String, Integer> entry : counts.entrySet())
		{
			if (entry.getValue().intValue() > 0)
			{
				list.add(new DependencyCount(entry.getKey(), entry.getValue().intValue()));
			}
		}
		Collections.sort(list, new Comparator<DependencyCount>()
		{
			public int compare(DependencyCount a, DependencyCount b)
			{
				return b.getCount() - a.getCount();
			}
		});
		return list.toArray(new DependencyCount[list.size()]);
	}
}
