/*
 * Keeps a running average of integer duration or percentage samples, with minimum and maximum
 * bounds, fed either one point at a time or by whole aggregates that carry their point counts. A
 * static aggregateByTime merges two timesliced values without a gatherer instance. It uses a
 * weighted average that stays in int arithmetic when the numbers are small and switches to double
 * otherwise.
 */
package com.dorratra.introscope.stat.gatherer;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.math.RunningLongAverage;
import com.dorratra.wilyassert.Assertion;

/**
 * An IGatherer that calculates the average over all samples received.
 */
public class IntegerAverageGatherer extends AIntegerCombiningGatherer
{
	
	private int fMinimum;
	private int fMaximum;
	/**
	 * Created lazily by getRunningAverage; it is null only before the first record, aggregate or
	 * reset.
	 */
	private RunningLongAverage fRunningAverage;
	
	//kMaxCount sets a maximum count up to which the fast method is used for averaging rather than the slow method
	private static final int kMaxCount = 2000;
	/**
	 * Together with kMaxCount, this bounds each value*count product to 30000*2000 = 60,000,000, so
	 * the sum of two products in the fast path stays below Integer.MAX_VALUE.
	 */
	private static final int kMaxValue = 30000;
	
	public IntegerAverageGatherer(int typeCookie,long startTimestamp)
	{
		super(typeCookie,startTimestamp);
		// Only duration or percentage cookies are accepted, matching the factory branches that
		// choose this class.
		Assertion.wilyAssert(TypeInquisitor.isDuration(typeCookie) || TypeInquisitor.isPercentage(typeCookie));
	}
	
	private RunningLongAverage getRunningAverage()
	{
		if ( fRunningAverage == null )
			fRunningAverage = new RunningLongAverage();
		return fRunningAverage;
	}
	
	public int getIntValue()
	{
		// Answers 0 without creating the running average when nothing has been combined yet.
		if ( fRunningAverage == null )
			return 0;
		return (int)getRunningAverage().getAverage();
	}
	
	public int getIntMinimum()
	{
		return fMinimum;
	}
	
	public int getIntMaximum()
	{
		return fMaximum;
	}
	
	protected void directSetIntMinimum(int minimum)
	{
		fMinimum = minimum;
	}
	
	protected void directSetIntMaximum(int maximum)
	{
		fMaximum = maximum;
	}

	public synchronized void recordOneDataPoint(int value)
	{
		getRunningAverage().combineValue(value);
		syncSinglePointBounds(value);
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}

	protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate)
	{
		// Aggregates with no data points are skipped, so they change neither the average, the
		// bounds nor the count.
		if ( typedAggregate.getDataPointCount() != 0 )
		{
			long count = typedAggregate.getDataPointCount();
			int avg = typedAggregate.getValue();
			long min = typedAggregate.getMinimumAsLong();
			long max = typedAggregate.getMaximumAsLong();
			getRunningAverage().combineValue(avg,count,min,max);
			syncAggregateBounds(typedAggregate);	
			addToDataPointCountNonSync(typedAggregate.getDataPointCount());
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
	
	/**
	 * Zeroes both bounds and resets the running average, creating it first if it was never used;
	 * reset and reinitialize do exactly the same here.
	 */
	private void whackInternalState()
	{
		directSetIntMinimum(0);
		directSetIntMaximum(0);
		getRunningAverage().reset();
	}	
	
 	/**
 	 * Weighted mean of two integer averages, truncated toward zero. For example, 100 over 3 points
 	 * and 200 over 1 point gives (300 + 200) / 4 = 125.
 	 */
 	private static int fastIntWeightedAverage(int value1,long count1,int value2,long count2)
 	{
 		if ( count1+count2 == 0 )
		{
			// With no counts there is no weight, so the plain mean is used: 10 and 20 give 15.
			return (value1+value2)/2;
		}
 		else if (count1 <= kMaxCount && count2 <= kMaxCount && value1 <= kMaxValue && value2 <= kMaxValue)
 		{
 			return ((value1 * (int)count1) + (value2 * (int)count2))/((int)count1+(int)count2);
 		}
 		else
 		{
 			// Outside the small-number limits the products are taken in double to avoid int
 			// overflow. For example, 40000 over 1 point and 10000 over 3 points gives 70000 / 4 =
 			// 17500.
 			double total = (double)value1 * count1 + (double)value2 * count2;
 			//important to divide double by double rather than by (int) like above
 			total = total / ((double)count1 + (double)count2);
 			return (int)total;
 		}
 	}

	public static IMetricDataValue aggregateByTime(IMetricDataValue pvalue1, IMetricDataValue pvalue2) 
	{
		// These casts throw ClassCastException if either value is not an IntegerTimeslicedValue.
		IntegerTimeslicedValue value1 = (IntegerTimeslicedValue) pvalue1;
		IntegerTimeslicedValue value2 = (IntegerTimeslicedValue) pvalue2;
		
		// If either side has no data, the merged result comes from absentInt instead of averaging.
		if ( value1.dataIsAbsent() || value2.dataIsAbsent() )
		{
			return absentInt(value1, value2);
		}
		else
			
		{
			long count = value1.getDataPointCount() + value2.getDataPointCount();
			int min = Math.min(value1.getMinimum(), value2.getMinimum());
			int max = Math.max(value1.getMaximum(), value2.getMaximum());
			
			int avg = fastIntWeightedAverage(value1.getValue(), value1.getDataPointCount(), 
							value2.getValue(), value2.getDataPointCount());
			// The result spans value1's start to value2's stop, carries no blame stack, and is
			// marked as having data.
			return new IntegerTimeslicedValue(value1.getType(),value1.getStartTimestampInMillis(),
					value2.getStopTimestampInMillis(),null,count,false,avg,min,max);	
		}
	}

}
