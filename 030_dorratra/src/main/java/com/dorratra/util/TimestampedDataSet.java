package com.dorratra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Series of values over a window of evenly spaced timestamps: the window holds a fixed number of
 * points, one per quantum, from its start; a point stamped after the window's end moves the window on
 * (points that fall out of it are dropped). Points not set hold the hole value.
 */
public class TimestampedDataSet
{
	private long fDataSetWindowStart;

	private final int fDataSetWindowLength;

	private final long fQuantum;

	private final double fHoleValue;

	private final List<double[]> fSeries = new ArrayList<double[]>();

	/**
	 * @param initialDataSetWindowStart the timestamp of the window's first point
	 * @param dataSetWindowLength the number of points in the window
	 * @param quantum the time between two points, in the timestamps' unit
	 * @param holeValue the value of a point that has none
	 */
	public TimestampedDataSet(long initialDataSetWindowStart, int dataSetWindowLength, long quantum, double holeValue)
	{
		fDataSetWindowStart = initialDataSetWindowStart;
		fDataSetWindowLength = dataSetWindowLength;
		fQuantum = quantum;
		fHoleValue = holeValue;
	}

	public double getHoleValue()
	{
		return fHoleValue;
	}

	/**
	 * Adds or drops series at the end; new series hold only holes.
	 */
	public void setNumSeries(int numSeries)
	{
		while (fSeries.size() > numSeries)
		{
			fSeries.remove(fSeries.size() - 1);
		}
		while (fSeries.size() < numSeries)
		{
			double[] values = new double[fDataSetWindowLength];
			Arrays.fill(values, fHoleValue);
			fSeries.add(values);
		}
	}

	/**
	 * Sets the value of a series at the point of the timestamp; a timestamp before the window is
	 * ignored.
	 */
	public void addTimestampedDataPoint(int seriesIndex, long timestamp, double value)
	{
		long point = (timestamp - fDataSetWindowStart) / fQuantum;
		if (timestamp < fDataSetWindowStart)
		{
			return;
		}
		if (point >= fDataSetWindowLength)
		{
			shiftWindow(point - fDataSetWindowLength + 1);
			point = fDataSetWindowLength - 1;
		}
		fSeries.get(seriesIndex)[(int) point] = value;
	}

	/**
	 * Makes the series at the index the first one.
	 */
	public void bringToFront(int index)
	{
		fSeries.add(0, fSeries.remove(index));
	}

	/**
	 * Makes the series at the index the last one.
	 */
	public void sendToBack(int index)
	{
		fSeries.add(fSeries.remove(index));
	}

	private void shiftWindow(long points)
	{
		fDataSetWindowStart += points * fQuantum;
		int shift = (int) Math.min(points, fDataSetWindowLength);
		for (double[] values : fSeries)
		{
			System.arraycopy(values, shift, values, 0, fDataSetWindowLength - shift);
			Arrays.fill(values, fDataSetWindowLength - shift, fDataSetWindowLength, fHoleValue);
		}
	}
}
