/*
 * Wraps each incoming timesliced result set into a sliding window and returns, per metric, one
 * value aggregated over every set still in the window. handleData appends the new set and drops
 * the oldest ones beyond fWindowSize. It then rebuilds one gatherer per metric, starting at the
 * window's start time, feeds it every value, and harvests it at the window's stop time. Only the
 * window size is externalized, so a deserialized instance begins with an empty window.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.stat.gatherer.GathererFactory;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class WindowAggregatedQueryFunction implements IConstructorExternalizable, IMetricQueryFunction
{
	/**
	 * How many of the most recent result sets are kept; this is the only state written by
	 * writeExternal.
	 */
	private final int fWindowSize;
	/**
	 * Oldest result set first: new sets are added at the tail and trimmed from the head, so
	 * getFirst and getLast bound the window in time.
	 */
	private final LinkedList<ITimeslicedResultSet> fDataList = new LinkedList<ITimeslicedResultSet>();
	
	public WindowAggregatedQueryFunction(int windowSize)
	{
		fWindowSize = windowSize;
	}
	
	/**
	 * Reads the single int that writeExternal writes; the buffered result sets are not restored,
	 * so the first handleData after deserialization aggregates only that one set.
	 */
	public WindowAggregatedQueryFunction(ObjectInput in) throws IOException
	{ 
		fWindowSize = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(fWindowSize);
	}
	
	private void updateDataList(ITimeslicedResultSet incomingData)
	{
		fDataList.add(incomingData);
		// With fWindowSize 3, the fourth call holds four sets and removes the first, leaving sets
		// 2 to 4; a size of 0 empties the list on every call.
		while(fDataList.size() > fWindowSize)
		{
			fDataList.removeFirst();
		}
	}
	
	private long getWindowStartTime()
	{
		// An empty window yields 0 for both bounds, and computeAverage then has no data to build
		// gatherers from.
		if(fDataList.size() == 0)
		{
			return 0l;
		}
		
		ITimeslicedResultSet resultSet = fDataList.getFirst();
		return resultSet.getStartTime();
	}
	
	private long getWindowStopTime()
	{
		if(fDataList.size() == 0)
		{
			return 0l;
		}
		
		ITimeslicedResultSet resultSet = fDataList.getLast();
		return resultSet.getStopTime();		
	}
	
	/**
	 * iterates over all resultSet's and for each metric found in the result set apparends the value to the gatherer. 
	 * Gatherers are indexed via their respective metric objects.
	 * The result is created by walking over all gatherers and putting them together.
	 */
	private MetricData[] computeAverage()
	{
		// The window runs from the start of the oldest buffered set to the stop of the newest;
		// with sets covering 0-15, 15-30 and 30-45, the gatherers start at 0 and are harvested at
		// 45.
		long startTime = getWindowStartTime();
		long stopTime = getWindowStopTime();
		
		//find all metrics and their respective current gatherers
		HashMap<Metric, IGatherer> gatherers = new HashMap<Metric, IGatherer>();
		// Gatherers are created anew on each call, so the result is recomputed from every buffered
		// set rather than updated incrementally.
		for(ITimeslicedResultSet resultSet: fDataList)
		{
			for(MetricData element: resultSet)
			{
				IGatherer gatherer = gatherers.get(element.getMetric());
				
				if(gatherer == null)
				{
					// The gatherer kind follows the metric's attribute type, and the first value
					// seen for a metric decides which gatherer is made.
					gatherer = GathererFactory.newTimeAggregatingGathererByType(element.getMetric().getAttributeType(), startTime); 
					gatherers.put(element.getMetric(), gatherer);
				}
				
				try
				{
					gatherer.acceptValueNonSync(element.getDataValue());
				}
				catch(IncompatibleTypesException e)
				{
					// A value whose type the gatherer cannot accept is rethrown as an unchecked
					// error and aborts the whole computation.
					throw new UnexpectedExceptionError(e);
				}
			}
		}
		
		//now harvest all gatherers
		ArrayList<MetricData> result = new ArrayList<MetricData>(gatherers.size());
		Set<Map.Entry<Metric, IGatherer>> entrySet = gatherers.entrySet();
		for(Map.Entry entry: entrySet)
		{
			Metric metric = (Metric)entry.getKey();
			IGatherer gatherer = (IGatherer)entry.getValue();
			
			// Each metric yields one MetricData at the default system frequency; the array order
			// follows HashMap iteration, not the order of arrival.
			result.add(new MetricData(metric, Frequency.kDefaultSystemFrequency, gatherer.harvestAndReinitializeNonSync(stopTime)));
		}
		
		return (MetricData[])result.toArray(new MetricData[result.size()]);
	}
	
	/**
	 * Each call returns the aggregate over up to fWindowSize sets, including this one, so the
	 * caller gets a fresh windowed result per timeslice.
	 */
	public MetricData[] handleData(ITimeslicedResultSet incomingData)
	{
		updateDataList(incomingData);
		return computeAverage();
	}
}
