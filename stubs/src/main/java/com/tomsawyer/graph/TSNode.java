/*
 * Stand-in for Tom Sawyer Visualization's TSNode (com.tomsawyer, not served by any registry): a graph node.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graph;

import java.util.ArrayList;
import java.util.List;

public class TSNode extends TSGraphObject
{
	final List<TSEdge> inEdges = new ArrayList<TSEdge>();
	final List<TSEdge> outEdges = new ArrayList<TSEdge>();
	private TSGraph childGraph;

	public List inEdges()
	{
		return new ArrayList<TSEdge>(inEdges);
	}

	public List outEdges()
	{
		return new ArrayList<TSEdge>(outEdges);
	}

	public int inDegree()
	{
		return inEdges.size();
	}

	public int outDegree()
	{
		return outEdges.size();
	}

	public TSGraph getChildGraph()
	{
		return childGraph;
	}

	public void setChildGraph(TSGraph childGraph)
	{
		if (this.childGraph != null)
		{
			this.childGraph.parent = null;
		}
		this.childGraph = childGraph;
		if (childGraph != null)
		{
			childGraph.parent = this;
		}
	}

	public boolean hasChildGraph()
	{
		return childGraph != null;
	}

	/** The node's connectors (drawn nodes have some). */
	protected List<?> connectorList()
	{
		return new ArrayList<Object>();
	}

	public List buildInEdges(int mask)
	{
		return inEdges();
	}

	public List buildOutEdges(int mask)
	{
		return outEdges();
	}

	public List buildInOutEdges(int mask)
	{
		List<TSEdge> all = new ArrayList<TSEdge>(inEdges);
		for (TSEdge e : outEdges)
		{
			if (!all.contains(e))
			{
				all.add(e);
			}
		}
		return all;
	}

	/** The edges into and out of the node, inter-graph edges included. */
	public List getAllIncidentEdges()
	{
		return buildInOutEdges(0);
	}

	/** The inter-graph edges at the node (in, out as asked). */
	public List buildIncidentIntergraphEdgeList(boolean in, boolean out, boolean a, boolean b, boolean c)
	{
		List<TSEdge> result = new ArrayList<TSEdge>();
		for (TSEdge e : in ? inEdges : new ArrayList<TSEdge>())
		{
			if (e.isIntergraphEdge())
			{
				result.add(e);
			}
		}
		for (TSEdge e : out ? outEdges : new ArrayList<TSEdge>())
		{
			if (e.isIntergraphEdge() && !result.contains(e))
			{
				result.add(e);
			}
		}
		return result;
	}
}
