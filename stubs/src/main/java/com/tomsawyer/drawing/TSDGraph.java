/*
 * Stand-in for Tom Sawyer Visualization's TSDGraph (com.tomsawyer, not served by any registry): a graph with bounds.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.drawing.geometry.TSRect;
import com.tomsawyer.graph.TSGraph;

public class TSDGraph extends TSGraph
{
	/** The bounds of the graph's nodes and edges (an empty rectangle at the origin for an empty graph). */
	public TSConstRect getFrameBounds()
	{
		TSRect r = null;
		for (Object o : nodes())
		{
			TSConstRect b = ((TSDNode) o).getBounds();
			if (r == null)
			{
				r = new TSRect(b);
			}
			else
			{
				r.merge(b);
			}
		}
		for (Object o : edges())
		{
			TSConstRect b = ((TSDEdge) o).getBounds();
			if (b != null && r != null)
			{
				r.merge(b);
			}
		}
		return r != null ? r : new TSConstRect(0, 0, 0, 0);
	}

	public TSConstRect getBounds()
	{
		return getFrameBounds();
	}

	public TSConstRect getLocalBounds()
	{
		return getFrameBounds();
	}

	private final TSGraphTailor tailor = new TSGraphTailor();

	public TSGraphTailor getTailor()
	{
		return tailor;
	}

	public double getLeft()
	{
		return getFrameBounds().getLeft();
	}

	public double getTop()
	{
		return getFrameBounds().getTop();
	}
}
