/*
 * Integer combining gatherers cast each incoming aggregate to IntegerTimeslicedValue and pass it
 * to the subclass. On harvest they build an integer timeslice from the subclass's value, minimum
 * and maximum plus the inherited count. The bounds helpers seed the minimum and maximum from the
 * first point and only widen them after that.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

public abstract class AIntegerCombiningGatherer extends ACombiningGatherer
{
	protected AIntegerCombiningGatherer(int typeCookie, long timeStampMS)
	{
		super(typeCookie, timeStampMS);
		Assertion.wilyAssert(false);
	}

	/**
	 * Absence is judged by the present flag, not the count, so a gatherer that has counted points
	 * but was never marked present still harvests as absent.
	 */
	protected ATimeslicedValue doCombiningHarvest(long timeStampMS, BlameStackSnapshot passedSnapshot)
	{
		if (isDataAbsent())
		{
			return new IntegerTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), timeStampMS, passedSnapshot, true);
		}

		return new IntegerTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), timeStampMS, passedSnapshot, getDataPointCount(), false, getIntValue(), getIntMinimum(), getIntMaximum());
	}

	protected final void doAcceptAggregateTimeslicedValue(IMetricDataValue newAggregate) throws IncompatibleTypesException
	{
		// A wrong runtime type surfaces as IncompatibleTypesException with the ClassCastException
		// kept as its cause.
		try
		{
			doAcceptAggregateIntegerTimeslicedValue((IntegerTimeslicedValue)newAggregate);
		}
		catch (ClassCastException cce)
		{
			// Falls back to "Unknown" if toString throws, so the type-mismatch exception is still
			// the one thrown.
			String s = "Unknown";
			try{
				//in case toString throws an exception, we catch Throwable
				s = newAggregate.toString();
			}
			catch(Throwable e)
			{
				
			}
			throw new IncompatibleTypesException("Failed to cast the object: " + s + " (of type: " + newAggregate.getClass() + ") to an IntegerTimeslicedValue", cce);
		}
	}

	protected abstract void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue aggregate);

	public abstract int getIntValue();
	public abstract int getIntMinimum();
	public abstract int getIntMaximum();
	protected abstract void directSetIntMinimum(int newValue);
	protected abstract void directSetIntMaximum(int newValue);

	/**
	 * Must run before the count is incremented, because isFirstDataPoint reads the count. For
	 * example, a first point of 7 sets both bounds to 7, then a 3 lowers the minimum to 3 while
	 * the maximum stays 7.
	 */
	protected void syncSinglePointBounds(int newValue)
	{
		if (isFirstDataPoint())
		{
			directSetIntMaximum(newValue);
			directSetIntMinimum(newValue);
		}
		else
		{
			if (newValue > getIntMaximum())
				directSetIntMaximum(newValue);
			if (newValue < getIntMinimum())
				directSetIntMinimum(newValue);
		}
	}

	/**
	 * The first aggregate copies both of its bounds; later ones only push the maximum up or the
	 * minimum down.
	 */
	protected void syncAggregateBounds(IntegerTimeslicedValue newAggregate)
	{
		if (isFirstDataPoint())
		{
			directSetIntMaximum(newAggregate.getMaximum());
			directSetIntMinimum(newAggregate.getMinimum());
		}
		else
		{
			if (newAggregate.getMaximum() > getIntMaximum())
				directSetIntMaximum(newAggregate.getMaximum());
			if (newAggregate.getMinimum() < getIntMinimum())
				directSetIntMinimum(newAggregate.getMinimum());
		}
	}
}
