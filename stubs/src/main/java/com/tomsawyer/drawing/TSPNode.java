/*
 * Stand-in for Tom Sawyer Visualization's TSPNode (com.tomsawyer, not served by any registry): a bend point of an edge path.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

public class TSPNode extends TSDNode
{
	/** The edge segment ending at this bend point. */
	public TSPEdge getInEdge()
	{
		java.util.List<?> in = inEdges();
		return in.isEmpty() ? null : (TSPEdge) in.get(0);
	}
}
