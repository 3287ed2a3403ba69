package com.dorratra.introscope.soa.dependencymap;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The dependency map: vertices by label, and an edge from each vertex to every vertex it calls
 * (depends on). The timestamp tells when the map was last changed.
 */
public class DirectedGraph implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long fTimestamp;

	/** vertex -> the vertices it calls, in the order the edges were added */
	private final Map<String, Set<String>> fEdges = new LinkedHashMap<String, Set<String>>();

	public DirectedGraph(long timestamp)
	{
		fTimestamp = timestamp;
	}

	public long getTimestamp()
	{
		return fTimestamp;
	}

	/**
	 * Adds the two vertices if they are new, and the edge from the caller to the called.
	 */
	public synchronized void addEdge(String caller, String called)
	{
		vertex(caller).add(called);
		vertex(called);
	}

	private Set<String> vertex(String label)
	{
		Set<String> called = fEdges.get(label);
		if (called == null)
		{
			called = new LinkedHashSet<String>();
			fEdges.put(label, called);
		}
		return called;
	}

	/**
	 * Walks the graph depth first from each vertex in turn and tells the visitor of every vertex
	 * reached from it through one edge or more (each once per start, the start itself excluded
	 * even on a cycle).
	 */
	public synchronized void depthFirstSearch(DependencyCountVisitor visitor)
	{
		for (String start : fEdges.keySet())
		{
			Set<String> seen = new HashSet<String>();
			seen.add(start);
			Deque<String> stack = new ArrayDeque<String>(fEdges.get(start));
			while (!stack.isEmpty())
			{
				String vertex = stack.pop();
				if (seen.add(vertex))
				{
					visitor.reached(start, vertex);
					for (String next : fEdges.get(vertex))
					{
						stack.push(next);
					}
				}
			}
		}
	}
}
