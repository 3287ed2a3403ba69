package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

/**
 * The fluctuating counter of a type with additive aggregation: an aggregate that it accepts adds
 * to the current value (the counts of several sources make one count) instead of replacing it.
 */
public class IntegerAggregatingFluctuatingCounterGatherer extends IntegerFluctuatingCounterGatherer
{
	public IntegerAggregatingFluctuatingCounterGatherer(int typeCookie, long startTimestamp)
	{
		super(typeCookie, startTimestamp);
	}

	protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate)
	{
		directSetIntValue(getIntValue() + typedAggregate.getValue());
		syncSinglePointBounds(getIntValue());
		addToDataPointCount(typedAggregate.getDataPointCount());
	}
}
