/*
 * Stand-in for Tom Sawyer Visualization's TSEBackgroundGraphUI (com.tomsawyer, not served by any registry): the painter of a graph's background.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.simple;

import java.awt.Rectangle;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.graphicaldrawing.ui.TSEObjectUI;

public class TSEBackgroundGraphUI extends TSEObjectUI
{
	private TSEColor backgroundColor = TSEColor.white;
	private TSEImage backgroundImage;
	private boolean backgroundImageTiled;

	public TSEGraph getOwnerGraph()
	{
		return (TSEGraph) getOwnerObject();
	}

	public TSConstRect getBounds()
	{
		return getOwnerGraph() != null ? getOwnerGraph().getFrameBounds() : null;
	}

	public TSEColor getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(TSEColor color)
	{
		this.backgroundColor = color;
	}

	public TSEImage getBackgroundImage()
	{
		return backgroundImage;
	}

	public void setBackgroundImage(TSEImage image)
	{
		this.backgroundImage = image;
	}

	public boolean isBackgroundImageTiled()
	{
		return backgroundImageTiled;
	}

	public void setBackgroundImageTiled(boolean tiled)
	{
		this.backgroundImageTiled = tiled;
	}

	/** Fills the graphics' whole clip with the background colour, then the image (tiled or once). */
	public void draw(TSEGraphics graphics)
	{
		Rectangle clip = graphics.getClipBounds();
		if (clip == null)
		{
			return;
		}
		if (backgroundColor != null)
		{
			graphics.setColor(backgroundColor.getColor());
			graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
		}
		if (backgroundImage != null && backgroundImage.getImage() != null)
		{
			int w = Math.max(1, backgroundImage.getWidth());
			int h = Math.max(1, backgroundImage.getHeight());
			if (backgroundImageTiled)
			{
				for (int x = clip.x - clip.x % w; x < clip.x + clip.width; x += w)
				{
					for (int y = clip.y - clip.y % h; y < clip.y + clip.height; y += h)
					{
						graphics.drawImage(backgroundImage.getImage(), x, y, this);
					}
				}
			}
			else
			{
				graphics.drawImage(backgroundImage.getImage(), 0, 0, this);
			}
		}
	}
}
