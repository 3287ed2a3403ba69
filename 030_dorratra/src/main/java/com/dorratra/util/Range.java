/*
 * Holds a fixed closed interval of doubles, stored exactly as given, that can be joined with
 * another and compared bound by bound.
 */
package com.dorratra.util;

import java.io.Serializable;

/**
 * A closed range of values, from its lower to its upper bound.
 */
public final class Range implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final double fLowerBound;

	private final double fUpperBound;

	public Range(double lowerBound, double upperBound)
	{
		fLowerBound = lowerBound;
		fUpperBound = upperBound;
	}

	public double getLowerBound()
	{
		return fLowerBound;
	}

	public double getUpperBound()
	{
		return fUpperBound;
	}

	/**
	 * @return the smallest range that holds both ranges
	 */
	public static Range getBoundingRange(Range first, Range second)
	{
		// Each bound is taken on its own: [1, 3] and [5, 8] give [1, 8], covering the gap too.
		return new Range(Math.min(first.fLowerBound, second.fLowerBound), Math.max(first.fUpperBound, second.fUpperBound));
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof Range))
		{
			return false;
		}
		Range range = (Range) other;
		// Double.compare treats NaN as equal to itself and 0.0 as unlike -0.0, matching
		// Double.hashCode below.
		return Double.compare(range.fLowerBound, fLowerBound) == 0 && Double.compare(range.fUpperBound, fUpperBound) == 0;
	}

	public int hashCode()
	{
		return Double.hashCode(fLowerBound) * 31 + Double.hashCode(fUpperBound);
	}

	public String toString()
	{
		return "[" + fLowerBound + ", " + fUpperBound + "]";
	}
}
