/*
 * Stand-in for Tom Sawyer Visualization's TSEHitTesting (com.tomsawyer, not served by any registry): finding the drawn object at a world point: nodes over edges, innermost expanded child graphs first.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing;

import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;

public class TSEHitTesting
{
	/** The node or edge at the point, or null; with deep, inside expanded nodes' child graphs too. */
	public TSEObject getGraphObjectAt(TSConstPoint point, TSEGraph graph, boolean deep)
	{
		if (graph == null)
		{
			return null;
		}
		List<?> nodes = graph.nodes();
		for (int i = nodes.size() - 1; i >= 0; i--)
		{
			TSENode node = (TSENode) nodes.get(i);
			if (node.getUI() != null ? node.getUI().contains(point) : node.getBounds().contains(point))
			{
				if (deep && node.isExpanded())
				{
					TSEObject inner = getGraphObjectAt(point, (TSEGraph) node.getChildGraph(), true);
					if (inner != null)
					{
						return inner;
					}
				}
				return node;
			}
		}
		for (Object e : graph.edges())
		{
			TSEEdge edge = (TSEEdge) e;
			if (edge.getUI() != null ? edge.getUI().contains(point) : false)
			{
				return edge;
			}
		}
		if (graph.getOwnerGraphManager() != null && graph == graph.getOwnerGraphManager().getMainDisplayGraph())
		{
			for (Object e : graph.getOwnerGraphManager().intergraphEdges())
			{
				TSEEdge edge = (TSEEdge) e;
				if (edge.getUI() != null && edge.getUI().contains(point))
				{
					return edge;
				}
			}
		}
		return null;
	}

	public TSENode getNodeAt(TSConstPoint point, TSEGraph graph, boolean deep)
	{
		TSEObject o = getGraphObjectAt(point, graph, deep);
		return o instanceof TSENode ? (TSENode) o : null;
	}

	public TSEGraph getGraphAt(TSConstPoint point, TSEGraph graph)
	{
		return getGraphAt(point, graph, true);
	}

	/** The innermost shown graph at the point. */
	public TSEGraph getGraphAt(TSConstPoint point, TSEGraph graph, boolean deep)
	{
		if (graph == null || !deep)
		{
			return graph;
		}
		for (Object n : graph.nodes())
		{
			TSENode node = (TSENode) n;
			if (node.isExpanded() && node.getBounds().contains(point))
			{
				return getGraphAt(point, (TSEGraph) node.getChildGraph(), true);
			}
		}
		return graph;
	}
}
