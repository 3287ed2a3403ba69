/*
 * Stand-in for Tom Sawyer Visualization's TSTargetArrowUIElement (com.tomsawyer, not served by any registry): the arrow head at the target of an edge.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;

public class TSTargetArrowUIElement extends TSArrowUIElement
{
	public TSTargetArrowUIElement(String name)
	{
		super(name);
	}

	protected TSConstPoint[] tipAndTail(List<TSConstPoint> path)
	{
		return new TSConstPoint[] { path.get(path.size() - 1), path.get(path.size() - 2) };
	}
}
