/*
 * Stand-in for Tom Sawyer Visualization's TSNestingAnnotationUIElement (com.tomsawyer, not served by any registry): the marker of a node holding a collapsed child graph: a small plus sign in its corner.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.Color;
import java.awt.Rectangle;

import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public class TSNestingAnnotationUIElement extends TSChildUIElement
{
	public TSNestingAnnotationUIElement(String name)
	{
		super(name);
	}

	public void draw(TSUIData data)
	{
		super.draw(data);
		if (!(data.getOwner() instanceof TSENode) || ((TSENode) data.getOwner()).getChildGraph() == null
			|| ((TSENode) data.getOwner()).isExpanded())
		{
			return;
		}
		Rectangle d = data.getTransform().boundsToDevice(data.getBounds());
		data.getGraphics().setColor(Color.darkGray);
		int x = d.x + d.width - 8;
		int y = d.y + 2;
		data.getGraphics().drawLine(x, y + 3, x + 6, y + 3);
		data.getGraphics().drawLine(x + 3, y, x + 3, y + 6);
	}
}
