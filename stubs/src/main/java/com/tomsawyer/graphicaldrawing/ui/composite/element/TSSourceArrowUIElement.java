/*
 * Stand-in for Tom Sawyer Visualization's TSSourceArrowUIElement (com.tomsawyer, not served by any registry): the arrow head at the source of an edge.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;

public class TSSourceArrowUIElement extends TSArrowUIElement
{
	public TSSourceArrowUIElement(String name)
	{
		super(name);
	}

	protected TSConstPoint[] tipAndTail(List<TSConstPoint> path)
	{
		return new TSConstPoint[] { path.get(0), path.get(1) };
	}
}
