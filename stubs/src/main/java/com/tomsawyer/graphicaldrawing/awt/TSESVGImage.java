/*
 * Stand-in for Tom Sawyer Visualization's TSESVGImage (com.tomsawyer, not served by any registry): an SVG image; this stand-in reads no SVG and loads the raster image of the same name (.png) instead.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.awt;

import java.net.URL;

public class TSESVGImage extends TSEImage
{
	private final java.util.Map<Object, Object> renderingHints = new java.util.HashMap<Object, Object>();

	public TSESVGImage(URL url)
	{
		super(url);
	}

	public Object getRenderingHint(java.awt.RenderingHints.Key key)
	{
		return renderingHints.get(key);
	}

	public void setRenderingHint(java.awt.RenderingHints.Key key, Object value)
	{
		renderingHints.put(key, value);
	}

	/** Draws the image into the device rectangle with the image's rendering hints. */
	public void draw(java.awt.Graphics g, int x, int y, int width, int height, java.awt.Rectangle deviceBounds)
	{
		if (getImage() == null)
		{
			throw new IllegalStateException("no image " + getName());
		}
		java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
		for (java.util.Map.Entry<Object, Object> e : renderingHints.entrySet())
		{
			g2.setRenderingHint((java.awt.RenderingHints.Key) e.getKey(), e.getValue());
		}
		g2.drawImage(getImage(), x, y, width, height, null);
		g2.dispose();
	}

	/** The image beside the class; an .svg name is read as its .png sibling (no SVG renderer here). */
	public static TSESVGImage loadImage(Class<?> base, String name)
	{
		URL url = base.getResource(name);
		if (name.endsWith(".svg"))
		{
			URL raster = base.getResource(name.substring(0, name.length() - 4) + ".png");
			if (raster != null)
			{
				url = raster;
			}
		}
		return new TSESVGImage(url);
	}
}
