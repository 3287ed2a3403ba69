/*
 * Long combining gatherers cast each incoming aggregate to LongTimeslicedValue and pass it to the
 * subclass. On harvest they build a long timeslice from the subclass's value, minimum and maximum
 * plus the inherited count. The bounds helpers seed the minimum and maximum from the first point
 * and only widen them after that.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public abstract class ALongCombiningGatherer extends ACombiningGatherer
{
	protected ALongCombiningGatherer(int typeCookie, long timeStampMS)
	{
		super(typeCookie, timeStampMS);
	}

	/**
	 * Absence comes from the present flag, so a harvest with no accepted data gives an absent
	 * timeslice spanning from the start timestamp to timeStampMS.
	 */
	protected ATimeslicedValue doCombiningHarvest(long timeStampMS, BlameStackSnapshot passedSnapshot)
	{
		if (isDataAbsent())
		{
			return new LongTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), timeStampMS, passedSnapshot, true);
		}

		return new LongTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), timeStampMS, passedSnapshot, getDataPointCount(), false, getLongValue(), getLongMinimum(), getLongMaximum());
	}

	public abstract long getLongValue();
	public abstract long getLongMinimum();
	public abstract long getLongMaximum();
	protected abstract void directSetLongMinimum(long newValue);
	protected abstract void directSetLongMaximum(long newValue);

	/**
	 * Only the cast sits inside the try, so a ClassCastException raised inside the subclass call
	 * is not turned into IncompatibleTypesException.
	 */
	protected final void doAcceptAggregateTimeslicedValue(IMetricDataValue newAggregate) throws IncompatibleTypesException
	{
		LongTimeslicedValue typedAggregate;
		try
		{
			typedAggregate = (LongTimeslicedValue)newAggregate;
		}
		catch (ClassCastException cce)
		{
			throw new IncompatibleTypesException("Failed to cast the object: " + newAggregate + " to a LongTimeslicedValue", cce);
		}
		doAcceptAggregateLongTimeslicedValue(typedAggregate);
	}
	protected abstract void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue aggregate);

	/**
	 * Call before the count changes, since isFirstDataPoint reads it. For example, points 5 and
	 * then 12 give min 5 and max 12, and a third point of 8 changes neither.
	 */
	protected void syncSinglePointBounds(long newValue)
	{
		if (isFirstDataPoint())
		{
			directSetLongMaximum(newValue);
			directSetLongMinimum(newValue);
		}
		else
		{
			if (newValue > getLongMaximum())
				directSetLongMaximum(newValue);
			if (newValue < getLongMinimum())
				directSetLongMinimum(newValue);
		}
	}

	/**
	 * The first aggregate copies its bounds as they are; later aggregates are compared by their
	 * own maximum and minimum.
	 */
	protected void syncAggregateBounds(LongTimeslicedValue newAggregate)
	{
		if (isFirstDataPoint())
		{
			directSetLongMaximum(newAggregate.getMaximum());
			directSetLongMinimum(newAggregate.getMinimum());
		}
		else
		{
			if (newAggregate.getMaximum() > getLongMaximum())
				directSetLongMaximum(newAggregate.getMaximum());
			if (newAggregate.getMinimum() < getLongMinimum())
				directSetLongMinimum(newAggregate.getMinimum());
		}
	}
}
