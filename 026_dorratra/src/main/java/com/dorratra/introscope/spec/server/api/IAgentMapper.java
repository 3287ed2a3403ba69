/*
 * Declares how agent names and agent name specifiers are rewritten when a specifier is remapped.
 */
package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentName;

public interface IAgentMapper {

	
	public IAgentNameSpecifierIgnoringDomain getRemappedAgentSpecifier(IDomainSpecifier oldDomain, IAgentNameSpecifierIgnoringDomain oldAgent);
	
	public AgentName getRemappedAgentName(AgentName agentName);
	
}
