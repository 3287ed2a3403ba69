/*
 * Event object for metric grouping constructs, built by the allocate methods of
 * MetricGroupingManager. Each constructor passes the fixed value 1001 and its own arguments to
 * ThornhillConstructEvent. This class adds only an optional array of matched metrics and getters
 * that cast base values to metric grouping types.
 */
package com.dorratra.introscope.console.thornhill.manager.metricgrouping;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;

public class ThornhillMetricGroupingEvent extends ThornhillConstructEvent<ESEMetricGroupingDescriptor> {

	/**
	 * Fixed so that serialized events stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 8248790171496513888L;
	
	/**
	 * Set only by the constructor that takes a Metric array; it stays null for every other
	 * constructor.
	 */
	private Metric[] fMatchedMetrics = null;
	
	/**
	 * ID-only form, used by the manager for rewind-finished and manager events.
	 */
	public ThornhillMetricGroupingEvent (int thornhill_eventID) 
	{
		super (1001, thornhill_eventID);
	}

	public ThornhillMetricGroupingEvent (int thornhill_eventID, ThornhillMetricGrouping metricgrouping) {
		super (1001, thornhill_eventID, metricgrouping);
	}
	
	public ThornhillMetricGroupingEvent (
			int thornhill_eventID,
			ThornhillMetricGrouping metricgrouping,
			ESEMetricGroupingDescriptor initialMetricGroupingDescriptor) 
	{
		super (1001, 
				thornhill_eventID, metricgrouping, 
				initialMetricGroupingDescriptor);
	}
	
	public ThornhillMetricGroupingEvent (
			int thornhill_eventID,
			ThornhillMetricGrouping metricgrouping,
			ESEMetricGroupingDescriptor currentDescriptor,
			ESEMetricGroupingDescriptor previousDescriptor) 
	{
		super (1001, 
				thornhill_eventID, metricgrouping, 
				currentDescriptor,
				previousDescriptor);
	}
	
	public ThornhillMetricGroupingEvent (
			int thornhill_eventID,
			ThornhillMetricGrouping metricgrouping,
			boolean currentActivationState,
			boolean previousActivationState) 
	{
		super (1001, 
				thornhill_eventID, metricgrouping,
				currentActivationState,
				previousActivationState);
	}
	
	public ThornhillMetricGroupingEvent (
			int thornhill_eventID,
			ThornhillMetricGrouping metricgrouping,
			boolean currentActivationState,
			boolean previousActivationState,
			boolean currentEditableState,
			boolean previousEditableState) 
	{
		super (1001, 
				thornhill_eventID, metricgrouping,
				currentActivationState,
				previousActivationState,
				currentEditableState, 
				previousEditableState);
	}
	/**
	 * The array is stored as given, not copied, so later changes made by the caller show through
	 * getMetrics.
	 */
	public ThornhillMetricGroupingEvent (
			int thornhill_eventID,
			ThornhillMetricGrouping metricgrouping,
			Metric[] metrics) 
	{
		super (1001, 
				thornhill_eventID, metricgrouping);
		fMatchedMetrics = metrics;
	}
	
	public ESEMetricGroupingID getMetricGroupingID () {return (ESEMetricGroupingID)getConstructID();}
	
	public ESEMetricGroupingDescriptor getCurrentESEMetricGroupingDescriptor () {return getCurrentESEDescriptor();}
	public ESEMetricGroupingDescriptor getPreviousESEMetricGroupingDescriptor ()  {return getPreviousESEDescriptor();}
	
	public ThornhillMetricGrouping getThornhillMetricGrouping () {return (ThornhillMetricGrouping)getThornhillConstruct();}


	/**
	 * Returns the stored array itself, or null when the event was not built with metrics.
	 */
	public Metric[] getMetrics() {
		return fMatchedMetrics;
	}

}
