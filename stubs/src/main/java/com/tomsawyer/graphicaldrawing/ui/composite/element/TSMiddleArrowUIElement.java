/*
 * Stand-in for Tom Sawyer Visualization's TSMiddleArrowUIElement (com.tomsawyer, not served by any registry): the arrow head at the middle of an edge.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;

public class TSMiddleArrowUIElement extends TSArrowUIElement
{
	public TSMiddleArrowUIElement(String name)
	{
		super(name);
	}

	protected TSConstPoint[] tipAndTail(List<TSConstPoint> path)
	{
		int i = (path.size() - 1) / 2;
		TSConstPoint a = path.get(i);
		TSConstPoint b = path.get(i + 1);
		return new TSConstPoint[] { new TSConstPoint((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2), a };
	}
}
