package com.dorratra.introscope.spec.server.beans.resourcemetrics;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * This class resolves an existing ResourceMetric to a concise path representation
 * of AgentMetric for the ResourceMetric where the trace path is resolved to agent
 * frontends and using properties from that trace.
 */

public interface IReverseResourceMetricLookup 
extends IMessageService 
{
	
	/**
	 * This method will asychronously resolve the resource metric path and
	 * later notify the object specified in rendezvousID as to the new
	 * metric path.
	 * 
	 * @param rendezVousID 	callback to notify with the resolved path
	 * @param 	agentName	name of the agent to limit the search on
	 * @param 	origMetric	original metric source
	 */
	
	public void findResourceMetricSourcePath(
			final ResourceMetricNotification rendezVousID,
			final AgentName agentName,
			final AgentMetric origMetric	) 
	throws ConnectionException;

}
