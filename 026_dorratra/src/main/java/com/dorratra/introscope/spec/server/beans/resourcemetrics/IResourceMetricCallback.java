package com.dorratra.introscope.spec.server.beans.resourcemetrics;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Calls when the path of a resource metric has been resolved.
 *
 */
public interface IResourceMetricCallback 
extends ICallback {

	/**
	 * The Reverse Resource Metric lookup has internally resolved the properties and
	 * optionally children of a resource metric resource path to a more coherant and concise
	 * path. The path is a path that would have been published if the agent was able to
	 * produce the path on its own.
	 * 
	 * @param metric new metric information
	 */
	public void updateReverseResourceMetricPath(
	    final AgentMetric metric )
	throws ConnectionException;
    
}
