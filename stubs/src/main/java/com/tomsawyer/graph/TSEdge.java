/*
 * Stand-in for Tom Sawyer Visualization's TSEdge (com.tomsawyer, not served by any registry): a graph edge.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graph;

public class TSEdge extends TSGraphObject
{
	private TSNode sourceNode;
	private TSNode targetNode;

	public TSNode getSourceNode()
	{
		return sourceNode;
	}

	public TSNode getTargetNode()
	{
		return targetNode;
	}

	public void setSourceNode(TSNode node)
	{
		if (sourceNode != null)
		{
			sourceNode.outEdges.remove(this);
		}
		sourceNode = node;
		if (node != null)
		{
			node.outEdges.add(this);
		}
	}

	public void setTargetNode(TSNode node)
	{
		if (targetNode != null)
		{
			targetNode.inEdges.remove(this);
		}
		targetNode = node;
		if (node != null)
		{
			node.inEdges.add(this);
		}
	}

	/** Whether the edge joins nodes of different graphs. */
	public boolean isIntergraphEdge()
	{
		return sourceNode != null && targetNode != null && sourceNode.getOwnerGraph() != targetNode.getOwnerGraph();
	}
}
