package com.dorratra.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats numbers for short displays.
 */
public class NumberFormatter
{
	private static final long[] kMagnitudes = { 1000000000000L, 1000000000L, 1000000L, 1000L };

	private static final String[] kSuffixes = { "T", "G", "M", "K" };

	private NumberFormatter()
	{
	}

	/**
	 * @return the number rounded to its magnitude with one decimal and a suffix (e.g. 1.2K for 1234,
	 *         3.4M for 3400000); numbers under a thousand are given whole
	 */
	public static String getNumericalApproximationString(long number, Locale locale)
	{
		NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
		format.setMaximumFractionDigits(1);
		long magnitude = Math.abs(number);
		for (int i = 0; i < kMagnitudes.length; i++)
		{
			if (magnitude >= kMagnitudes[i])
			{
				return format.format((double) number / kMagnitudes[i]) + kSuffixes[i];
			}
		}
		return format.format(number);
	}
}
