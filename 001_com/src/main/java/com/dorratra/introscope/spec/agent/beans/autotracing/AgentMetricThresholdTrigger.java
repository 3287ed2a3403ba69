/*
 * Holds a trigger that pairs a metric key, built from a metric's attribute URL and type, with an
 * elapsed-time threshold, and is Java-serializable as a whole. Equality and hash use only the key.
 * Two triggers on the same metric with different thresholds are therefore equal and collide in
 * hash-based collections.
 */
package com.dorratra.introscope.spec.agent.beans.autotracing;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetric.AgentMetricKey;

import java.io.Serializable;

public class AgentMetricThresholdTrigger implements IAutoTracingTrigger, Serializable {
	private static final long serialVersionUID = 5481867891373658614L;
	/**
	 * Final and set by every constructor. The key-taking constructor and the copy constructor
	 * share the given key object rather than building a new one.
	 */
	private final AgentMetricKey fKey;
	private long fElapsedTimeThreshold;
	
	/**
	 * Leaves the threshold at its default of 0.
	 */
	public AgentMetricThresholdTrigger (AgentMetric metric) {
		fKey=new AgentMetricKey(metric.getAttributeURL(),metric.getAttributeType());
	}

	public AgentMetricThresholdTrigger (AgentMetric metric, long elapsedTimeThreshold) {
		fKey=new AgentMetricKey(metric.getAttributeURL(),metric.getAttributeType());
		fElapsedTimeThreshold = elapsedTimeThreshold;
	}

	public AgentMetricThresholdTrigger(AgentMetricKey key, long elapsedTimeThreshold) {
		fKey=key;
		fElapsedTimeThreshold = elapsedTimeThreshold;
	}

	/**
	 * Builds the key from the given URL with a fixed attribute type of 15.
	 */
	public AgentMetricThresholdTrigger(String url, long elapsedTimeThreshold) {
		fKey=new AgentMetricKey(url,15);
		fElapsedTimeThreshold = elapsedTimeThreshold;
	}

	public AgentMetricThresholdTrigger(AgentMetricThresholdTrigger orig) {
		fKey=orig.fKey;
		fElapsedTimeThreshold = orig.fElapsedTimeThreshold;
	}

	public long getElapsedTimeThreshold() {
		return fElapsedTimeThreshold;
	}
	
	public void setElapsedTimeThreshold(long elapsedTimeThreshold) {
		fElapsedTimeThreshold = elapsedTimeThreshold;
	}
	
	/**
	 * Consistent with equals, which ignores the threshold.
	 */
	@Override
	public int hashCode() {
		return fKey.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AgentMetricThresholdTrigger other = (AgentMetricThresholdTrigger) obj;
		if (fKey == null) {
			if (other.fKey != null) 
				return false;
		} else if (!fKey.equals(other.fKey))
			return false;
		return true;
	}
	
	public AgentMetricKey getMetricKey () {
		return fKey;
	}

	@Override
	public String toString() {
		return new StringBuilder("AgentMetricThresholdTrigger [fMetric=").append(fKey).append(", fElapsedTimeThreshold=").append(
				fElapsedTimeThreshold).append("]").toString();
	}
	
	
}
