package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.TimestampedDataSet;
import com.dorratra.wilyassert.Assertion;

/** 
 * 
 * A class to generate data sets that represent time series of 
 * double values from a bound metric. Each 
 * point in this series is a metric value extracted from a 
 * timesliced list.  
 *
 */
public class TimeslicedBoundMetricsDataSet extends TimestampedDataSet {
	
	//**************************************************** fields ****************************************
	
	private FullMetricOrderedSet fFullMetricOrderedSet;
	
	// **************************************************** constructor methods ****************************************
	
	public TimeslicedBoundMetricsDataSet(FullMetricOrderedSet fullMetricOrderedSet, 
	    long initialDataSetWindowStart,
		int dataSetWindowLength,
		long quantum,
		double holeValue)
	{
		// The parent must be constructed before initialize, because setFullMetricOrderedSet
		// resizes the parent's series.
		super(initialDataSetWindowStart, dataSetWindowLength, quantum, holeValue);
		initialize(fullMetricOrderedSet);
	}
	
	//**************************************************** 
	
	/**
	 * @orders Creates an empty FullMetricOrderedSet.
	 */
	public TimeslicedBoundMetricsDataSet(long initialDataSetWindowStart, int dataSetWindowLength, long quantum, double holeValue)
	{
		super(initialDataSetWindowStart, dataSetWindowLength, quantum, holeValue);
		initialize(null);
	}
	
	//**************************************************** 
	
	private void initialize(FullMetricOrderedSet fullMetricOrderedSet)
	{
		// A null set becomes an empty one with zero series.
		setFullMetricOrderedSet(fullMetricOrderedSet);
	}
	
	//**************************************************** public methods ****************************************
	
	/**
	 * @capabilities Adds a full timesliced binding to the series.
	 * @throws MetricNotFoundException Invoked when we try to add a bound metric to the TimestampedBoundMetricsDataSet 
	 * and this does not belong in this TimestampedBoundMetricsDataSet. 
	 */
	public void addDataPointForFullTimeslicedBinding(MetricData fullTimeslicedBinding) throws MetricNotFoundException 
	{
		Assertion.wilyAssert(fullTimeslicedBinding!=null);
		Assertion.wilyAssert(fullTimeslicedBinding.getMetric()!=null);
		Assertion.wilyAssert(fullTimeslicedBinding.getDataValue()!=null);
		
		// The series index is resolved first, so an unknown metric throws before any point is
		// added. The stop time is truncated to whole seconds, e.g. 61999 ms gives 61.
		this.addTimestampedDataPoint(this.getSeriesIndexForFullMetric(fullTimeslicedBinding.getMetric()), 
									fullTimeslicedBinding.getDataValue().getStopTimestampInMillis() / 1000L, 
									getNumericalValue(fullTimeslicedBinding)
		);
	}

	//**************************************************** 
	
	public void setFullMetricOrderedSet(FullMetricOrderedSet fullMetricOrderedSet)
	{
		// Replaces the ordered set with a copy of the given one (or an empty one) and sizes the series to match
		fFullMetricOrderedSet = (fullMetricOrderedSet==null ? new FullMetricOrderedSet() : fullMetricOrderedSet.copy());
				
		// The series count always equals the set's element count, so the index from
		// getSeriesIndexForFullMetric addresses a valid series.
		setNumSeries(fFullMetricOrderedSet.getElementCount());
	}

	//**************************************************** 
	
	private FullMetricOrderedSet getFullMetricOrderedSet()
	{
		return fFullMetricOrderedSet;
	}
	
	//**************************************************** 
	
	public Metric getFullMetricAtIndex(int index)
	{
		return getFullMetricOrderedSet().getFullMetricAtIndex(index);
	}
	
	@Override
	public void bringToFront(int index)
	{
		// Moves the parent series and the metric set by the same index, so a metric's index keeps
		// pointing at its own series.
		super.bringToFront(index);
		fFullMetricOrderedSet.bringToFront(index);
	}
	
	@Override
	public void sendToBack(int index)
	{
		super.sendToBack(index);
		// Moves both orderings by the same index, as in bringToFront.
		fFullMetricOrderedSet.sendToBack(index);
	}
	
	//**************************************************** 
	
	public int getSeriesIndexForFullMetric(Metric fullMetric) throws MetricNotFoundException
	{
		return getFullMetricOrderedSet().getIndexOfFullMetric(fullMetric);
	}
	
	//**************************************************** protected methods ****************************************

	protected double getNumericalValue(MetricData fullTimeslicedBinding)
	{
		IMetricDataValue fullTimeslicedValue = fullTimeslicedBinding.getDataValue();
		Assertion.wilyAssert(fullTimeslicedValue!=null);
		// The hole value given to the constructor is passed to getValueAsDouble.
		return fullTimeslicedValue.getValueAsDouble(getHoleValue());
	}
}
