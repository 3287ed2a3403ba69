/*
 * Adapts a list of exact metrics to the IMetricSpecifier contract by building one
 * BooleanOrMetricSpecifier from them and forwarding matching, rewriting, domain lookup, equality,
 * hashing and serialization to it. The wrapper holds no other state. Case sensitivity cannot be
 * changed through it.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Specifies a boolean OR group of Exact Metric Specifiers using a list of
 * Metrics.
 */
public final class MatchExactMetricSpecifiers implements IMetricSpecifier, Externalizable {
    private static final long serialVersionUID = 6990411200348561082L;
    
    /**
     * The only state. It is null after the no-arg constructor until readExternal assigns it, so
     * any delegating method called before then throws NullPointerException.
     */
    private IMetricSpecifier fSpecifier;

    
    /**
     * Public no-arg constructor that Externalizable needs, so deserialization can create the
     * instance before readExternal fills fSpecifier.
     */
    public MatchExactMetricSpecifiers()
    {
    }
    
    public MatchExactMetricSpecifiers(Metric[] metrics) {
        fSpecifier = new BooleanOrMetricSpecifier(metrics);
    }

    @Override
    public String toString() {
        return fSpecifier.toString();
    }

    @Override
    public boolean matchesMetric(Metric metric) {
        return fSpecifier.matchesMetric(metric);
    }

    @Override
    public boolean matchesAgentMetric(AgentMetric agentMetric) {
        return fSpecifier.matchesAgentMetric(agentMetric);
    }

    @Override
    public boolean matchesAgentName(AgentName process) {
        return fSpecifier.matchesAgentName(process);
    }

    @Override
    public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper) {
        // Returns the inner specifier's result directly, so the rewritten specifier is no longer
        // wrapped in this class.
        return fSpecifier.getNewSpecifierForRenamedAgents(agentMapper);
    }

    @Override
    public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier spec) {
        return fSpecifier.getNewSpecifierForRewrittenDomain(spec);

    }

    @Override
	public IDomainSpecifier getDomainSpecifier() {
        return fSpecifier.getDomainSpecifier();
    }

    @Override
    public void setCaseSensitive(boolean caseSensitive) {
        // The call goes to Assertion.unimplemented with a localized message, and fSpecifier is
        // left untouched.
        Assertion.unimplemented(Messages.getString("MatchExactMetricSpecifiers.ClassCaseSensitivityError_Log"));
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final MatchExactMetricSpecifiers other = (MatchExactMetricSpecifiers) obj;
        // Equality rests entirely on the wrapped specifier, and hashCode below uses the same
        // object, so equal instances hash alike.
        return fSpecifier.equals(other.fSpecifier);
    }
    
    @Override
    public int hashCode() { return fSpecifier.hashCode(); }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes only the inner specifier; readExternal must read back exactly this single object.
        out.writeObject(fSpecifier);
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fSpecifier = (IMetricSpecifier) in.readObject();
    }
}
