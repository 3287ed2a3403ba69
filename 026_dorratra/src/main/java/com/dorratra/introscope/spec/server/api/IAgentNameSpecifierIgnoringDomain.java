package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentClusterService;
import com.dorratra.introscope.xml.binding.ProcessSpecifierType;

/**
 * Selects agents by name only. IMetricPrefixSpecifier pairs it with a separate IDomainSpecifier
 * when the domain matters.
 */
public interface IAgentNameSpecifierIgnoringDomain {

	/**
	 * Sets whether or not string matching will be done in a case-sensitive manner.
	 * @param caseSensitive true if matching will be done in a case sensitive manner
	 */
	public void setCaseSensitive(boolean caseSensitive);

	/**
	 * Only the agent part is compared here; the domain of the agent name plays no part.
	 */
	public boolean matchesAgentName(AgentName process);

	/**
	 * Gets the URL value for this object, suitable for use in a URL as the agent specifier.
	 */
	public String getAgentNameSpecifierURL();
	/**
	 * Builds the XML binding form of this specifier.
	 */
	public ProcessSpecifierType createProcessSpecifierType();
	/**
	 * Gets the agent specifier to use for transaction traces.
	 * @param clusterService the agent cluster service
	 * @return the specifier for transaction traces
	 */
	public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(IAgentClusterService clusterService);
}
