/*
 * Matches metric tree data against one fixed MetricPrefix, made of one agent name and one
 * agent-relative prefix, in any domain. The constructor splits the prefix into three parts for the
 * base class: a match-all domain part, an exact agent-name part and an exact partial-prefix part.
 * The whole prefix stays here for the direct checks, which compare by object identity.
 * Serialization writes only the prefix, and the ObjectInput constructor rebuilds every part from
 * it.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Use this when you want to explicitly specify an Agent and a metric prefix.
 * 
 */
public final class MatchExactMetricPrefixSpecifier extends AMetricPrefixSpecifier implements
		IConstructorExternalizable, IMetricTreeItemSpecifier 
{

	private final MetricPrefix fMetricPrefix; 

	public MatchExactMetricPrefixSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
	{
		// Reads the one object that writeExternal writes, then runs the main constructor so the
		// base-class parts are rebuilt too.
		this((MetricPrefix) in.readObject());
	}

	public MatchExactMetricPrefixSpecifier(MetricPrefix metricPrefix)
	{
		// metricPrefix must not be null, because its accessors are called before any field is set.
		super(new MatchAllDomainSpecifier(), new MatchExactAgentNameSpecifier(metricPrefix.getAgentName()), new MatchExactPartialMetricPrefixSpecifier(metricPrefix.getAgentMetricPrefix()));
		fMetricPrefix = metricPrefix; 
	}

	public MetricPrefix getMetricPrefix()
	{
		return fMetricPrefix;
	}

	public boolean matchesMetricPrefix(MetricPrefix metricPrefix)
	{
		// An equal but distinct MetricPrefix instance does not match.
		if (fMetricPrefix == metricPrefix)
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns at most one prefix; an empty array means no data.
	 */
	public AgentMetricPrefix[] getMatchingAgentMetricPrefixes(AgentMetricPrefix prefix)
	{
		// easy case
		if (fMetricPrefix.getAgentMetricPrefix() == prefix)
		{
			return new AgentMetricPrefix[] { prefix };
		}

		// fairly easy case: if the requested prefix includes our own metricprefix,
		// then return our metric prefix
		// for example, requested prefix A|B|C|D, my prefix A|B
		int segmentCount = fMetricPrefix.getAgentMetricPrefix().getSegmentCount();

		if (segmentCount < prefix.getSegmentCount())
        {
			// If our prefix has 2 segments, this takes the request's leading path through segment
			// index 1, which for A|B|C|D gives A|B. A request no longer than ours skips this
			// check.
			if (fMetricPrefix.getAgentMetricPrefix() == prefix.getPrefixPathIncludingSegmentN(segmentCount - 1))
			{
				return new AgentMetricPrefix[]{fMetricPrefix.getAgentMetricPrefix()};
			}
        }

		// all other cases, return no data
		return new AgentMetricPrefix[0];
	}


	@Override
	public boolean matchesItem(IAgentMetricTreeItem item)
	{
		// Metric leaves never match. A resource node matches only when the prefix built from its
		// agent and resource is our very instance.
		if (!item.isMetric())
		{
			return matchesMetricPrefix(MetricPrefix.getMetricPrefix(item.getAgent(), item.getResource()));
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean matchesAgentName(AgentName process)
	{
		if (fMetricPrefix.getAgentName() == process)
		{
			return true;
		}

		return false;
	}

	@Override
	public IMetricPrefixSpecifier getRemappedMetricPrefixSpecifier(IAgentMapper remapper)
	{
		// Only the agent part is remapped. The domain is set to match-all again and the prefix
		// part is reused, so the result is a general MetricPrefixSpecifier rather than an exact
		// one.
		IDomainSpecifier domainSpec = getDomainSpecifier();
		IAgentNameSpecifierIgnoringDomain processSpec = remapper.getRemappedAgentSpecifier(domainSpec, getAgentNameSpecifierWithNoDomain());
		IAgentMetricPrefixSpecifier prefixSpec = getMetricPrefixSpecifier();

		return new MetricPrefixSpecifier(new MatchAllDomainSpecifier(), processSpec, prefixSpec);
	}

	@Override
	public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier(IAgentMapper remapper)
	{
		// Built the same way as the remapped prefix specifier.
		IDomainSpecifier domainSpec = getDomainSpecifier();
		IAgentNameSpecifierIgnoringDomain processSpec = remapper.getRemappedAgentSpecifier(domainSpec, getAgentNameSpecifierWithNoDomain());
		IAgentMetricPrefixSpecifier prefixSpec = getMetricPrefixSpecifier();

		return new MetricPrefixSpecifier(new MatchAllDomainSpecifier(), processSpec, prefixSpec);
    }

	public boolean matchesAgentMetricPrefix(AgentMetricPrefix path)
	{
		if (fMetricPrefix.getAgentMetricPrefix() == path)
		{
			return true;
		}

		return false;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		Assertion.unimplemented(Messages.getString("MatchExactMetricPrefixSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
	}

	@Override
    public String toString()
	{
		return new StringBuilder().append("exact: ").append(fMetricPrefix).toString(); //$NON-NLS-1$
	}

    @Override
	public boolean equals(Object obj)
    {
    	if (!super.equals(obj))
    	{
    		return false;
    	}
    	MatchExactMetricPrefixSpecifier other = (MatchExactMetricPrefixSpecifier) obj;

    	if (this.fMetricPrefix == other.fMetricPrefix)
    	{
    		return true;
    	}

    	return false;
   }

	@Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // For example, a base hash of 7 and a prefix hash of 5 give 31 * 7 + 5 = 222.
        result = prime * result + fMetricPrefix.hashCode();
        return result;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
    	// Must stay in step with the ObjectInput constructor, which reads back this one object.
    	out.writeObject(fMetricPrefix);
    }




}
