/*
 * Receives the reverse lookup answer for one resource metric and stores the returned path in the
 * manager. The path is stored under the key given at construction, which ResourceMetricManager
 * sets to the metric's attribute name. closing does nothing.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.IResourceMetricCallback;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public class ReverseResourceMetricNotifier implements IResourceMetricCallback
{
	private ResourceMetricManager fResourceMetricManager;
	private String fKey;
	
	public ReverseResourceMetricNotifier(ResourceMetricManager resourceMetricManager, String key)
	{
		fResourceMetricManager = resourceMetricManager;
		fKey = key;
	}

	public void closing() throws ConnectionException
	{
		// Not used
	}

	/**
	 * @see com.dorratra.introscope.spec.server.beans.resourcemetrics.IResourceMetricCallback#updateReverseResourceMetricPath(AgentMetric)
	 */
	public void updateReverseResourceMetricPath(AgentMetric path) throws ConnectionException
	{
		// Overwrites any earlier path for the same key; the manager clears these paths when a new
		// resource metric query starts.
		fResourceMetricManager.updateReverseResourceMetric(fKey, path);
	}

}
