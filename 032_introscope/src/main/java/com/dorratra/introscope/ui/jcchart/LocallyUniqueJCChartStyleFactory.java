/*
 * Both interface methods lead to one loop that keeps asking the chart for default styles until
 * rejectStyle accepts one; nothing is cached, so every call asks the chart again.
 */
package com.dorratra.introscope.ui.jcchart;

import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartStyle;

import java.awt.Color;

/**
 * Takes the chart's default styles in turn, skipping those with an
 * objectionable color or a symbol shape that is not acceptable.
 *
 */
public class LocallyUniqueJCChartStyleFactory implements IJCChartStyleFactory, KSharedJCChartStyleFactoryConstants
{
	private JCChart fChart;

	public LocallyUniqueJCChartStyleFactory(final JCChart chart)
	{
		super();
		fChart = chart;
	}
	
	/**
	 * Colour is checked first, so a red line is rejected even with an accepted shape. Otherwise
	 * the shape must be listed, so shape 6 is rejected and shape 9 accepted.
	 */
	private static boolean rejectStyle(final JCChartStyle style)
	{
		final Color lineColor = style.getLineColor();
		final Color symbolColor = style.getSymbolColor();
		
		for (int x = 0; x < kObjectionableColors.length; x++)
			{
				if (kObjectionableColors[x].equals(lineColor))
				{
					return true;
				}
				if (kObjectionableColors[x].equals(symbolColor))
				{
					return true;
				}
			}
		
		for (int y = 0; y < kAcceptableSymbols.length; y++)
			{
				if (style.getSymbolShape() == kAcceptableSymbols[y])
				{
					return false;
				}
			}
		
		return true;
	}

	private JCChartStyle generateNewUniqueJCChartStyle()
	{
		// Returns only once an accepted style appears; there is no attempt limit.
		for (;;)
			{
				JCChartStyle style = JCChartStyle.makeDefault(fChart);
	
				if (!rejectStyle(style))
				{
					return style;
				}
			}
	}

	public JCChartStyle IJCChartStyleFactory_getNewUniqueStyle()
	{
		return generateNewUniqueJCChartStyle();
	}

	/**
	 * hashCode is ignored, so equal codes need not yield equal styles.
	 */
	public JCChartStyle IJCChartStyleFactory_getNewUniqueStyle(final int hashCode)
	{
		return generateNewUniqueJCChartStyle();
	}
	
}
