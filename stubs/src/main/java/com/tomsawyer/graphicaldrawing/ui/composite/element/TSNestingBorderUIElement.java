/*
 * Stand-in for Tom Sawyer Visualization's TSNestingBorderUIElement (com.tomsawyer, not served by any registry): the border of an expanded node around its child graph.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.Color;
import java.awt.Rectangle;

import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

public class TSNestingBorderUIElement extends TSChildUIElement
{
	public TSNestingBorderUIElement(String name)
	{
		super(name);
	}

	public void draw(TSUIData data)
	{
		Rectangle d = data.getTransform().boundsToDevice(data.getBounds());
		data.prepare(this);
		data.getGraphics().setColor(data.color(this, TSUIStyleConstants.LINE_COLOR, Color.gray));
		data.getGraphics().drawRect(d.x, d.y, d.width, d.height);
		super.draw(data);
	}
}
