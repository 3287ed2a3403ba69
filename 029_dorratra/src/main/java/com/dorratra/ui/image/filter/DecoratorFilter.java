package com.dorratra.ui.image.filter;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;

/**
 * Puts a small decoration image (e.g. a read-only or warning mark) over an image, with its top
 * left corner at an offset. The decoration's pixels of the transparent color are left out.
 */
public class DecoratorFilter
	extends RGBImageFilter
{
	private final int[] fDecorationPixels;
	private final int fDecorationWidth;
	private final int fDecorationHeight;
	private final int fXOffset;
	private final int fYOffset;
	private final int fTransparentRGB;

	/**
	 * @param transparentColor the color of the decoration that is not drawn
	 */
	public DecoratorFilter(Image decoration, int xOffset, int yOffset, Color transparentColor)
	{
		fXOffset = xOffset;
		fYOffset = yOffset;
		fTransparentRGB = transparentColor.getRGB() & 0xffffff;
		int width = 0;
		int height = 0;
		int[] pixels = new int[0];
		if (decoration != null)
		{
			PixelGrabber grabber = new PixelGrabber(decoration, 0, 0, -1, -1, true);
			try
			{
				if (grabber.grabPixels() && grabber.getWidth() > 0)
				{
					width = grabber.getWidth();
					height = grabber.getHeight();
					pixels = (int[]) grabber.getPixels();
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		fDecorationWidth = width;
		fDecorationHeight = height;
		fDecorationPixels = pixels;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		int dx = x - fXOffset;
		int dy = y - fYOffset;
		if (dx >= 0 && dy >= 0 && dx < fDecorationWidth && dy < fDecorationHeight)
		{
			int decoration = fDecorationPixels[dy * fDecorationWidth + dx];
			if ((decoration >>> 24) != 0 && (decoration & 0xffffff) != fTransparentRGB)
			{
				return decoration;
			}
		}
		return rgb;
	}

}
