/*
 * Answers a metric viewer's control questions with constants: live viewing and sorting/filtering
 * are allowed, the live frequency is not overridden, and no frequencies are supplied.
 */
package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.wilyassert.Assertion;

/**
 * Default viewer services that allow live viewing, sorting and filtering.
 */
public class DefaultControlledMetricViewerServices implements IControlledMetricViewerServices
{
	public boolean IControlledMetricViewerServices_allowLiveViewing()
	{
		return true;
	}

	public Frequency IControlledMetricViewerServices_getLiveFrequency()
	{
		// Callers must take the live frequency from the viewing data, so this flags the call and
		// then returns null.
		Assertion.unimplemented("Can't get live frequency from me - get it from viewing data");
		return null;
	}

	public boolean IControlledMetricViewerServices_liveFrequencyOverridden()
	{
		return false;
	}

	public Frequency IControlledMetricViewerServices_getHistoricalFrequency()
	{
		return null;
	}
	
	public boolean IControlledMetricViewerServices_allowSortingAndFiltering()
	{
		return true;
	}
}
