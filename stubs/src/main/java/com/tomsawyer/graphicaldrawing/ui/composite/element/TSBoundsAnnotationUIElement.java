/*
 * Stand-in for Tom Sawyer Visualization's TSBoundsAnnotationUIElement (com.tomsawyer, not served by any registry): an element painting its child in the rectangle between its left-top and right-bottom points.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public class TSBoundsAnnotationUIElement extends TSChildUIElement
{
	private TSUIElementPoint leftTopPoint = new TSUIElementPoint(-0.5, 0, 0.5, 0);
	private TSUIElementPoint rightBottomPoint = new TSUIElementPoint(0.5, 0, -0.5, 0);

	public TSBoundsAnnotationUIElement()
	{
	}

	public TSBoundsAnnotationUIElement(String name)
	{
		super(name);
	}

	public void setLeftTopPoint(TSUIElementPoint point)
	{
		this.leftTopPoint = point;
	}

	public void setRightBottomPoint(TSUIElementPoint point)
	{
		this.rightBottomPoint = point;
	}

	public void draw(TSUIData data)
	{
		TSConstPoint a = leftTopPoint.toWorld(data.getBounds());
		TSConstPoint b = rightBottomPoint.toWorld(data.getBounds());
		super.draw(data.withBounds(new TSConstRect(a.getX(), b.getY(), b.getX(), a.getY())));
	}
}
