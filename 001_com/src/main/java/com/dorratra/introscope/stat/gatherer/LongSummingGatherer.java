/*
 * Adds up harvested long values: each accepted aggregate adds its value, minimum, maximum and data
 * point count to running totals. Any reset or reinitialization zeroes the totals, and the static
 * aggregateByTime applies the same sums to two values over consecutive time ranges.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * This gatherer is for aggregating data, by summing minimums,
 * maximums, and values.  Somebody else will set these values.
 */
public class LongSummingGatherer extends ALongCombiningGatherer
{
	private long fMin;
	private long fMax;
	private long fValue;

	public LongSummingGatherer(int typeCookie, long startTimestamp)
	{
		super(typeCookie, startTimestamp);
		// Starting the totals at zero makes the first accepted aggregate's numbers the totals.
		reset();
	}

	protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue typedAggregate)
	{
		addToDataPointCount(typedAggregate.getDataPointCount());
		fValue += typedAggregate.getValue();
		fMin += typedAggregate.getMinimum();
		fMax += typedAggregate.getMaximum();
	}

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

	protected void directSetLongMinimum(long minimum)
	{
		fMin = minimum;
	}

	protected void directSetLongMaximum(long maximum)
	{
		fMax = maximum;
	}

	protected void doResetCombiningGatherer(long when)
	{
		reset();
	}

	protected void doReinitializeCombiningGatherer()
	{
		reset();
	}

	private void reset()
	{
		fMin = 0;
		fMax = 0;
		fValue = 0;
	}

	/**
	 * Sums two harvested values over time; static, so no gatherer
	 * instance is needed.
	 */
	public static IMetricDataValue aggregateByTime(IMetricDataValue first, IMetricDataValue second)
	{
		LongTimeslicedValue typedFirst = (LongTimeslicedValue) first;
		LongTimeslicedValue typedSecond = (LongTimeslicedValue) second;

		// If either input is absent, the result is absent rather than a partial sum.
		if (typedFirst.dataIsAbsent() || typedSecond.dataIsAbsent())
			return absentLong(typedFirst, typedSecond);

		// Each field is summed: value 3, min 1, max 5, count 2 plus value 4, min 2, max 6, count 3
		// gives value 7, min 3, max 11, count 5, spanning first's start to second's stop.
		long count = typedFirst.getDataPointCount() + typedSecond.getDataPointCount();
		long min = typedFirst.getMinimum() + typedSecond.getMinimum();
		long max = typedFirst.getMaximum() + typedSecond.getMaximum();
		long val = typedFirst.getValue() + typedSecond.getValue();
		return new LongTimeslicedValue(
			typedFirst.getType(),
			typedFirst.getStartTimestampInMillis(),
			typedSecond.getStopTimestampInMillis(),
			null,
			count,
			false,
			val, min, max);
	}
}
