/*
 * Stand-in for Tom Sawyer Visualization's TSBendPointsUIElement (com.tomsawyer, not served by any registry): an element painting its child at each bend point of an edge.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public class TSBendPointsUIElement extends TSChildUIElement
{
	private static final double SIZE = 6;

	public TSBendPointsUIElement(String name)
	{
		super(name);
	}

	public void draw(TSUIData data)
	{
		List<TSConstPoint> path = data.getPath();
		if (getChild() == null || path == null)
		{
			return;
		}
		TSUIData enter = data.enter(this);
		for (int i = 1; i < path.size() - 1; i++)
		{
			TSConstPoint p = path.get(i);
			getChild().draw(enter.withBounds(new TSConstRect(p.getX() - SIZE / 2, p.getY() - SIZE / 2, p.getX() + SIZE / 2,
				p.getY() + SIZE / 2)));
		}
	}
}
