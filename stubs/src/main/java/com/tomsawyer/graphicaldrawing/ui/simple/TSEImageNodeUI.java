/*
 * Stand-in for Tom Sawyer Visualization's TSEImageNodeUI (com.tomsawyer, not served by any registry): a node painted as an image above its text.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.simple;

import java.awt.Rectangle;

import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;

public class TSEImageNodeUI extends TSETextNodeUI
{
	private TSEImage image;

	public TSEImage getImage()
	{
		return image;
	}

	public void setImage(TSEImage image)
	{
		this.image = image;
	}

	public void draw(TSEGraphics graphics)
	{
		if (!isTransparent() && getFillColor() != null)
		{
			graphics.setColor(getFillColor().getColor());
			graphics.fillRect(getOwnerNode().getLocalBounds());
		}
		if (image != null && image.getImage() != null)
		{
			Rectangle d = graphics.getTSTransform().boundsToDevice(getOwnerNode().getLocalBounds());
			graphics.drawImage(image.getImage(), d.x, d.y, d.width, d.height, this);
		}
		drawText(graphics);
		if (isBorderDrawn())
		{
			drawBorder(graphics, getOwnerNode().getLocalBounds(), getBorderColor());
		}
		drawHighlight(graphics);
	}

	private boolean imageScaled = true;
	private boolean imageAntiAliasingEnabled = true;

	public boolean isImageScaled()
	{
		return imageScaled;
	}

	public void setImageScaled(boolean scaled)
	{
		this.imageScaled = scaled;
	}

	public boolean isImageAntiAliasingEnabled()
	{
		return imageAntiAliasingEnabled;
	}

	public void setImageAntiAliasingEnabled(boolean enabled)
	{
		this.imageAntiAliasingEnabled = enabled;
	}
}
