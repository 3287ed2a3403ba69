/*
 * Base for metric-prefix specifiers that combine three immutable parts: a domain specifier, an
 * agent-name specifier that ignores the domain, and an agent-relative metric-prefix specifier. An
 * agent name matches only when both the domain part and the agent-name part accept it.
 * getMatchingMetricPrefixes then hands the agent-relative part of a prefix to
 * getMatchingAgentMetricPrefixes and re-attaches the agent name to each result. The same three
 * parts drive equality, hashing and serialization, in a fixed order.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AMetricPrefixSpecifier 
	implements IMetricPrefixSpecifier, IConstructorExternalizable 
{
	private final IDomainSpecifier fDomainSpecifier;
	private final IAgentNameSpecifierIgnoringDomain fAgentNameSpecifierIgnoringDomain;
	private final IAgentMetricPrefixSpecifier fAgentMetricPrefixSpecifier;

	public AMetricPrefixSpecifier (ObjectInput in) 
		throws ClassNotFoundException, IOException
	{
		// Reads the three parts in exactly the order writeExternal writes them, so a subclass that
		// changes writeExternal needs a matching constructor.
		this ((IDomainSpecifier) in.readObject (), (IAgentNameSpecifierIgnoringDomain) in.readObject (), (IAgentMetricPrefixSpecifier) in.readObject ()); 
	}

	public AMetricPrefixSpecifier (
		IDomainSpecifier domainSpecifier,
		IAgentNameSpecifierIgnoringDomain agentNameSpecifierIgnoringDomain,
		IAgentMetricPrefixSpecifier agentMetricPrefixSpecifier)
	{
		super ();
		fDomainSpecifier = domainSpecifier;
		fAgentNameSpecifierIgnoringDomain = agentNameSpecifierIgnoringDomain;
		fAgentMetricPrefixSpecifier = agentMetricPrefixSpecifier;
	}
	
	public IDomainSpecifier getDomainSpecifier ()
	{
		return fDomainSpecifier;
	}

	public MetricPrefix[] getMatchingMetricPrefixes (MetricPrefix prefix)
	{
		if (!matchesAgentName (prefix.getAgentName ()))
		{
			// An agent outside the domain or agent filter yields an empty array rather than null,
			// so callers can iterate over the result without a check.
			return new MetricPrefix [] {};
		}
		AgentMetricPrefix[] matchingAgentPrefixes = getMatchingAgentMetricPrefixes (prefix.getAgentMetricPrefix ()); 
		// The agent name is taken from the input prefix, so every returned prefix belongs to the
		// same agent as the input.
		return MetricPrefix.getMetricPrefixes (prefix.getAgentName (), matchingAgentPrefixes); 
	}
	
	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain ()
	{
		return fAgentNameSpecifierIgnoringDomain;
	}
	
	public IAgentMetricPrefixSpecifier getMetricPrefixSpecifier ()
	{
		return fAgentMetricPrefixSpecifier;
	}

	public boolean matchesAgentName (AgentName agentName)
	{
		if (fDomainSpecifier.matchesAgentName (agentName) && fAgentNameSpecifierIgnoringDomain.matchesAgentName (agentName))
		{
			return true;
		}
		return false;
	}
	
	@Override
  public boolean equals (Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Requires the exact same runtime class, so instances of two different subclasses with
		// equal parts are never equal.
		if (getClass () != obj.getClass ())
		{
			return false;
		}
		final AMetricPrefixSpecifier other = (AMetricPrefixSpecifier) obj;
		if (! fAgentMetricPrefixSpecifier.equals (other.fAgentMetricPrefixSpecifier))
		{
			return false;
		}
		if (! fAgentNameSpecifierIgnoringDomain.equals (other.fAgentNameSpecifierIgnoringDomain))
		{
			return false;
		}
		return fDomainSpecifier.equals (other.fDomainSpecifier);
	}

	@Override
  public int hashCode ()
	{
		final int PRIME = 31;
		int result = 1;
		// Hashes the same three parts that equals compares, so equal specifiers hash alike.
		result = PRIME * result + fAgentMetricPrefixSpecifier.hashCode ();
		result = PRIME * result + fAgentNameSpecifierIgnoringDomain.hashCode ();
		result = PRIME * result + fDomainSpecifier.hashCode ();
		return result;
	}

	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeObject (fDomainSpecifier);
		out.writeObject (fAgentNameSpecifierIgnoringDomain);
		out.writeObject (fAgentMetricPrefixSpecifier);
	}
}
