package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * This gatherer keeps track of min value and sets it to a particular value (and not just
 * increment/decrement).  It keeps track of the overall maximum and the min
 * within the timeslice.  At timeslice reset, it sets the max equal to the
 * value (the min since the last timeslice reset).
 */
public class LongFluctuatingMinGatherer extends ALongCombiningGatherer
{
	private long fValue;
	private long fMax;
	private long fMin;
	private boolean fReset;

	public LongFluctuatingMinGatherer(int typeCookie, long startTimestamp)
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

	// LongMinGatherer protocol

	/**
	 * Don't have to worry about reinitializing state in harvest.  Resetting
	 * will take care of that.
	 */
	public synchronized void recordOneDataPoint(int value)
	{
		// The int point is widened to long before comparison and storage.
		updateWithData(value);
		syncSinglePointBounds(value);
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}

	// private

	/**
	 * The algorithm requires that the last thing that updates the min
	 * is writing to the data itself, not its stored min and max fields.
	 */
	private void updateWithData(long value)
	{
		// The first point after a reset always replaces the value. For example, a min of 3
		// followed by a reset and then a point of 9 leaves value 9, not 3.
		if (fReset)
		{
			// reset only valid if getting new peak just after reset.
			fValue = Long.MAX_VALUE;
			fReset = false;
		}

		// Outside that case, the value only falls within a timeslice.
		if (value < fValue)
		{
			fValue = value;
		}
	}

	protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue typedAggregate)
	{
		long count = typedAggregate.getDataPointCount();
		long value = typedAggregate.getValue();

		updateWithData(value);
		addToDataPointCount(count);
		syncAggregateBounds(typedAggregate);
	}

	/**
	 * Crossing a timeslice boundary: the maximum and minimum are set to the
	 * current value so that previous timeslices don't interfere with them,
	 * and the reset flag is set so the next data point replaces the value
	 * instead of being compared against the previous timeslice's min.
	 */
	protected void doResetCombiningGatherer(long when)
	{
		// Both bounds start the new timeslice at the previous minimum. The flag then lets the next
		// point replace the value itself.
		directSetLongMaximum(fValue);
		directSetLongMinimum(fValue);
		fReset = true;
	}

	protected void doReinitializeCombiningGatherer()
	{
		whackInternalState();
	}

	/**
	 * Zeroes the state and sets the reset flag, so the next data point
	 * replaces the value instead of being compared against 0.
	 */
	private void whackInternalState()
	{
		directSetLongMaximum(0);
		directSetLongMinimum(0);
		fValue = 0;
		// Setting the flag here means the first point after construction or reinitialization
		// replaces the 0, even if that point is positive.
		fReset = true;
	}

	/**
	 * Combines two values over time, taking the min of their values.
	 */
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
		// The combined value is the smaller of the two values. Min and max are merged, and counts
		// are summed. The span runs from the first value's start to the second value's stop.
		long value = Math.min(typedFirst.getValue(), typedSecond.getValue());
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
