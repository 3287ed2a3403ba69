package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;

/**
 * An object which, given an {@link AgentMetricPrefix}, can determine if the given prefix is represented
 * by the given object.  For example, if instantiated on the "App1" child of the "SuperDomain" domain,
 * a {@link IAgentMetricPrefixSpecifier} could answer "true" when given the "App1|Servlets" prefix.
 *
 */
public interface IAgentMetricPrefixSpecifier {

	/**
	 * Sets whether or not the object representing this specifier will attempt to compare strings in a case-sensitive manner
	 * @param caseSensitive if <tt>true</tt> this specifier will attempt to compare strings in a case-sensitive manner
	 */
	public void setCaseSensitive(boolean caseSensitive);
	
	/**
	 * @param attribute the candidate {@link AgentMetricPrefix}, typically that for which someone wants to know if this object represents or not.
	 * @return true if the candidate {@link AgentMetricPrefix} is, or is a child of this prefix
	 */
	public boolean matchesAgentMetricPrefix(AgentMetricPrefix attribute);
	
}
