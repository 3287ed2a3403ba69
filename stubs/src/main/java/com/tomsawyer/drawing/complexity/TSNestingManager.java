/*
 * Stand-in for Tom Sawyer Visualization's TSNestingManager (com.tomsawyer, not served by any registry): the expanding and collapsing of nodes that hold a child graph.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing.complexity;

import com.tomsawyer.graph.TSNode;

public class TSNestingManager
{
	/** Shows the node's child graph inside it (drawn nodes only); a node without one gets an empty one of its manager first. */
	public static void expand(TSNode node)
	{
		if (node.getChildGraph() == null && node.getOwnerGraphManager() != null)
		{
			node.setChildGraph(node.getOwnerGraphManager().addGraph());
		}
		setExpanded(node, true);
	}

	public static void collapse(TSNode node)
	{
		setExpanded(node, false);
	}

	private static void setExpanded(TSNode node, boolean expanded)
	{
		if (node instanceof com.tomsawyer.graphicaldrawing.TSENode && node.getChildGraph() != null)
		{
			((com.tomsawyer.graphicaldrawing.TSENode) node).setExpanded(expanded);
		}
	}

	public static boolean isExpanded(TSNode node)
	{
		return node instanceof com.tomsawyer.graphicaldrawing.TSENode && ((com.tomsawyer.graphicaldrawing.TSENode) node).isExpanded();
	}
}
