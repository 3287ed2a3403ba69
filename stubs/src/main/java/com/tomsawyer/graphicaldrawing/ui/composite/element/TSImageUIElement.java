/*
 * Stand-in for Tom Sawyer Visualization's TSImageUIElement (com.tomsawyer, not served by any registry): an image scaled into its rectangle.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

public class TSImageUIElement extends TSBoundsUIElement
{
	public TSImageUIElement(String name, TSUIElementPoint firstPoint, TSUIElementPoint secondPoint)
	{
		super(name, firstPoint, secondPoint);
	}

	public void draw(TSUIData data)
	{
		Image image = data.image(this, TSUIStyleConstants.IMAGE);
		if (image == null)
		{
			return;
		}
		TSConstRect r = getBounds(data);
		Rectangle d = data.toDevice(new Rectangle2D.Double(r.getLeft(), r.getBottom(), r.getWidth(), r.getHeight())).getBounds();
		if (data.bool(this, TSUIStyleConstants.INTERPOLATION_ENABLED, false))
		{
			data.getGraphics().setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		data.getGraphics().drawImage(image, d.x, d.y, d.width, d.height, null);
	}
}
