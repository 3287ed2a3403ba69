package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;

/**
 * <P>
 * Interface for items that are used in the metric tree. 
 **/
public interface IAgentMetricTreeItem {
	/**
	 * Redeclaring hashCode and equals states that matchers are compared by value, so two matchers
	 * for the same item are equal.
	 */
	public interface IMetricAgentMatcher {
		@Override
		int hashCode();
		@Override
		boolean equals(Object o);
	}

	public abstract AgentName getAgent();

	/**
	 * @return the resource name that this object is interested in.
	 */
	public abstract AgentMetricPrefix getResource();

	public abstract boolean isMetric();

	public abstract IMetricAgentMatcher matchClass();
	
}
