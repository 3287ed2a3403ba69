/*
 * Models the host machine of an agent as a console tree item with no state beyond its owning agent
 * and host name. Validity, owning manager, gizmo ID and the custom-metric and business-application
 * flags all come straight from that agent, while the displayed names come from the host name. It
 * also builds name specifiers: one matches the agent's name exactly, the other is parsed from the
 * host name.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.AManagedThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 * ThornhillHost
 * <p/>
 * Represents the host that is running the agent
 */
public final class ThornhillHost extends AManagedThornhillItem implements IAgentNameSpecifierFactory
{
    private final ThornhillAgent fOwningAgent;
    private final String fHostName;

    /**
     * Neither argument is checked; most methods dereference the owning agent, so it must not be
     * null.
     */
    public ThornhillHost( ThornhillAgent owningAgent, String hostName )
    {
        fOwningAgent = owningAgent;
        fHostName = hostName;
    }

    @Override
    public int getItemType()
    {
        // The cookie comes from the single host item type, so every host reports the same value.
        return getType().getTypeCookie();
    }

    @Override
    public ItemType getType()
    {
        return HostItemType.kHostItemType;
    }

    @Override
    public String getImageKey()
    {
        return "Host_Image";
    }

    /*
     * Underlying agent has same validity
     */
    @Override
    public boolean isValid()
    {
        return fOwningAgent.isValid();
    }

    @Override
    public String getFullName()
    {
        // Full and simple names both return the host name unchanged.
        return getSimpleName();
    }

    @Override
    public String getSimpleName()
    {
        return getHostName();
    }

    @Override
    protected AThornhillConsoleManager getOwningManager()
    {
        return fOwningAgent.getOwningAgentManager();
    }

    /**
     * @return the owning thornhill agent
     */
    public ThornhillAgent getOwningThornhillAgent()
    {
        return fOwningAgent;
    }

    public AgentManager getOwningAgentManager()
    {
        return fOwningAgent.getOwningAgentManager();
    }

    public String getHostName()
    {
        return fHostName;
    }

    @Override
    public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomain()
    {
        // Uses the owning agent's name, not the host name, unlike getNewAgentNameSpecifier.
        return new MatchExactAgentNameSpecifier( getOwningThornhillAgent().getAgentName() );
    }

    public OldMetricSpecifier getNewMetricSpecifier()
    {
        // Pairs the host-name specifier with a specifier matching any domain, so the domain does
        // not narrow the match.
        return new OldMetricSpecifier( DomainSpecifier.getMatchAnyDomainSpecifier(), getNewAgentNameSpecifier() );
    }

    public AgentNameSpecifierIgnoringDomain getNewAgentNameSpecifier()
    {
        try
        {
            return AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier( true, getHostName() );
        }
        catch ( BadlyFormedNameException e )
        {
            // A host name the parser rejects surfaces as the unchecked InternalException instead
            // of the checked one, so callers need not declare it.
            throw new InternalException();
        }
    }

    public boolean isCustomMetricAgent()
    {
        return fOwningAgent.isCustomMetricAgent();
    }

    public boolean isBusinessApplicationMetricAgent()
    {
        return fOwningAgent.isBusinessApplicationMetricAgent();
    }

    @Override
    public AESEGizmoID getESEGizmoID()
    {
        return getOwningThornhillAgent().getAgentID();
    }

}
