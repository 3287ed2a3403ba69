/*
 * A MetricSpecifier that ignores agent renaming: getNewSpecifierForRenamedAgents returns the same
 * instance. getRemappedMetricTreeItemSpecifier is inherited and still remaps the agent part
 * through the mapper.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;

public final class NoRemapMetricSpecifier extends MetricSpecifier {
	private static final long serialVersionUID = -3582659014698767150L;

    public NoRemapMetricSpecifier(IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain processSpecifier, IAgentMetricSpecifier metricSpecifier) {
        super(domainSpecifier, processSpecifier, metricSpecifier);
    }

    @Override
    public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper) {
        // Returning this keeps the original agent part, whatever the mapper would produce.
        return this;
    }
}
