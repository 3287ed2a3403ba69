/*
 * Tracks the status of one AgentMetric used in an alert, together with the metric value string
 * recorded as triggering a status change. copy() builds a snapshot that shares the AgentMetric
 * reference but gets its own StatusData, so status updates on the copy do not reach the original.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.io.Serializable;

/**
 * Encapsulates information about status of a Metric used in an alert.
 */
public class MetricDefnSnapshot implements Serializable
{
	private static final long serialVersionUID = 648174534041285357L;
	private StatusData metricStatus;
	private String metricValueTriggeringStatusChange;
	
	//Used by copy()
	private MetricDefnSnapshot() 
	{
		
	}
	
	/**
	 * @param metric the metric whose status is tracked
	 */
	public MetricDefnSnapshot(AgentMetric metric) 
	{
		this.setAgentMetric(metric);
		metricStatus = new StatusData();
		// Starts as an empty string rather than null, so callers that read it before any set still
		// get a non-null value.
		metricValueTriggeringStatusChange= "";
	}
	
	public MetricDefnSnapshot copy()
	{
		MetricDefnSnapshot metricDefnStatus = new MetricDefnSnapshot();
		// The AgentMetric reference is shared with the original, not duplicated.
		metricDefnStatus.setAgentMetric(this.getAgentMetric());
		metricDefnStatus.setMetricValueTriggeringStatusChange(this.getMetricValueTriggeringStatusChange());
		metricDefnStatus.setMetricStatus( this.getMetricStatus().copy() );
		
		return metricDefnStatus;
		
	}
	
	private void setAgentMetric(AgentMetric agentMetric)
	{
		this.agentMetric = agentMetric;
	}

	private AgentMetric agentMetric;
	
	public AgentMetric getAgentMetric()
	{
		return agentMetric;
	}
	
	/**
	 * Both attribute getters delegate to the stored AgentMetric and throw NullPointerException if
	 * the snapshot was constructed with null.
	 */
	public String getMetricAttributeURL()
	{
		return agentMetric.getAttributeURL();
	}

	public String getMetricAttributeName()
	{
		return agentMetric.getAttributeName();
	}

	public StatusData getMetricStatus()
	{
		return metricStatus;
	}

	public void setMetricStatus(StatusData metricStatus)
	{
		this.metricStatus = metricStatus;
	}

	public String getMetricValueTriggeringStatusChange()
	{
		return metricValueTriggeringStatusChange;
	}

	public void setMetricValueTriggeringStatusChange(String metricValueTriggeringStatusChange)
	{
		this.metricValueTriggeringStatusChange = metricValueTriggeringStatusChange;
	}
}
