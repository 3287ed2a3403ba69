/*
 * Builds a MetricSpecifier for one named metric under a given prefix on exactly one agent, with
 * the domain fixed to that agent's own domain.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;

public final class MatchMetricNameSpecifier extends MetricSpecifier{
    private static final long serialVersionUID = 4012675367249951235L;

    public MatchMetricNameSpecifier(AgentName agentName, AgentMetricPrefix prefix, String metricName) {
        super(  new MatchExactDomainSpecifier(agentName.getDomain()),
                new MatchExactAgentNameSpecifier(agentName), 
                new MatchAgentMetricNameSpecifier(prefix, metricName));
    }
    
    /**
     * No-arg constructor for Externalizable deserialization; the inherited readExternal fills the
     * three fields.
     */
    public MatchMetricNameSpecifier() {
    }
}
