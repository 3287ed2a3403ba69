package com.dorratra.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds series of distinct colors for charts: evenly spaced hues, each in the allowed
 * brightnesses and saturations, leaving out objectionable colors.
 */
public class ColorSeriesFactory
{
	private ColorSeriesFactory()
	{
	}

	/**
	 * @return the colors, hue by hue, then by brightness and saturation
	 */
	public static Color[] createColorSeries(int numHues, float[] brightnesses, float[] saturations,
		Color[] objectionableColors)
	{
		List<Color> excluded = (objectionableColors == null) ? new ArrayList<Color>() : Arrays.asList(objectionableColors);
		List<Color> colors = new ArrayList<Color>();
		for (int hue = 0; hue < numHues; hue++)
		{
			for (float brightness : brightnesses)
			{
				for (float saturation : saturations)
				{
					Color color = Color.getHSBColor((float)hue / numHues, saturation, brightness);
					if (!excluded.contains(color))
					{
						colors.add(color);
					}
				}
			}
		}
		return colors.toArray(new Color[colors.size()]);
	}
}
