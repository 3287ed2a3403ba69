/*
 * Decides whether metric tree items and metric prefixes match three held specifiers: a domain
 * specifier, an agent name specifier that ignores the domain, and an agent metric prefix
 * specifier. matchesItem sends metrics and paths through matchesMetricPrefix, gated by two flags,
 * and that method requires the agent name to pass the domain and then the process specifier before
 * the prefix portion is tested. getMatchingMetricPrefixes walks from a full prefix down to shorter
 * sub-paths and collects those that match. Remapping builds a copy whose domain slot matches all
 * and whose process specifier comes from an agent mapper. Externalized state is the three
 * specifiers followed by the two flags, read back in the same order.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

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
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

/**
 * Matches a path elements with the corresponding name specifiers
 */
public class MetricPrefixSpecifier implements IMetricPrefixSpecifier, IMetricTreeItemSpecifier, Externalizable
{
	private static final long serialVersionUID = 7985934003167854720L;

	private IDomainSpecifier fDomainSpecifier;

	private IAgentNameSpecifierIgnoringDomain fProcessSpecifier;

	private IAgentMetricPrefixSpecifier fAgentMetricPrefixSpecifier;

	/**
	 * Off by default, so matchesItem rejects metric items until setMatchMetrics(true) is called.
	 */
	private boolean fMatchMetrics = false;

	/**
	 * On by default, so path items are tested against the prefix unless turned off.
	 */
	private boolean fMatchPaths = true;

	/**
	 * Needed by Externalizable; all three specifiers stay null until readExternal assigns them, so
	 * matching and setCaseSensitive need that call first.
	 */
	public MetricPrefixSpecifier()
	{
	}

	public MetricPrefixSpecifier(IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain processSpecifier,
			IAgentMetricPrefixSpecifier agentMetricPrefixSpecifier)
	{
		this.fDomainSpecifier = domainSpecifier;
		this.fProcessSpecifier = processSpecifier;
		this.fAgentMetricPrefixSpecifier = agentMetricPrefixSpecifier;
	}

	// ---------------------------------------------------------------------------------------
	// Interface IMetricTreeItemSpecifier
	// ---------------------------------------------------------------------------------------

	public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier(IAgentMapper agentMapper)
	{
		// The mapper receives both the domain and process specifiers and returns one agent
		// specifier, so the copy puts a match-all domain specifier in the domain slot; the prefix
		// specifier is shared, not rebuilt.
		MetricPrefixSpecifier newSpec = new MetricPrefixSpecifier(new MatchAllDomainSpecifier(), agentMapper
				.getRemappedAgentSpecifier(this.fDomainSpecifier, this.fProcessSpecifier),
				this.fAgentMetricPrefixSpecifier);
		// The constructor leaves the flags at their defaults, so they are copied explicitly to
		// keep the copy matching the same item kinds.
		newSpec.setMatchMetrics(this.isMatchMetrics());
		newSpec.setMatchPaths(this.isMatchPaths());
		return newSpec;
	}

	public boolean isMatchMetrics()
	{
		return fMatchMetrics;
	}

	public void setMatchMetrics(boolean matchMetrics)
	{
		this.fMatchMetrics = matchMetrics;
	}

	public boolean isMatchPaths()
	{
		return fMatchPaths;
	}

	public void setMatchPaths(boolean matchPaths)
	{
		this.fMatchPaths = matchPaths;
	}

	public boolean matchesItem(IAgentMetricTreeItem item)
	{
		// Metric items are cast to MetricIntrinsics and path items to ESEResourceIntrinsics, so an
		// item of another class fails with ClassCastException.
		if (item.isMetric())
		{
			// this is a metric
			if (fMatchMetrics)
			{
				MetricIntrinsics intrinsics = (MetricIntrinsics) item;
				return matchesMetricPrefix(intrinsics.getMetric().getMetricPrefix());
			}
		}
		else
		{
			// the item is a path, not a metric
			if (this.fMatchPaths)
			{
				return matchesMetricPrefix(((ESEResourceIntrinsics) item).getMetricPrefix());
			}
		}
		// Reached when the flag for this item's kind is off, whatever the item's prefix.
		return false;
	}

	// ---------------------------------------------------------------------------------------
	// Interface IMetricPrefixSpecifier
	// ---------------------------------------------------------------------------------------

	/**
	 * @see com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier#matchesMetricPrefix(MetricPrefix)
	 */
	public boolean matchesMetricPrefix(MetricPrefix metricPrefix)
	{
		// The agent name is tested before the agent metric prefix, so the prefix specifier only
		// runs for prefixes whose agent passes.
		if (!matchesAgentName(metricPrefix.getAgentName()))
		{
			return false;
		}
		// the agent name portion of the path is matching,
		// so now match the agent metric prefix portion of the path
		return matchesAgentMetricPrefix(metricPrefix.getAgentMetricPrefix());
	}

	public boolean matchesAgentName(AgentName agentName)
	{
		// Domain and process specifiers must both accept the name; the process specifier is
		// skipped once the domain fails.
		if (!fDomainSpecifier.matchesAgentName(agentName))
		{
			return false;
		}
		return fProcessSpecifier.matchesAgentName(agentName);
	}

	public boolean matchesAgentMetricPrefix(AgentMetricPrefix metricPrefix)
	{
		return fAgentMetricPrefixSpecifier.matchesAgentMetricPrefix(metricPrefix);
	}

	public MetricPrefix[] getMatchingMetricPrefixes(MetricPrefix prefix)
	{
		// A failing agent name yields an empty array rather than null, so callers can iterate the
		// result directly.
		if (!matchesAgentName(prefix.getAgentName()))
		{
			// Return empty array if any of the process part of the path did not match
			return new MetricPrefix[0];
		}
		// Process the leaf component of the input parameter path
		AgentMetricPrefix metricPrefix = prefix.getAgentMetricPrefix();
		AgentMetricPrefix[] matchingAgentPrefixes = getMatchingAgentMetricPrefixes(metricPrefix);
		// Construct and return the array of matching full paths
		return MetricPrefix.getMetricPrefixes(prefix.getAgentName(), matchingAgentPrefixes);
	}

	public AgentMetricPrefix[] getMatchingAgentMetricPrefixes(AgentMetricPrefix metricPrefix)
	{
		int segCount = metricPrefix.getSegmentCount();
		// An empty prefix has no sub-paths to test and yields an empty array.
		if (segCount == 0)
		{
			return new AgentMetricPrefix[0];
		}
		// The HashSet drops sub-paths that compare equal, and the returned array has no defined
		// order.
		Set<AgentMetricPrefix> ret = new HashSet<AgentMetricPrefix>();
		AgentMetricPrefix currentSubPath = metricPrefix;
		while (true)
		{
			if (matchesAgentMetricPrefix(currentSubPath))
			{
				ret.add(currentSubPath);
			}

			// With three segments the loop tests the full prefix, then the sub-path through
			// segment index 1, then the one through index 0, and stops after that third test when
			// segCount reaches 1.
			if (segCount == 1)
			{
				break;
			}
			--segCount;
			currentSubPath = currentSubPath.getPrefixPathIncludingSegmentN(segCount - 1);
		}
		return ret.toArray(new AgentMetricPrefix[0]);
	}

	public IDomainSpecifier getDomainSpecifier()
	{
		return fDomainSpecifier;
	}

	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain()
	{
		return fProcessSpecifier;
	}

	public IAgentMetricPrefixSpecifier getMetricPrefixSpecifier()
	{
		return fAgentMetricPrefixSpecifier;
	}

	public IMetricPrefixSpecifier getRemappedMetricPrefixSpecifier(IAgentMapper remapper)
	{
		// Builds the same copy as getRemappedMetricTreeItemSpecifier, typed as
		// IMetricPrefixSpecifier.
		MetricPrefixSpecifier newSpec = new MetricPrefixSpecifier(new MatchAllDomainSpecifier(), remapper
				.getRemappedAgentSpecifier(this.fDomainSpecifier, this.fProcessSpecifier),
				this.fAgentMetricPrefixSpecifier);
		newSpec.setMatchMetrics(this.isMatchMetrics());
		newSpec.setMatchPaths(this.isMatchPaths());
		return newSpec;
	}

	/**
	 * Pushes the same setting into all three specifiers so domain, agent and prefix matching agree
	 * on case.
	 */
	public void setCaseSensitive(boolean sensitive)
	{
		this.fDomainSpecifier.setCaseSensitive(sensitive);
		this.fProcessSpecifier.setCaseSensitive(sensitive);
		this.fAgentMetricPrefixSpecifier.setCaseSensitive(sensitive);
	}

	// ---------------------------------------------------------------------------------------
	// Object methods
	// ---------------------------------------------------------------------------------------
	public String toString()
	{
		StringBuilder sb = new StringBuilder("MetricPrefixSpecifier = ");
		sb.append("DomainSpec: ").append(this.fDomainSpecifier).append(", AgentNameSpec: ").append(
				this.fProcessSpecifier).append(", AgentMetricPrefixSpec: ").append(
				this.fAgentMetricPrefixSpecifier);
		return sb.toString();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		MetricPrefixSpecifier other = (MetricPrefixSpecifier) obj;
		// Only the three specifiers are compared; two instances differing only in their match
		// flags are equal.
		if (!this.fAgentMetricPrefixSpecifier.equals(other.fAgentMetricPrefixSpecifier))
		{
			return false;
		}
		if (!this.fProcessSpecifier.equals(other.fProcessSpecifier))
		{
			return false;
		}
		if (!this.fDomainSpecifier.equals(other.fDomainSpecifier))
		{
			return false;
		}
		return true;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same three specifiers as equals and leaves out the flags, so equal instances
		// hash alike.
		result = prime * result + fAgentMetricPrefixSpecifier.hashCode();
		result = prime * result + fProcessSpecifier.hashCode();
		result = prime * result + fDomainSpecifier.hashCode();

		return result;
	}

	// ---------------------------------------------------------------------------------------
	// Interface Externalizable
	// ---------------------------------------------------------------------------------------

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Write order must stay identical to the read order in readExternal, since values are read
		// back by position.
		out.writeObject(fDomainSpecifier);
		out.writeObject(fProcessSpecifier);
		out.writeObject(fAgentMetricPrefixSpecifier);
		out.writeBoolean(fMatchMetrics);
		out.writeBoolean(fMatchPaths);
	}

	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		this.fDomainSpecifier = (IDomainSpecifier) in.readObject();
		this.fProcessSpecifier = (IAgentNameSpecifierIgnoringDomain) in.readObject();
		this.fAgentMetricPrefixSpecifier = (IAgentMetricPrefixSpecifier) in.readObject();
		// The flags are read after the three objects, mirroring writeExternal.
		this.fMatchMetrics = in.readBoolean();
		this.fMatchPaths = in.readBoolean();
	}

}
