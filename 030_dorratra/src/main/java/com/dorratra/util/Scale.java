package com.dorratra.util;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The value axis of a data viewer: its shown minimum and maximum, the default ones it starts from and
 * is reset to, and how each side follows the data. A side that auto-expands moves out to take in a
 * value beyond it; a side that auto-collapses moves back in to the data, but never inside its default.
 * A side that does both is auto-scaled; a side that does neither is pinned.
 */
public class Scale implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	private double fDefaultMin;

	private double fDefaultMax;

	private double fMin;

	private double fMax;

	private boolean fAutoExpandMin;

	private boolean fAutoExpandMax;

	private boolean fAutoCollapseMin;

	private boolean fAutoCollapseMax;

	/**
	 * A scale from 0 to 5 that expands on both sides.
	 */
	public Scale()
	{
		this(0, 5, 0, 5, true, true, false, false);
	}

	public Scale(double defaultMin, double defaultMax, double min, double max, boolean autoExpandMin, boolean autoExpandMax,
			boolean autoCollapseMin, boolean autoCollapseMax)
	{
		fDefaultMin = defaultMin;
		fDefaultMax = defaultMax;
		fMin = min;
		fMax = max;
		fAutoExpandMin = autoExpandMin;
		fAutoExpandMax = autoExpandMax;
		fAutoCollapseMin = autoCollapseMin;
		fAutoCollapseMax = autoCollapseMax;
	}

	public double getDefaultMin()
	{
		return fDefaultMin;
	}

	public void setDefaultMin(double defaultMin)
	{
		fDefaultMin = defaultMin;
	}

	public double getDefaultMax()
	{
		return fDefaultMax;
	}

	public void setDefaultMax(double defaultMax)
	{
		fDefaultMax = defaultMax;
	}

	public double getMin()
	{
		return fMin;
	}

	public void setMin(double min)
	{
		fMin = min;
	}

	public double getMax()
	{
		return fMax;
	}

	public void setMax(double max)
	{
		fMax = max;
	}

	public boolean getAutoExpandMin()
	{
		return fAutoExpandMin;
	}

	public void setAutoExpandMin(boolean autoExpandMin)
	{
		fAutoExpandMin = autoExpandMin;
	}

	public boolean getAutoExpandMax()
	{
		return fAutoExpandMax;
	}

	public void setAutoExpandMax(boolean autoExpandMax)
	{
		fAutoExpandMax = autoExpandMax;
	}

	public boolean getAutoCollapseMin()
	{
		return fAutoCollapseMin;
	}

	public void setAutoCollapseMin(boolean autoCollapseMin)
	{
		fAutoCollapseMin = autoCollapseMin;
	}

	public boolean getAutoCollapseMax()
	{
		return fAutoCollapseMax;
	}

	public void setAutoCollapseMax(boolean autoCollapseMax)
	{
		fAutoCollapseMax = autoCollapseMax;
	}

	/**
	 * @return whether the minimum both expands and collapses with the data
	 */
	public boolean getAutoScaleMin()
	{
		return fAutoExpandMin && fAutoCollapseMin;
	}

	/**
	 * Auto-scales the minimum (expand and collapse), or pins it.
	 */
	public void setAutoScaleMin(boolean autoScale)
	{
		fAutoExpandMin = autoScale;
		fAutoCollapseMin = autoScale;
	}

	public boolean getAutoScaleMax()
	{
		return fAutoExpandMax && fAutoCollapseMax;
	}

	public void setAutoScaleMax(boolean autoScale)
	{
		fAutoExpandMax = autoScale;
		fAutoCollapseMax = autoScale;
	}

	/**
	 * @return whether the minimum only expands
	 */
	public boolean getAutoExpandMinDerived()
	{
		return fAutoExpandMin && !fAutoCollapseMin;
	}

	public boolean getAutoExpandMaxDerived()
	{
		return fAutoExpandMax && !fAutoCollapseMax;
	}

	public void resetMinToDefault()
	{
		fMin = fDefaultMin;
	}

	public void resetMaxToDefault()
	{
		fMax = fDefaultMax;
	}

	/**
	 * Moves each auto-expanding side out to the value if it lies beyond it.
	 */
	public void expandScale(double value)
	{
		if (fAutoExpandMin && value < fMin)
		{
			fMin = value;
		}
		if (fAutoExpandMax && value > fMax)
		{
			fMax = value;
		}
	}

	/**
	 * Moves each auto-collapsing side in to the data's range, but not inside its default.
	 */
	public void collapseScale(Range dataRange)
	{
		if (fAutoCollapseMin)
		{
			fMin = Math.min(dataRange.getLowerBound(), fDefaultMin);
		}
		if (fAutoCollapseMax)
		{
			fMax = Math.max(dataRange.getUpperBound(), fDefaultMax);
		}
	}

	/**
	 * @return the value as a label shows it: whole numbers without decimals, others with at most two,
	 *         in the default locale, with grouping
	 */
	public static String getNicelyFormattedString(double value)
	{
		return getNicelyFormattedString(value, true, Locale.getDefault());
	}

	/**
	 * @param grouping whether thousands are grouped (1,234)
	 */
	public static String getNicelyFormattedString(double value, boolean grouping, Locale locale)
	{
		NumberFormat format = NumberFormat.getNumberInstance(locale);
		format.setGroupingUsed(grouping);
		format.setMaximumFractionDigits(value == Math.rint(value) ? 0 : 2);
		return format.format(value);
	}

	public Scale clone()
	{
		try
		{
			return (Scale) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof Scale))
		{
			return false;
		}
		Scale scale = (Scale) other;
		return scale.fDefaultMin == fDefaultMin && scale.fDefaultMax == fDefaultMax && scale.fMin == fMin && scale.fMax == fMax
				&& scale.fAutoExpandMin == fAutoExpandMin && scale.fAutoExpandMax == fAutoExpandMax
				&& scale.fAutoCollapseMin == fAutoCollapseMin && scale.fAutoCollapseMax == fAutoCollapseMax;
	}

	public int hashCode()
	{
		return Double.hashCode(fMin) * 31 + Double.hashCode(fMax);
	}

	public String toString()
	{
		return "Scale[" + fMin + ", " + fMax + " (default " + fDefaultMin + ", " + fDefaultMax + ")]";
	}
}
