/*
 * Keeps the largest data point of the interval, with fValue serving as both the reported value and
 * the maximum. Single points and whole aggregates both pass through updateWithData, and each reset
 * or reinitialization zeroes the state.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * This gatherer records the max data point encountered during its
 * harvesting interval.  At reset, the value and the min are set
 * back to zero.
 */
public class LongMaxGatherer extends ALongCombiningGatherer
{
	/**
	 * Shared by getLongValue, getLongMaximum and directSetLongMaximum, so setting the maximum also
	 * sets the value.
	 */
	private long fValue;
	private long fMin;

	public LongMaxGatherer(int typeCookie, long startTimestamp)
	{
		super(typeCookie, startTimestamp);
		whackInternalState();
	}

	// protocol

	public long getLongValue()
	{
		return fValue;
	}

	public long getLongMinimum()
	{
		return fMin;
	}

	public long getLongMaximum()
	{
		return fValue;
	}

	// protected

	protected void directSetLongMinimum(long minimum)
	{
		fMin = minimum;
	}

	protected void directSetLongMaximum(long maximum)
	{
		fValue = maximum;
	}

	// LongSampledGatherer protocol

	public synchronized void recordOneDataPoint(int value)
	{
		updateWithData(value, value);
		syncSinglePointBounds(value);
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}

	// private

	private void updateWithData(long value, long min)
	{
		// Raises the peak and lowers the minimum independently; from the zeroed state, a point of
		// 7 makes fValue 7 while fMin stays 0, since 7 is not below it.
		if (value > fValue)
			fValue = value;
		if (min < fMin)
			fMin = min;
	}

	protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue typedAggregate)
	{
		// An aggregate with no data points is skipped, so its value and minimum never enter the
		// running peak.
		if (typedAggregate.getDataPointCount() != 0)
		{
			long count = typedAggregate.getDataPointCount();
			long value = typedAggregate.getValue();
			long min = typedAggregate.getMinimum();
			updateWithData(value, min);
			syncAggregateBounds(typedAggregate);
			addToDataPointCount(count);
		}
	}

	protected void doResetCombiningGatherer(long when)
	{
		whackInternalState();
	}

	protected void doReinitializeCombiningGatherer()
	{
		whackInternalState();
	}

	private void whackInternalState()
	{
		directSetLongMinimum(0);
		fValue = 0;
	}
}
