/*
 * Stand-in for Tom Sawyer Visualization's TSETransferGroupCommand (com.tomsawyer, not served by any registry): the moving of nodes (from the graphs beside them) into a target graph.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.command.editing;

import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graph.TSNode;

public class TSETransferGroupCommand
{
	private final List<?> graphs;
	private final List<?> nodes;
	private final TSGraph target;
	private final TSConstPoint offset;

	/**
	 * nodes.get(i) leaves graphs.get(i) for the target graph, moved by the offset; the edge lists
	 * (edges, inter-graph edges, bends, labels, connectors) move with their nodes here and may be null.
	 */
	public TSETransferGroupCommand(List<?> graphs, List<?> nodes, List<?> edges, List<?> intergraphEdges, List<?> pathNodes,
		List<?> labels, List<?> connectors, TSGraph target, TSConstPoint offset, TSConstPoint anchor)
	{
		this.graphs = graphs;
		this.nodes = nodes;
		this.target = target;
		this.offset = offset;
	}

	public void execute()
	{
		for (int i = 0; i < nodes.size(); i++)
		{
			TSNode node = (TSNode) nodes.get(i);
			TSGraph from = i < graphs.size() ? (TSGraph) graphs.get(i) : node.getOwnerGraph();
			if (from == target)
			{
				continue;
			}
			List<?> in = node.inEdges();
			List<?> out = node.outEdges();
			target.addNode(node);
			if (node instanceof com.tomsawyer.drawing.TSDNode && offset != null)
			{
				com.tomsawyer.drawing.TSDNode d = (com.tomsawyer.drawing.TSDNode) node;
				d.setCenter(d.getCenterX() + offset.getX(), d.getCenterY() + offset.getY());
			}
			// the node's edges now join nodes of different graphs, or both ends in the target
			for (Object e : in)
			{
				moveEdge((com.tomsawyer.graph.TSEdge) e, from);
			}
			for (Object e : out)
			{
				moveEdge((com.tomsawyer.graph.TSEdge) e, from);
			}
		}
	}

	private void moveEdge(com.tomsawyer.graph.TSEdge edge, TSGraph from)
	{
		if (edge.getSourceNode().getOwnerGraph() == edge.getTargetNode().getOwnerGraph())
		{
			edge.getSourceNode().getOwnerGraph().addEdge(edge);
		}
		else if (target.getOwnerGraphManager() != null)
		{
			target.getOwnerGraphManager().moveToIntergraph(edge);
		}
		if (from != null)
		{
			from.forget(edge);
		}
	}
}
