/*
 * Stand-in for Tom Sawyer Visualization's TSRectangularUIElement (com.tomsawyer, not served by any registry): a filled and outlined rectangle.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.geom.Rectangle2D;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public class TSRectangularUIElement extends TSBoundsUIElement
{
	public TSRectangularUIElement(String name, TSUIElementPoint firstPoint, TSUIElementPoint secondPoint)
	{
		super(name, firstPoint, secondPoint);
	}

	public void draw(TSUIData data)
	{
		TSConstRect r = getBounds(data);
		fillAndOutline(data, new Rectangle2D.Double(r.getLeft(), r.getBottom(), r.getWidth(), r.getHeight()));
	}
}
