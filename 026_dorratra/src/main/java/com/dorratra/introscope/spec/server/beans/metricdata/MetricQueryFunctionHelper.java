package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.TopNFilter;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class MetricQueryFunctionHelper {

	public MetricQueryFunctionHelper() {
		super();
	}

	/**
	 * This gives queries the ability to manipulate the query data
	 * using algorithms that you plug into the query.
	 * @param theData
	 * @param queryFunction
	 */
	public static ITimeslicedResultSet[] performQueryFunction(ITimeslicedResultSet[] theData, IMetricQueryFunction queryFunction) {

		if(queryFunction == null)
		{
			return theData;
		}
		else
		{
			ITimeslicedResultSet[] newData = new TimeslicedResultSet[theData.length];
			for(int i = 0; i < newData.length; i++)
			{
				newData[i] = new TimeslicedResultSet(theData[i].getTimeMarker(),
						theData[i].getPeriod(), theData[i].getTotalMatchedCount(),
						theData[i].getClampedCount(),
						queryFunction.handleData(theData[i]));
			}
			return newData;
		}
	}

	public static void processBlob(Metric metric, IDataBlob blob, NormalizedQueryTime queryTime, int totalCount, int clampedCount, TreeMap<Long, ITimeslicedResultSet> treeMap)
	{
		if (!blob.hasData())
		{
			return;
		}
		long quantizedPeriod = queryTime.getQuantizedPeriod();
		long quantizedStart = queryTime.getStartTime();
		long quantizedStop = queryTime.getEndTime();
		List<IMetricDataValue> valueIterator = blob.getMetricDataValues(quantizedStart, quantizedStop);
		Iterator<IMetricDataValue> it = valueIterator.iterator();
		while(it.hasNext())
		{
			IMetricDataValue value = (IMetricDataValue) it.next();
			long rawDataPeriod = value.getStopTimestampInMillis() - value.getStartTimestampInMillis();
			long timesliceEndTime;
			// if the raw data period is less than the quantized period
			if (rawDataPeriod < quantizedPeriod)
			{
				// snap the endtime to the timeslice within which it falls
				long timesliceIndex = (value.getStopTimestampInMillis() - quantizedStart - 1) / quantizedPeriod;
				timesliceEndTime = (timesliceIndex * quantizedPeriod) + quantizedStart + quantizedPeriod;
			}
			else
			{
				// just use the natural end time for the timeslice
				timesliceEndTime = value.getStopTimestampInMillis();
			}
			Long index = new Long(timesliceEndTime);
			TimeslicedResultSet resultSet = (TimeslicedResultSet)treeMap.get(index);
			if (resultSet == null)
			{
				// if the end time is beyond the requested range ( in the case of startTime = endTime ), reset the endTime to the aligned endtime.
				long period;
				if (timesliceEndTime > quantizedStop)
				{
					period = quantizedPeriod + quantizedStop - timesliceEndTime;
					timesliceEndTime = quantizedStop;
				}
				else
				{
					period = Math.max(rawDataPeriod, quantizedPeriod);
				}

				// at least one 15 second timeslice, aligned to 15 seconds
				period = Math.max(period, 15000L);
				period = (period / 15000L) * 15000L;
				resultSet = new TimeslicedResultSet( new TimeMarker(timesliceEndTime,
						(timesliceEndTime / 15000L),
						15),
						Frequency.getFrequencyInMillis(period), false);
				resultSet.setTotalCount(totalCount);
				resultSet.setClampedCount(clampedCount);
				treeMap.put(index, resultSet);
			}
			MetricData metricData = new MetricData(metric, resultSet.getPeriod(), value);
			try
			{
				resultSet.addTimeAggregatedData(metricData);
			}
			catch (ESEException e)
			{
				// shouldn't happen
			}
		}
	}
	
	public static ITimeslicedResultSet[] getResults(TreeMap<Long, ITimeslicedResultSet> treeMap, TopNFilter filter, int clampedCount)
	{
		TimeslicedResultSet[] results = (TimeslicedResultSet[])(treeMap.values().toArray(new TimeslicedResultSet[treeMap.size()]));
		if (filter != null)
		{
			for (TimeslicedResultSet entry : results)
			{
				entry.setFilter( filter );
			}
		}
		if (clampedCount != Integer.MAX_VALUE)
		{   
			for (TimeslicedResultSet entry : results)
			{
				entry.setClampedCount(clampedCount);
			}
		}
		for (TimeslicedResultSet entry : results)		
		{
			entry.harvestTimeDataAndMarkTimesliceHarvested(entry.getStopTime());
		}
		return results;
	}
}
