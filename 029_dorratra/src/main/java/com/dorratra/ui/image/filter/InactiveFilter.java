package com.dorratra.ui.image.filter;

import java.awt.image.RGBImageFilter;

/**
 * Makes an image look inactive: grayed and lightened.
 */
public class InactiveFilter
	extends RGBImageFilter
{
	public InactiveFilter()
	{
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		int alpha = rgb & 0xff000000;
		int red = (rgb >> 16) & 0xff;
		int green = (rgb >> 8) & 0xff;
		int blue = rgb & 0xff;
		int gray = (red * 30 + green * 59 + blue * 11) / 100;
		// halfway to white
		gray = 255 - (255 - gray) / 2;
		return alpha | (gray << 16) | (gray << 8) | gray;
	}
}
