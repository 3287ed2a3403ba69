/*
 * Stand-in for Tom Sawyer Visualization's TSDGraphManager (com.tomsawyer, not served by any registry): a graph manager of drawn graphs.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graph.TSGraphManager;
import com.tomsawyer.graph.TSNode;

public class TSDGraphManager extends TSGraphManager
{
	public TSDGraph getMainDisplayGraph()
	{
		return (TSDGraph) super.getMainDisplayGraph();
	}

	protected TSGraph newGraph()
	{
		return new TSDGraph();
	}

	protected TSNode newNode()
	{
		return new TSDNode();
	}

	protected TSEdge newEdge()
	{
		return new TSPEdge();
	}
}
