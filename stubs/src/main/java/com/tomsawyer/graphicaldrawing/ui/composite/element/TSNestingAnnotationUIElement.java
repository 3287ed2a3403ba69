/*
 * Stand-in for Tom Sawyer Visualization's TSNestingAnnotationUIElement (com.tomsawyer, not served by any registry): the marker of a node holding a collapsed child graph: a small plus sign in its corner; an expanded node's annotation (its title) goes in the border above its child graph.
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

	/** the border the layout leaves above an expanded node's child graph (TSLayoutProxy: twice its nesting margin) **/
	private static final double kTitleBorder = 30;

	public void draw(TSUIData data)
	{
		com.tomsawyer.drawing.geometry.TSConstRect b = data.getBounds();
		boolean expanded = data.getOwner() instanceof TSENode && ((TSENode) data.getOwner()).isExpanded();
		super.draw(expanded ? data.withBounds(new com.tomsawyer.drawing.geometry.TSConstRect(b.getLeft(), b.getTop() - kTitleBorder, b.getRight(), b.getTop())) : data);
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
