/*
 * One agent metric within a simple alert, giving its agent, metric, current value and status.
 * AlertUtils builds a Metric from the agent name and agent metric, and keeps only components whose
 * status is at or above a minimum.
 */
package com.dorratra.introscope.server.beans.alert;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

public interface ISimpleAlertComponent
{
	public AgentMetric getAgentMetric();
	
	public AgentName getAgentName();
	
	public Metric getMetric();
	
	public IMetricDataValue getCurrentMetricValue();
	
	/** the current status for this metric's alert */
	public int getCurrentMetricStatus();
	
}
