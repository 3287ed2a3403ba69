/*
 * Excludes agents by name prefix. A localized name is looked up once at construction, and any
 * agent whose name starts with it is rejected while every other agent is accepted. That one string
 * is the whole state, so serialization, equality and hashing all work on it. The filter returns
 * itself for transaction-trace lookups.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentClusterService;
import com.dorratra.introscope.xml.binding.ProcessSpecifierType;
import com.dorratra.util.text.IStringLocalizer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Matches every agent whose name does not start with the localized
 * calculated-metric virtual agent name.
 */
public class VirtualAgentFilterSpecifier implements IAgentNameSpecifierIgnoringDomain, Externalizable {
    private static final long serialVersionUID = 8319706707080624983L;
    
    /**
     * Null after the no-arg constructor until readExternal runs. Until then writeExternal throws
     * NullPointerException, because writeUTF rejects null.
     */
    private String fVirtualAgentName;
    
    public VirtualAgentFilterSpecifier() {}

    public VirtualAgentFilterSpecifier(IStringLocalizer stringLocalizer) {
        fVirtualAgentName = stringLocalizer.IStringLocalizer_getLocalizedString("Calculated_Metric_Virtual_Agent_Name");
    }

    /**
     * Ignored, so the startsWith test is always case-sensitive.
     */
    @Override
    public void setCaseSensitive(boolean caseSensitive) {
    }

    @Override
    public boolean matchesAgentName(AgentName processToCompare) {
        // Prefix test on the agent name only, without consulting the domain. With virtual name N,
        // an agent named N2 is rejected while M is accepted.
        return !processToCompare.getAgentName().startsWith(fVirtualAgentName);
    }

    @Override
    public String getAgentNameSpecifierURL() {
        return "NOT isVirtualAgent";
    }

    @Override
    public ProcessSpecifierType createProcessSpecifierType() {
        // Always throws, so this filter cannot be converted to the XML ProcessSpecifierType.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeUTF(fVirtualAgentName);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        fVirtualAgentName = in.readUTF();
    }

    @Override
    public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(IAgentClusterService agentClusterService) {
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final VirtualAgentFilterSpecifier other = (VirtualAgentFilterSpecifier) obj;
        return fVirtualAgentName.equals(other.fVirtualAgentName);
    }

    @Override
    public int hashCode() {
        return fVirtualAgentName.hashCode() ;
    }
}
