/*
 * Stand-in for Tom Sawyer Visualization's TSCompositeEdgeUI (com.tomsawyer, not served by any registry): an edge painted by a tree of UI elements along its path.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite;

import java.awt.Graphics2D;

import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.graphicaldrawing.ui.TSEdgeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;

public class TSCompositeEdgeUI extends TSEdgeUI
{
	private TSUIElement rootElement;
	private TSUIStyle style = new TSUIStyle();

	public TSUIElement getRootElement()
	{
		return rootElement;
	}

	public void setRootElement(TSUIElement rootElement)
	{
		this.rootElement = rootElement;
	}

	public TSUIStyle getStyle()
	{
		return style;
	}

	public void setStyle(TSUIStyle style)
	{
		this.style = style;
	}

	public void draw(TSEGraphics graphics)
	{
		if (rootElement == null)
		{
			super.draw(graphics);
			return;
		}
		Graphics2D g = (Graphics2D) graphics.create();
		try
		{
			rootElement.draw(new TSUIData(getOwnerEdge(), g, graphics.getTSTransform(), getOwnerEdge().getBounds(),
				getOwnerEdge().getPoints(), style));
		}
		finally
		{
			g.dispose();
		}
	}

	public void drawSelected(TSEGraphics graphics)
	{
		draw(graphics);
	}

	public Object clone()
	{
		TSCompositeEdgeUI copy = (TSCompositeEdgeUI) super.clone();
		copy.style = (TSUIStyle) style.clone();
		return copy;
	}
}
