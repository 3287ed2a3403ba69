/*
 * Matches a metric tree item or an agent name only when every child specifier does, so an empty
 * child array matches everything. The domain-free agent name specifier is built as an AND of the
 * children's own, with equal ones merged, and remapping remaps each child in order. Equality
 * treats the children as an unordered collection of equal length, and the hash code is an
 * order-independent sum to match.
 */
package com.dorratra.introscope.spec.server.beans.metrictree;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanAndAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Boolean AND of {@link IMetricTreeItemSpecifier}s
 */
public class BooleanAndMetricTreeItemSpecifier implements IMetricTreeItemSpecifier, Externalizable
{
	private static final long serialVersionUID = 6503373563200528325L;
	private IMetricTreeItemSpecifier[] fSpecifiers;

	/**
	 * Needed by Externalizable; the child array stays null until readExternal assigns it.
	 */
	public BooleanAndMetricTreeItemSpecifier()
	{
	}

	public BooleanAndMetricTreeItemSpecifier(IMetricTreeItemSpecifier... specifiers)
	{
		this.fSpecifiers = specifiers;
	}

	public boolean matchesItem(IAgentMetricTreeItem item)
	{
		// Returns at the first child that rejects, so later children are not evaluated.
		for (IMetricTreeItemSpecifier element : fSpecifiers)
		{
			if (!element.matchesItem(item))
			{
				return false;
			}
		}
		return true;
	}

	public boolean matchesAgentName(AgentName agentName)
	{
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			if (!fSpecifiers[i].matchesAgentName(agentName))
			{
				return false;
			}
		}
		return true;
	}

	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain()
	{
		// The HashSet merges children whose agent specifiers compare equal, and the array passed
		// on has no defined order.
		Set<IAgentNameSpecifierIgnoringDomain> agentSpecifiers = new HashSet<IAgentNameSpecifierIgnoringDomain>();
		for (IMetricTreeItemSpecifier element : fSpecifiers)
		{
			agentSpecifiers.add(element.getAgentNameSpecifierWithNoDomain());
		}
		return new BooleanAndAgentNameSpecifierIgnoringDomain(agentSpecifiers
				.toArray(new IAgentNameSpecifierIgnoringDomain[agentSpecifiers.size()]));
	}

	public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier(IAgentMapper remapper)
	{
		// Each child is remapped into the same position, so the AND keeps its order and size.
		IMetricTreeItemSpecifier[] newSpecs = new IMetricTreeItemSpecifier[fSpecifiers.length];
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			newSpecs[i] = fSpecifiers[i].getRemappedMetricTreeItemSpecifier(remapper);
		}
		return new BooleanAndMetricTreeItemSpecifier(newSpecs);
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
		BooleanAndMetricTreeItemSpecifier other = (BooleanAndMetricTreeItemSpecifier) obj;
		// Equal lengths plus containment make [A, B] equal to [B, A]; containsAll checks each of
		// the other's children against this array with equals.
		if (fSpecifiers.length != other.fSpecifiers.length)
		{
			return false;
		}

		// FIXME set semantics?
		return Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers));
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starts at 31 and adds each child's hash, so order does not affect the result, matching
		// the order-free equals.
		int result = prime;
		for (IMetricTreeItemSpecifier element : fSpecifiers)
		{
			result += element.hashCode();
		}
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
		// The whole array is written as one object and read back by the cast in readExternal.
		out.writeObject(fSpecifiers);
	}

	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		this.fSpecifiers = (IMetricTreeItemSpecifier[]) in.readObject();
	}

}
