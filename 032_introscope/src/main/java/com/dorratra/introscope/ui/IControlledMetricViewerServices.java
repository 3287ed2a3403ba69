package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.metric.Frequency;

/**
 * An interface expressing how to control a MetricViewer.
 */
public interface IControlledMetricViewerServices
{
	/**
	 * Returns true if the viewer should allow live viewing of metrics.
	 */
	public boolean IControlledMetricViewerServices_allowLiveViewing();
	
	/**
	 * Returns the Frequency at which live data should be fetched.
	 */
	public Frequency IControlledMetricViewerServices_getLiveFrequency();

	/**
	 * Returns true is the live Frequency to be used when viewing data has been overridden with a user
	 * preference.
	 */
	public boolean IControlledMetricViewerServices_liveFrequencyOverridden();
	
	/**
	 * Returns the Frequency at which historical data should be fetched.
	 */
	public Frequency IControlledMetricViewerServices_getHistoricalFrequency();
	
	/**
	 * Returns true if the viewer should allow sorting and filtering operations
	 */
	public boolean IControlledMetricViewerServices_allowSortingAndFiltering();
}
