package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentName;

/**
 * Selects agents by their {@link AgentName}.
 *
 */
public interface IAgentNameSpecifier {
	
	/**
	 * Returns true if the given agent name is selected by this specifier.
	 */
	public boolean matchesAgentName(AgentName processName);

}
