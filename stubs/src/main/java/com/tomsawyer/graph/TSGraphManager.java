/*
 * Stand-in for Tom Sawyer Visualization's TSGraphManager (com.tomsawyer, not served by any registry): the owner of a graph and its child graphs, and the factory of their objects.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graph;

import java.util.ArrayList;
import java.util.List;


public class TSGraphManager extends TSGraphObject
{
	private final List<TSGraph> graphs = new ArrayList<TSGraph>();
	final List<TSEdge> intergraphEdges = new ArrayList<TSEdge>();
	private TSGraph mainDisplayGraph;
	private final com.tomsawyer.util.event.TSBaseEventManager baseEventManager = new com.tomsawyer.util.event.TSBaseEventManager();

	public com.tomsawyer.util.event.TSBaseEventManager getEventManager()
	{
		return baseEventManager;
	}

	/** The graphs (the mask chooses which; every mask gives all here). */
	public List buildGraphs(int mask)
	{
		return graphs();
	}

	/** The edges of every graph and those between graphs. */
	public List buildEdges(int mask)
	{
		List<TSEdge> result = new ArrayList<TSEdge>();
		for (TSGraph g : graphs)
		{
			result.addAll(g.edges);
		}
		result.addAll(intergraphEdges);
		return result;
	}

	protected TSGraph newGraph()
	{
		return new TSGraph();
	}

	protected TSNode newNode()
	{
		return new TSNode();
	}

	protected TSEdge newEdge()
	{
		return new TSEdge();
	}

	public TSGraph addGraph()
	{
		TSGraph graph = newGraph();
		graph.graphManager = this;
		graphs.add(graph);
		if (mainDisplayGraph == null)
		{
			mainDisplayGraph = graph;
		}
		return graph;
	}

	public List graphs()
	{
		return new ArrayList<TSGraph>(graphs);
	}

	/** An edge between nodes of two graphs (or of one graph: then it goes into that graph). */
	public TSEdge addEdge(TSNode source, TSNode target)
	{
		if (source.getOwnerGraph() != null && source.getOwnerGraph() == target.getOwnerGraph())
		{
			return source.getOwnerGraph().addEdge(source, target);
		}
		TSEdge edge = newEdge();
		edge.graphManager = this;
		edge.setSourceNode(source);
		edge.setTargetNode(target);
		intergraphEdges.add(edge);
		return edge;
	}

	public List intergraphEdges()
	{
		return new ArrayList<TSEdge>(intergraphEdges);
	}

	/** The graph the views show: the first graph added, made here where none was added yet. */
	public TSGraph getMainDisplayGraph()
	{
		if (mainDisplayGraph == null)
		{
			addGraph();
		}
		return mainDisplayGraph;
	}

	public void setMainDisplayGraph(TSGraph graph)
	{
		this.mainDisplayGraph = graph;
	}

	public void remove(TSGraphObject object)
	{
		if (object instanceof TSEdge && intergraphEdges.contains(object))
		{
			TSEdge edge = (TSEdge) object;
			intergraphEdges.remove(edge);
			edge.setSourceNode(null);
			edge.setTargetNode(null);
		}
		else if (object instanceof TSGraph)
		{
			graphs.remove(object);
		}
		else if (object.getOwnerGraph() != null)
		{
			object.getOwnerGraph().remove(object);
		}
	}

	public void emptyTopology()
	{
		for (TSEdge edge : new ArrayList<TSEdge>(intergraphEdges))
		{
			remove(edge);
		}
		for (TSGraph graph : graphs)
		{
			graph.emptyTopology();
		}
		graphs.clear();
		mainDisplayGraph = null;
	}

	/** Makes the edge one between graphs. */
	public void moveToIntergraph(TSEdge edge)
	{
		if (edge.owner != null)
		{
			edge.owner.forget(edge);
			edge.owner.edges.remove(edge);
		}
		edge.owner = null;
		edge.graphManager = this;
		if (!intergraphEdges.contains(edge))
		{
			intergraphEdges.add(edge);
		}
	}
}
