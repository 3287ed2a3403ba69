/*
 * Chooses and builds the IGatherer for a metric by decoding its integer type cookie with
 * TypeInquisitor, and uses those gatherers to merge two metric values across time or across space.
 * The three factory methods walk the same decision tree: constant first, then integer, long and
 * string kinds. They differ mainly in which gatherer they pick for fluctuating and monotonic
 * counters. aggregateByTime calls a gatherer class's static aggregateByTime where one exists, and
 * otherwise builds a time-aggregating gatherer, feeds it both values and harvests it. A fixed
 * array of 256 maps, filled once at class load, is handed out by a hash of a string key.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.InternalException;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A factory class for gatherers We pick the appropriate gatherer based on the 
 * type cookie for the metric.  The metric type cookie is passed
 * into the gatherer so that it can check compatibility before accepting a value. 
 */
public class GathererFactory
{
	
	/**
	 * The map count is 2 to this power, so 8 gives 256 maps, and the mask derived from it is 255,
	 * which confines any masked hash to 0..255.
	 */
	private static final int kPowerOfTwoForMapCount = 8;
	private static final int kMetricGroupMapCount = (int)java.lang.Math.pow(2,kPowerOfTwoForMapCount);
	private static final int kMask = kMetricGroupMapCount - 1;
	
	/**
	 * Each slot is a raw HashMap shared by every key whose getIndex lands on it; the array is
	 * public and is filled in the static block before any lookup can run.
	 */
	public static Map BlameStackSnapshotCache[] = new HashMap[kMetricGroupMapCount]; 
	
	static
	{
		// Every slot is populated at class load, so getBlameStackSnapshotCache never hands back a
		// null slot for an index from getIndex.
		for(int i=0;i<kMetricGroupMapCount;i++)
			BlameStackSnapshotCache[i] = new HashMap();
	}
	
	private GathererFactory()
	{
		//it's a factory class
	}
	
	/**
	 * Same as newGathererByType(int, long).
	 */
	@Deprecated
	public static IGatherer newGathererByTypeSafe(int esetypeCookieAsInt,long startTimestamp)
	{
		return newGathererByType(esetypeCookieAsInt, startTimestamp);
	}
	
	/**
	 * The flag and the initial value are ignored; the gatherer is built from the cookie and start
	 * time alone.
	 */
	@Deprecated
	public static IGatherer newGathererByType(int esetypeCookieAsInt,long startTimestamp,boolean dataIsInitiallyPresent,ATimeslicedValue initialValue) throws IncompatibleTypesException
	{
		return newGathererByType(esetypeCookieAsInt, startTimestamp);
	}
	
	/**
	 * Builds the general-purpose gatherer. Constants get a constant gatherer of their value kind,
	 * changing integer and long types are split by counter kind, and changing strings get the
	 * every-event gatherer. Any cookie the tree does not match raises InternalException, which
	 * must be unchecked since this method declares no throws clause.
	 */
	public static IGatherer newGathererByType(int esetypeCookieAsInt,long startTimestamp)
	{
		TypeInquisitor inquisitor = new TypeInquisitor(esetypeCookieAsInt);
		
		// Constant is tested before the value kind, so a constant integer never reaches the
		// integer counter branches below.
		if ( inquisitor.isConstant() )
		{
			if ( inquisitor.isString() )
			{
				return new StringConstantGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isInteger() )
			{
				return new IntegerConstantGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isLong() )
			{
				return new LongConstantGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else
			{
				throw new InternalException("unsupported type in newGathererByType");
			}
		}
		else if ( inquisitor.isInteger() )
		{
			if ( inquisitor.isFluctuatingCounter() )
			{
				// Only integer fluctuating counters have this split: those that also aggregate
				// additively get the aggregating variant, while the long branch always gets the
				// plain fluctuating gatherer.
				if (inquisitor.isAdditiveAggregator())
					return  new IntegerAggregatingFluctuatingCounterGatherer(esetypeCookieAsInt,startTimestamp);
				return  new IntegerFluctuatingCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isDuration() || inquisitor.isPercentage() )
			{
				// Durations and percentages share the averaging gatherer in every factory method.
				return new IntegerAverageGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isRate() )
			{
				return new RateGatherer(esetypeCookieAsInt,startTimestamp);				
			}
			else if ( inquisitor.isSaturation() )
			{
				return new IntegerMaxGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isMonotonicallyIncreasingCounter() ||  inquisitor.isTimestamp())
			{
				return new IntegerMonotonicallyIncreasingCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else
			{
				throw new InternalException("unsupported changing integer type in newGathererByType");
			}			
		}
		else if ( inquisitor.isLong() )
		{
			if ( inquisitor.isFluctuatingCounter() )
			{
				return new LongFluctuatingCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isDuration() || inquisitor.isPercentage() )
			{
				return new LongAverageGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isIntervalCounter() )
			{
				return new IntervalCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isMonotonicallyIncreasingCounter() ||  inquisitor.isTimestamp())
			{
				return new LongMonotonicallyIncreasingCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isCumulativeCounter() )
			{	
				return new CumulativeCounterGatherer(esetypeCookieAsInt,startTimestamp);			
			}
			else
			{
				throw new InternalException("unsupported changing long type in newGathererByType");
			}
		}
		else if ( inquisitor.isString() )
		{
			return new StringEveryEventGatherer(esetypeCookieAsInt,startTimestamp);
		}
		else
		{
			throw new InternalException("unsupported changing type in newGathererByType");
		}
	}
	
	/**
	 * The flag is ignored; only the cookie and start time matter.
	 */
	@Deprecated
	public static IGatherer newTimeAggregatingGathererByType(int esetypeCookieAsInt,long startTimestamp,boolean dataIsInitiallyPresent)
	{
		return newTimeAggregatingGathererByType(esetypeCookieAsInt, startTimestamp);
	}
	
	/**
	 * Same tree as newGathererByType except for fluctuating counters, which get a min or max
	 * gatherer chosen by isTimeAggregatingByMin instead of a counter gatherer. The exception
	 * messages here also carry the cookie.
	 */
	public static IGatherer newTimeAggregatingGathererByType(int esetypeCookieAsInt,long startTimestamp)
	{
		TypeInquisitor inquisitor = new TypeInquisitor(esetypeCookieAsInt);
		
		if ( inquisitor.isConstant() )
		{
			if ( inquisitor.isString() )
			{
				return new StringConstantGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isInteger() )
			{
				return new IntegerConstantGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isLong() )
			{
				return new LongConstantGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else
			{
				throw new InternalException("unsupported type in newGathererByType " + esetypeCookieAsInt);
			}
		}
		else if ( inquisitor.isInteger() )
		{
			if ( inquisitor.isFluctuatingCounter() )
			{
				if ( inquisitor.isTimeAggregatingByMin() )
					 return new IntegerFluctuatingMinGatherer(esetypeCookieAsInt,startTimestamp);
				return new IntegerFluctuatingMaxGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isDuration() || inquisitor.isPercentage() )
			{
				return new IntegerAverageGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isRate() )
			{
				return new RateGatherer(esetypeCookieAsInt,startTimestamp);				
			}
			else if ( inquisitor.isSaturation() )
			{
				return new IntegerMaxGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isMonotonicallyIncreasingCounter() ||  inquisitor.isTimestamp())
			{
				return new IntegerMonotonicallyIncreasingCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else
			{
				throw new InternalException("unsupported changing integer type in newGathererByType " + esetypeCookieAsInt);
			}			
		}
		else if ( inquisitor.isLong() )
		{
			if ( inquisitor.isFluctuatingCounter() )
			{
				if ( inquisitor.isTimeAggregatingByMin() )
					 return new LongFluctuatingMinGatherer(esetypeCookieAsInt,startTimestamp);
				return new LongFluctuatingMaxGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isDuration() || inquisitor.isPercentage() )
			{
				return new LongAverageGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isIntervalCounter() )
			{
				return new IntervalCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isMonotonicallyIncreasingCounter() ||  inquisitor.isTimestamp())
			{
				return new LongMonotonicallyIncreasingCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isCumulativeCounter())
			{
				return new CumulativeCounterGatherer(esetypeCookieAsInt,startTimestamp);		
			}
			else
			{
				throw new InternalException("unsupported changing long type in newGathererByType " + esetypeCookieAsInt);
			}
		}
		else if ( inquisitor.isString() )
		{
			return new StringEveryEventGatherer(esetypeCookieAsInt,startTimestamp);
		}
		else
		{
			throw new InternalException("unsupported changing type in newGathererByType " + esetypeCookieAsInt);
		}
	}
	
	/**
	 * The flag is ignored; only the cookie and start time matter.
	 */
	@Deprecated
	public static IGatherer newSpaceAggregatingGathererByType(int esetypeCookieAsInt,long startTimestamp,boolean dataIsInitiallyPresent) throws IncompatibleTypesException
	{
		return newSpaceAggregatingGathererByType(esetypeCookieAsInt, startTimestamp);
	}
	
	/**
	 * Space-aggregating variant: integer fluctuating counters, integer monotonic counters and
	 * timestamps, and long fluctuating counters all get summing gatherers. Long monotonic counters
	 * keep the monotonic gatherer.
	 */
	public static IGatherer newSpaceAggregatingGathererByType(int esetypeCookieAsInt,long startTimestamp)
	{
		TypeInquisitor inquisitor = new TypeInquisitor(esetypeCookieAsInt);
		
		if ( inquisitor.isConstant() )
		{
			if ( inquisitor.isString() )
			{
				return new StringConstantGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isInteger() )
			{
				return new IntegerConstantGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isLong() )
			{
				return new LongConstantGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else
			{
				throw new InternalException("unsupported constant type in newGathererByType");
			}
		}
		else if ( inquisitor.isInteger() )
		{
			if ( inquisitor.isFluctuatingCounter() )
			{
				return new IntegerSummingGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isDuration() || inquisitor.isPercentage() )
			{
				return new IntegerAverageGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isRate() )
			{
				return new RateGatherer(esetypeCookieAsInt,startTimestamp);				
			}
			else if ( inquisitor.isSaturation() )
			{
				return new IntegerMaxGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isMonotonicallyIncreasingCounter() ||  inquisitor.isTimestamp())
			{
				return new IntegerSummingGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else
			{
				throw new InternalException("unsupported changing integer type in newGathererByType");
			}			
		}
		else if ( inquisitor.isLong() )
		{
			if ( inquisitor.isFluctuatingCounter() )
			{
				return new LongSummingGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isDuration() || inquisitor.isPercentage() )
			{
				return new LongAverageGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isIntervalCounter() )
			{
				return new IntervalCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else if ( inquisitor.isMonotonicallyIncreasingCounter() ||  inquisitor.isTimestamp())
			{
				return new LongMonotonicallyIncreasingCounterGatherer(esetypeCookieAsInt,startTimestamp);
			}
			else
			{
				// This chain has no cumulative-counter branch, so a long cumulative counter that
				// matches none of the checks above reaches this exception.
				throw new InternalException("unsupported changing long type in newGathererByType");
			}
		}
		else if ( inquisitor.isString() )
		{
			return new StringEveryEventGatherer(esetypeCookieAsInt,startTimestamp);
		}
		else
		{
			throw new InternalException("unsupported changing type in newGathererByType");
		}
	}
	
	/**
	 * Merges two values with a freshly built time-aggregating gatherer chosen from value1's type
	 * only. The gatherer starts at value1's start and is harvested at value2's stop, so the result
	 * covers both intervals when value1 is the earlier one. acceptValueNonSync may throw
	 * IncompatibleTypesException for a mismatched value2, and it propagates to the caller.
	 */
	private static IMetricDataValue genericAggregateByTime(IMetricDataValue value1, IMetricDataValue value2) throws IncompatibleTypesException
	{
		IGatherer gatherer = newTimeAggregatingGathererByType(value1.getType(), value1.getStartTimestampInMillis());
		gatherer.acceptValueNonSync(value1);
		gatherer.acceptValueNonSync(value2);
		return gatherer.harvestAndAbandonNonSync(value2.getStopTimestampInMillis());
	}
	
	/**
	 * Same accept-accept-harvest sequence as genericAggregateByTime, but with the gatherer chosen
	 * by newSpaceAggregatingGathererByType.
	 */
	private static IMetricDataValue genericAggregateBySpace(IMetricDataValue value1, IMetricDataValue value2) throws IncompatibleTypesException
	{
		IGatherer gatherer = newSpaceAggregatingGathererByType(value1.getType(), value1.getStartTimestampInMillis());
		gatherer.acceptValueNonSync(value1);
		gatherer.acceptValueNonSync(value2);
		return gatherer.harvestAndAbandonNonSync(value2.getStopTimestampInMillis());
	}

	
	/**
	 * Always builds a gatherer; unlike aggregateByTime, there is no static per-type shortcut here.
	 */
	public static IMetricDataValue aggregateBySpace(IMetricDataValue value1, IMetricDataValue value2)throws IncompatibleTypesException
	{
		return genericAggregateBySpace(value1, value2);
	}
	
	/**
	 * Dispatches on value1's type alone. Types whose gatherer class offers a static
	 * aggregateByTime use it directly without building a gatherer. Constants, monotonic counters,
	 * timestamps and changing strings fall back to genericAggregateByTime.
	 */
	public static IMetricDataValue aggregateByTime(IMetricDataValue value1, IMetricDataValue value2)throws IncompatibleTypesException
	{
		TypeInquisitor inquisitor = new TypeInquisitor(value1.getType());
		IMetricDataValue result;
		
		// All three constant kinds take the same generic path; the split only decides which kinds
		// are accepted before the exception.
		if ( inquisitor.isConstant() )
		{
			if ( inquisitor.isString() )
			{
				result = genericAggregateByTime(value1, value2);
			}
			else if ( inquisitor.isInteger() )
			{
				result = genericAggregateByTime(value1, value2);
			}
			else if ( inquisitor.isLong() )
			{
				result = genericAggregateByTime(value1, value2);
			}
			else
			{
				throw new InternalException("unsupported type in newGathererByType");
			}
		}
		else if ( inquisitor.isInteger() )
		{
			if ( inquisitor.isFluctuatingCounter() )
			{
				if ( inquisitor.isTimeAggregatingByMin() )
					result = IntegerFluctuatingMinGatherer.aggregateByTime(value1, value2);
				else
					result = IntegerFluctuatingMaxGatherer.aggregateByTime(value1, value2);
			}
			else if ( inquisitor.isDuration() || inquisitor.isPercentage() )
			{
				result = IntegerAverageGatherer.aggregateByTime(value1, value2);
			}
			else if ( inquisitor.isRate() )
			{
				result = RateGatherer.aggregateByTime(value1, value2);				
			}
			else if ( inquisitor.isSaturation() )
			{
				result = IntegerMaxGatherer.aggregateByTime(value1, value2);
			}
			else if ( inquisitor.isMonotonicallyIncreasingCounter() ||  inquisitor.isTimestamp())
			{
				result = genericAggregateByTime(value1, value2);
			}
			else
			{
				throw new InternalException("unsupported changing integer type in newGathererByType");
			}			
		}
		else if ( inquisitor.isLong() )
		{
			// Monotonic counters and timestamps are tested before fluctuating counters here, the
			// reverse of the order in the factory methods.
			if ( inquisitor.isMonotonicallyIncreasingCounter() ||  inquisitor.isTimestamp())
			{
				result = genericAggregateByTime(value1, value2);
			}
			else if ( inquisitor.isFluctuatingCounter() )
			{
				if ( inquisitor.isTimeAggregatingByMin() )
					result = LongFluctuatingMinGatherer.aggregateByTime(value1, value2);
				else
					result = LongFluctuatingMaxGatherer.aggregateByTime(value1, value2);
			}
			else if ( inquisitor.isDuration() || inquisitor.isPercentage() )
			{
				result = LongAverageGatherer.aggregateByTime(value1, value2);
			}
			else if ( inquisitor.isIntervalCounter() )
			{
				result = IntervalCounterGatherer.aggregateByTime(value1, value2);
			}
			else
			{
				// A long type outside the four branches above, such as a cumulative counter, ends
				// here.
				throw new InternalException("unsupported changing long type in newGathererByType");
			}
		}
		else if ( inquisitor.isString() )
		{
			result = genericAggregateByTime(value1, value2);
		}
		else
		{
			throw new InternalException("unsupported changing type in newGathererByType");
		}
		return result;
	}
	
	/**
	 * Returns the shared map for the key's slot; distinct keys can hash to the same slot, so one
	 * map can hold entries for several keys.
	 */
	public static Map getBlameStackSnapshotCache(String key)
	{
		int index = getIndex(key);
		return BlameStackSnapshotCache[index];
	}

	/**
	 * Drops the low three bits of the hash, then masks to 0..255. For example, a hashCode of 1000
	 * gives 1000 >> 3 = 125, and 125 & 255 = 125. A negative hash such as -8 gives -1, masked to
	 * 255, so the index is never negative. A null key throws NullPointerException.
	 */
	public static int getIndex(String key) {
		return (key.hashCode() >> 3) & kMask;
	}
	

}
