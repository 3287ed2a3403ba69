package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * This gatherer keeps track of max value and sets it to a particular value (and not just
 * increment/decrement).  It keeps track of the overall minimum and the max
 * within the timeslice.  At timeslice reset, it sets the min equal to the
 * value (the max since the last timeslice reset).
 */
public class LongFluctuatingMaxGatherer extends ALongCombiningGatherer
{
	private long fValue;
	private long fMin;
	private long fMax;
	private boolean fReset;

	public LongFluctuatingMaxGatherer(int typeCookie, long startTimestamp)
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
		return fMax;
	}

	// protected

	protected void directSetLongMinimum(long minimum)
	{
		fMin = minimum;
	}

	protected void directSetLongMaximum(long maximum)
	{
		fMax = maximum;
	}

	// LongMaxGatherer protocol

	public synchronized void recordOneDataPoint(int value)
	{
		// The int point is widened to long before comparison and storage.
		updateWithData(value);
		syncSinglePointBounds(value);
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}

	// private

	private void updateWithData(long value)
	{
		// The first point after a reset always replaces the value. For example, a peak of 50
		// followed by a reset and then a point of 10 leaves value 10, not 50.
		if (fReset)
		{
			// reset only valid if getting new peak just after reset.
			fValue = Long.MIN_VALUE;
			fReset = false;
		}

		// Outside that case, the value only rises within a timeslice.
		if (value > fValue)
		{
			fValue = value;
		}
	}

	protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue typedAggregate)
	{
		long count = typedAggregate.getDataPointCount();
		long value = typedAggregate.getValue();

		updateWithData(value);
		syncAggregateBounds(typedAggregate);
		addToDataPointCount(count);
	}

	/**
	 * Crossing a timeslice boundary: the maximum is set to the current value
	 * and the reset flag is set, so the next data point replaces the value
	 * instead of being compared against the previous timeslice's peak.
	 *
	 * The minimum is set to the current value as well, so it starts the new
	 * timeslice from the value rather than from an older minimum.
	 */
	protected void doResetCombiningGatherer(long when)
	{
		// Both bounds start the new timeslice at the previous peak. The flag then lets the next
		// point replace the peak itself.
		directSetLongMinimum(fValue);
		directSetLongMaximum(fValue);
		fReset = true;
	}

	protected void doReinitializeCombiningGatherer()
	{
		whackInternalState();
	}

	private void whackInternalState()
	{
		directSetLongMinimum(0);
		directSetLongMaximum(0);
		fValue = 0;
		// Setting the flag here means the first point after construction or reinitialization
		// replaces the 0, even if that point is negative.
		fReset = true;
	}

	public static IMetricDataValue aggregateByTime(IMetricDataValue first, IMetricDataValue second)
	{
		LongTimeslicedValue typedFirst = (LongTimeslicedValue) first;
		LongTimeslicedValue typedSecond = (LongTimeslicedValue) second;

		// If either side has no data, the result is absent.
		if (typedFirst.dataIsAbsent() || typedSecond.dataIsAbsent())
			return absentLong(typedFirst, typedSecond);

		long count = typedFirst.getDataPointCount() + typedSecond.getDataPointCount();
		long min = Math.min(typedFirst.getMinimum(), typedSecond.getMinimum());
		long max = Math.max(typedFirst.getMaximum(), typedSecond.getMaximum());
		// The combined value is the larger of the two peaks. Min and max are merged, and counts
		// are summed. The span runs from the first value's start to the second value's stop, so
		// first must be the earlier slice.
		long value = Math.max(typedFirst.getValue(), typedSecond.getValue());
		return new LongTimeslicedValue(
			typedFirst.getType(),
			typedFirst.getStartTimestampInMillis(),
			typedSecond.getStopTimestampInMillis(),
			null,
			count,
			false,
			value, min, max);
	}
}
