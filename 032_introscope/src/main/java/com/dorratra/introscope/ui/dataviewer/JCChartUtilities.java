/*
 * Rebuilds JClass chart style objects by reading each property of the original and passing it to a
 * new constructor. deepCopyJCChartStyle combines the three package-private helpers for line, fill
 * and symbol styles.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCFillStyle;
import com.klg.jclass.chart.JCLineStyle;
import com.klg.jclass.chart.JCSymbolStyle;
import com.dorratra.introscope.ui.util.ImageUtils;

/**
 * A class of utilities useful for copying jchart classes.
 */
@SuppressWarnings("deprecation")
public class JCChartUtilities extends ImageUtils
{
	public static JCChartStyle deepCopyJCChartStyle(JCChartStyle original)
	{
		// The returned chart style and each of its three component styles are new objects built
		// from the original's values.
		return new JCChartStyle(deepCopyJCLineStyle(original.getLineStyle()), deepCopyJCFillStyle(original.getFillStyle()),
					deepCopyJCSymbolStyle(original.getSymbolStyle()));
	}

	static JCLineStyle deepCopyJCLineStyle(JCLineStyle original)
	{
		// Carries over width, colour, pattern, cap and join.
		return new JCLineStyle(original.getWidth(), original.getColor(), original.getPattern(), original.getCap(), original.getJoin());
	}

	static JCFillStyle deepCopyJCFillStyle(JCFillStyle original)
	{
		return new JCFillStyle(original.getColor(), original.getPattern());
	}
	
	static JCSymbolStyle deepCopyJCSymbolStyle(JCSymbolStyle original)
	{
		// Only shape, colour and size are carried over to the new symbol style.
		return new JCSymbolStyle(original.getShape(), original.getColor(), original.getSize());
	}
}
