/*
 * Declares a supplier of agent name specifiers that ignore the domain.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;

public interface IAgentNameSpecifierFactory {
	IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomain();
}
