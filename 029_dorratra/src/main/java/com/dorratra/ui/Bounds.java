package com.dorratra.ui;

/**
 * A rectangle of chart coordinates: the x range (e.g. seconds) and the y range a chart shows.
 */
public class Bounds
{
	private final double fXMin;

	private final double fXMax;

	private final double fYMin;

	private final double fYMax;

	public Bounds(double xMin, double xMax, double yMin, double yMax)
	{
		fXMin = xMin;
		fXMax = xMax;
		fYMin = yMin;
		fYMax = yMax;
	}

	public double getXMin()
	{
		return fXMin;
	}

	public double getXMax()
	{
		return fXMax;
	}

	public double getYMin()
	{
		return fYMin;
	}

	public double getYMax()
	{
		return fYMax;
	}

	/**
	 * @return whether the other bounds lie within these (edges included)
	 */
	public boolean contains(Bounds other)
	{
		return (other != null) && (other.fXMin >= fXMin) && (other.fXMax <= fXMax) && (other.fYMin >= fYMin)
			&& (other.fYMax <= fYMax);
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof Bounds))
		{
			return false;
		}
		Bounds that = (Bounds)other;
		return (Double.compare(fXMin, that.fXMin) == 0) && (Double.compare(fXMax, that.fXMax) == 0)
			&& (Double.compare(fYMin, that.fYMin) == 0) && (Double.compare(fYMax, that.fYMax) == 0);
	}

	public int hashCode()
	{
		return java.util.Objects.hash(fXMin, fXMax, fYMin, fYMax);
	}

	public String toString()
	{
		return "Bounds[x " + fXMin + ".." + fXMax + ", y " + fYMin + ".." + fYMax + "]";
	}
}
