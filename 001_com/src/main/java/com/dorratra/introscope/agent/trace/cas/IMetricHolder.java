package com.dorratra.introscope.agent.trace.cas;

import java.util.Iterator;

/**
 * Holds the metrics of a transaction element with the repositories that gather them.
 */
public interface IMetricHolder extends ISharedMetricHolder {

	/**
	 * Iterates Map.Entry objects: the key is the IRepository, the value the AgentMetric[] it
	 * gathers for. Null or empty when there are none.
	 */
	Iterator getMetrics();
}
