/*
 * Stand-in for Tom Sawyer Visualization's TSCompositeNodeUI (com.tomsawyer, not served by any registry): a node painted by a tree of UI elements and their style.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite;

import java.awt.Graphics2D;
import java.util.Collections;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;
import com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI;

public class TSCompositeNodeUI extends TSENodeUI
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

	/** What the elements paint for: the owner, its bounds, the view. */
	public TSUIData getUIData(Graphics2D graphics, com.tomsawyer.graphicaldrawing.TSTransform transform)
	{
		return new TSUIData(getOwnerNode(), graphics, transform, getOwnerNode().getLocalBounds(),
			Collections.<TSConstPoint>emptyList(), style);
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
			rootElement.draw(getUIData(g, graphics.getTSTransform()));
		}
		finally
		{
			g.dispose();
		}
	}

	/** The width at which the texts the elements draw for the owner show whole (drawn once, unseen, to know it). */
	public double getTightWidth()
	{
		Graphics2D g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB).createGraphics();
		try
		{
			TSUIData data = getUIData(g, new com.tomsawyer.graphicaldrawing.TSTransform());
			if (rootElement != null)
			{
				rootElement.draw(data);
			}
			return data.getNeededWidth();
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

	/** The mouse action element of the given kind at the world point, or null. */
	public TSUIElement getActionElementAt(TSConstPoint point, Class<?> kind, com.tomsawyer.graphicaldrawing.TSTransform transform)
	{
		return rootElement != null ? rootElement.getActionElementAt(getUIData(null, transform), point, kind) : null;
	}

	/** Whether the world point lies on the owner or on what its elements paint beyond its bounds. */
	public boolean contains(TSConstPoint point)
	{
		return super.contains(point) || rootElement != null && rootElement.contains(getUIData(null, null), point);
	}

	public String getTooltipText(TSConstPoint point)
	{
		Object tip = rootElement != null ? getUIData(null, null).property(rootElement, TSUIStyleConstants.TOOL_TIP) : null;
		return tip != null ? tip.toString() : null;
	}

	public Object clone()
	{
		TSCompositeNodeUI copy = (TSCompositeNodeUI) super.clone();
		copy.style = (TSUIStyle) style.clone();
		return copy;
	}
}
