/*
 * Stand-in for Tom Sawyer Visualization's TSGraph (com.tomsawyer, not served by any registry): a graph of nodes and edges.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graph;

import java.util.ArrayList;
import java.util.List;

public class TSGraph extends TSGraphObject
{

	private final List<TSNode> nodes = new ArrayList<TSNode>();
	final List<TSEdge> edges = new ArrayList<TSEdge>();
	TSNode parent;

	public List nodes()
	{
		return new ArrayList<TSNode>(nodes);
	}

	public List edges()
	{
		return new ArrayList<TSEdge>(edges);
	}

	public int numberOfNodes()
	{
		return nodes.size();
	}

	public int numberOfEdges()
	{
		return edges.size();
	}

	/** Creates a node of the graph manager's kind in this graph. */
	public TSNode addNode()
	{
		TSGraphManager manager = getOwnerGraphManager();
		TSNode node = manager != null ? manager.newNode() : new TSNode();
		addNode(node);
		return node;
	}

	public void addNode(TSNode node)
	{
		if (node.owner != null && node.owner != this)
		{
			node.owner.nodes.remove(node);
		}
		node.owner = this;
		if (!nodes.contains(node))
		{
			nodes.add(node);
		}
	}

	public TSEdge addEdge(TSNode source, TSNode target)
	{
		TSGraphManager manager = getOwnerGraphManager();
		TSEdge edge = manager != null ? manager.newEdge() : new TSEdge();
		edge.setSourceNode(source);
		edge.setTargetNode(target);
		addEdge(edge);
		return edge;
	}

	public void addEdge(TSEdge edge)
	{
		if (edge.owner != null && edge.owner != this)
		{
			edge.owner.edges.remove(edge);
		}
		if (edge.graphManager != null)
		{
			edge.graphManager.intergraphEdges.remove(edge);
			edge.graphManager = null;
		}
		edge.owner = this;
		if (!edges.contains(edge))
		{
			edges.add(edge);
		}
	}

	/** Takes a node (with its edges) or an edge out of this graph. */
	public void remove(TSGraphObject object)
	{
		if (object instanceof TSNode)
		{
			TSNode node = (TSNode) object;
			for (TSEdge edge : new ArrayList<TSEdge>(node.inEdges))
			{
				removeEdge(edge);
			}
			for (TSEdge edge : new ArrayList<TSEdge>(node.outEdges))
			{
				removeEdge(edge);
			}
			nodes.remove(node);
			node.owner = null;
		}
		else if (object instanceof TSEdge)
		{
			removeEdge((TSEdge) object);
		}
	}

	private void removeEdge(TSEdge edge)
	{
		if (edge.owner != null)
		{
			edge.owner.edges.remove(edge);
		}
		TSGraphManager manager = getOwnerGraphManager();
		if (manager != null)
		{
			manager.intergraphEdges.remove(edge);
		}
		edge.setSourceNode(null);
		edge.setTargetNode(null);
		edge.owner = null;
	}

	/** The node whose child graph this graph is, or null. */
	public TSNode getParent()
	{
		return parent;
	}

	public boolean isEmpty()
	{
		return nodes.isEmpty();
	}

	public void emptyTopology()
	{
		for (TSNode node : new ArrayList<TSNode>(nodes))
		{
			remove(node);
		}
		for (TSEdge edge : new ArrayList<TSEdge>(edges))
		{
			remove(edge);
		}
	}

	/** The graph's nodes as a live list. */
	public final List<TSNode> nodeSet = nodes;

	/** The nodes (the mask chooses which kinds; every mask gives all nodes here). */
	public List buildNodes(int mask)
	{
		return nodes();
	}

	/** The connectors of the graph's nodes. */
	public List buildConnectors(int mask)
	{
		List<Object> result = new ArrayList<Object>();
		for (TSNode node : nodes)
		{
			result.addAll(node.connectorList());
		}
		return result;
	}

	/** The main display graph of the graph's manager. */
	public TSGraph getMainDisplayGraph()
	{
		TSGraphManager manager = getOwnerGraphManager();
		return manager != null ? manager.getMainDisplayGraph() : this;
	}

	/** Drops the edge from this graph's list (it now belongs elsewhere). */
	public void forget(TSEdge edge)
	{
		if (edge.owner != this)
		{
			edges.remove(edge);
		}
	}
}
