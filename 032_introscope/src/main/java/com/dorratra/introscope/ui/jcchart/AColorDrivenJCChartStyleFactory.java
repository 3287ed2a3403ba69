/*
 * Builds JClass chart styles whose line, fill and symbol share one colour from a palette that
 * subclasses install via setAllowedColors. The no-argument path advances two round-robin cursors,
 * one over colours and one over symbol shapes. The hash path maps the caller's int to fixed
 * indexes, so equal ints give equal styles. A third path takes the colour and a symbol index
 * directly.
 */
package com.dorratra.introscope.ui.jcchart;

import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCFillStyle;
import com.klg.jclass.chart.JCLineStyle;
import com.klg.jclass.chart.JCSymbolStyle;

import java.awt.Color;
import java.lang.reflect.Array;

public abstract class AColorDrivenJCChartStyleFactory implements IJCChartStyleFactory, KSharedJCChartStyleFactoryConstants
{
	
	
	/**
	 * Cursors for the no-argument path. Both step once per style, so with 20 colours and 7 shapes
	 * a colour/shape pair recurs only after lcm(20, 7) = 140 styles.
	 */
	private int fColorIndex = 0;
	private int fSymbolIndex = 0;
	private Color[] fAllowedColors;


	protected AColorDrivenJCChartStyleFactory()
	{
		super();
	}
	
	/**
	 * Must be given a non-empty array before any style is requested, because every path indexes it
	 * directly.
	 */
	protected void setAllowedColors(Color[] allowedColors)
	{
		fAllowedColors = allowedColors;
	}
	

	/**
	 * Takes Object so that Array.getLength serves both the Color[] and int[] lists. Wraps to 0
	 * only on reaching the exact length, e.g. index 6 of a 7-long array gives 0.
	 */
	private int getNextIndex(final Object array, final int currentIndex)
	{
		int result = currentIndex + 1;
		if (result == Array.getLength(array))
		{
			result = 0;
		} 
		return result;
	}

	private Color pickAColor()
	{
		final Color result = fAllowedColors[fColorIndex];
		fColorIndex = getNextIndex(fAllowedColors, fColorIndex);
		return result;
	}

	private JCLineStyle getNextJCLineStyle(final Color colorToUse)
	{
		return new JCLineStyle(1, colorToUse, 1);
	}

	private JCFillStyle getNextJCFillStyle(final Color colorToUse)
	{
		return new JCFillStyle(colorToUse, 1);
	}

	private JCSymbolStyle getNextJCSymbolStyle(final Color colorToUse)
	{
		final int result = kAcceptableSymbols[fSymbolIndex];
		fSymbolIndex = getNextIndex(kAcceptableSymbols, fSymbolIndex);
		return new JCSymbolStyle(result, colorToUse, 6);
	}
	
	/**
	 * symbolStyle and symbolWidth are indexes into kAcceptableSymbols and kAcceptableSymbolWidth,
	 * not the values themselves.
	 */
	private JCSymbolStyle getNextJCSymbolStyle(final int symbolStyle, final int symbolWidth, final Color colorToUse)
	{
		final int result = kAcceptableSymbols[symbolStyle];
		return new JCSymbolStyle(result, colorToUse, kAcceptableSymbolWidth[symbolWidth]);
	}	
	
	private JCSymbolStyle getNextJCSymbolStyle(final int symbolStyle, final Color colorToUse)
	{
		final int result = kAcceptableSymbols[symbolStyle];
		return new JCSymbolStyle(result, colorToUse, 6);
	}	

	private synchronized JCChartStyle generateNewUniqueJCChartStyle()
	{
		final Color colorToUse = pickAColor();
		final JCChartStyle result = new JCChartStyle(getNextJCLineStyle(colorToUse),	
													 getNextJCFillStyle(colorToUse),	
													 getNextJCSymbolStyle(colorToUse));	
		return result;
	}
	
	public synchronized JCChartStyle generateNewUniqueJCChartStyle(final int symbolStyle, final Color colorToUse)
	{
		final JCChartStyle result = new JCChartStyle(getNextJCLineStyle(colorToUse),	
													 getNextJCFillStyle(colorToUse),	
													 getNextJCSymbolStyle(symbolStyle, colorToUse));	
		return result;
	}
	
	/**
	 * 
	 * @return the same JCChartStyle every time we are called with the same hash code.
	 */
	public synchronized JCChartStyle generateNewUniqueJCChartStyle(final int hashCode)
	{
		final int symbolStyleIndex = hashToArrayIndex(kAcceptableSymbols.length, hashCode);
		final int colorIndex = hashToArrayIndex(fAllowedColors.length, hashCode);
		final int symbolWidth = hashToArrayIndex(kAcceptableSymbolWidth.length, hashCode);
		
		final Color colorToUse = fAllowedColors[colorIndex];
		final JCChartStyle result = new JCChartStyle(getNextJCLineStyle(colorToUse),	
													 getNextJCFillStyle(colorToUse),	
													 getNextJCSymbolStyle(symbolStyleIndex, symbolWidth, colorToUse));	
		return result;
	}
	
	public JCChartStyle IJCChartStyleFactory_getNewUniqueStyle() 
	{
		return generateNewUniqueJCChartStyle();
	}

	public JCChartStyle IJCChartStyleFactory_getNewUniqueStyle(final int hashCode) 
	{
		return generateNewUniqueJCChartStyle(hashCode);
	}
	
	/**
	 * 
	 * @return positive index between 0 and arrayLength minus 1
	 */
	private int hashToArrayIndex(final int arrayLength, final int hashCode)
	{
		// Widening to long before adding avoids int overflow; the sum spans -1 to 4294967294. Only
		// Integer.MIN_VALUE gives a negative remainder: -1 % 7 = -1, corrected to 6.
		final long longHash = (long)hashCode + (long)Integer.MAX_VALUE;
		int result = (int) (longHash % arrayLength);
		if (result < 0)
		{
			result += arrayLength;
		}
		return result;
	}
}
