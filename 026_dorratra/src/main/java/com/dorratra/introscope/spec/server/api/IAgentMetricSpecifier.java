package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentMetric;

public interface IAgentMetricSpecifier {
	
	/**
	 * Sets whether or not string matching will be done in a case-sensitive manner.
	 * 
	 * @param caseSensitive true if matching will be done in a case sensitive manner
	 */
	public void setCaseSensitive(boolean caseSensitive);

	/**
	 * Tests whether the given agent metric is selected, under the current case-sensitivity
	 * setting.
	 */
	public boolean matches(AgentMetric agentMetric);
	
}
