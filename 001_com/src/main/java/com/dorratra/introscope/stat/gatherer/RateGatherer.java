package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/*
 * A gatherer to keep track of rate (#events / sec)
 */

public class RateGatherer extends ACombiningGatherer
{

	/**
	 * @param typeCookie describes the type of the data being gathered
	 *  by this gatherer
	 * @param startTimestamp is the timestamp to mark as the beginning of the
	 *  gathering process.
	 */
	public RateGatherer(int typeCookie, long startTimestamp)
	{
		super(typeCookie, startTimestamp);
		Assertion.wilyAssert(false);
	}

	/**
	 * Nothing is cleared here; the rate comes only from the data point count and the start
	 * timestamp.
	 */
	protected void doResetCombiningGatherer(long when)
	{
	}

	protected void doReinitializeCombiningGatherer()
	{
	}

	//This method gets passed a time parameter which gives the time at which the
	//data should be drained. Since we are dealing with numbers per second, we need to know
	//the duration.
	//Rate is calculated based on the number of incidents per the duration: #incidents/duration
	protected ATimeslicedValue doCombiningHarvest(long when, BlameStackSnapshot blameStack)
	{
		if (isDataAbsent())
		{
			// With no incidents recorded, an absent value is harvested instead of a rate of 0.
			return new IntegerTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), when, blameStack, true);
		}
				
		//The duration is the difference between when, which is the parameter value representing the drain time,
		//and the start timestamp
		long startTime = getStartTimestampInMillis();
		long elapsedMS = when - startTime;
		
		//Now to look at calculating the rate per second
		//Notice below I am storing the rate per second into an int value.
		int ratePerSecond;
		// A zero-length span yields a rate of 0 instead of dividing by zero.
		if (elapsedMS == 0)
			ratePerSecond = 0 ;
		else
			ratePerSecond = (int) ((getDataPointCount() * 1000L) / elapsedMS);

		IntegerTimeslicedValue result;
		// Value, min and max all carry the same rate for a single harvest.
		result = new IntegerTimeslicedValue(
			getESETypeCookie(),
			getStartTimestampInMillis(),
			when,
			blameStack,
			getDataPointCount(),
      false,
      ratePerSecond,
      ratePerSecond,
      ratePerSecond);
		return result;
	}

	//Adds the data point count of an aggregated value to this gatherer's count.
	//Because we are calculating the rate, we need to know the duration. This is tracked
	//by the startTimestamp that was initially set by the constructor.
	//Notice that we have two ways to add events to the count. One is by a single event (ie: addSingleIncident)
	//and the other method is by adding a batch of events (ie: addBatchIncidents).
	protected void doAcceptAggregateTimeslicedValue(IMetricDataValue value) throws IncompatibleTypesException
	{
		// Only the count is taken from the aggregate. Its own rate is discarded and recomputed at
		// harvest from the summed count.
		addToDataPointCount(value.getDataPointCount());
	}
	
	/**
	 * Add a single incident for processing.
	 */
	public synchronized void addSingleIncident()
	{
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}
	
	/**
	 * Add a number of incidents for processing
	 */
	public synchronized void addBatchIncidents(int incidentCount)
	{
		// The batch size is added to the count directly, rather than looping over single
		// increments.
		addToDataPointCount(incidentCount);
		newDataPointsReceived(); //the incdentCount is already added up into the datapoint
		noteDataIsPresent();
	}
	
	/**
	 * Aggregate two harvested timesliced values by the time dimension.
	 */
	public static IMetricDataValue aggregateByTime(IMetricDataValue first, IMetricDataValue second)
	{
		IntegerTimeslicedValue typedFirst = (IntegerTimeslicedValue) first;
		IntegerTimeslicedValue typedSecond = (IntegerTimeslicedValue) second;

		if (typedFirst.dataIsAbsent() || typedSecond.dataIsAbsent())
			return absentInt(typedFirst, typedSecond);

		long count = typedFirst.getDataPointCount() + typedSecond.getDataPointCount();
		int min = Math.min(typedFirst.getMinimum(), typedSecond.getMinimum());
		int max = Math.max(typedFirst.getMaximum(), typedSecond.getMaximum());
		
		// The rate is recomputed over the whole span. For example, 30 and 30 incidents from 0 to
		// 3000 ms give 60000 / 3000 = 20. Min and max keep the extremes of the input rates.
		long elapsedMS = typedSecond.getStopTimestampInMillis() - typedFirst.getStartTimestampInMillis();
		int value;
		if (elapsedMS == 0)
			value = 0 ;
		else
			value = (int) ((count * 1000L) / elapsedMS);
		
		return new IntegerTimeslicedValue(
			typedFirst.getType(),
			typedFirst.getStartTimestampInMillis(),
			typedSecond.getStopTimestampInMillis(),
			null,
			count,
			false,
			value, min, max);
	}
}
