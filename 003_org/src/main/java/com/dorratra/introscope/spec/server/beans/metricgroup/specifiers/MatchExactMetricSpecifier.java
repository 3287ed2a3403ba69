/*
 * Describes a selection of exactly one metric, identified by both its agent name and its
 * agent-relative metric. It answers whether a metric, agent metric, agent name or metric tree item
 * belongs to that selection. It can also split itself into separate domain, agent-name and
 * agent-metric specifiers, which getRemappedMetricTreeItemSpecifier recombines after passing the
 * agent part through an agent mapper. Equality, hashing and serialization all rest on the single
 * held metric, so two instances holding equal metrics are interchangeable.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MatchExactMetricSpecifier 
	implements IMetricSpecifier, IMetricTreeItemSpecifier, Externalizable
{
	private static final long serialVersionUID = -3795727166050185282L;

	/**
	 * Factory to create a metric set specifier as a BooleanOrSpecifier
	 */
	public static IMetricSpecifier getMetricSetSpecifier (Metric[] metrics)
	{
		// Builds the set form as a BooleanOrMetricSpecifier over the whole array instead of as an
		// instance of this class.
		return new BooleanOrMetricSpecifier (metrics);
	}

	/**
	 * The one metric this specifier selects; it is null only between the no-argument constructor
	 * and readExternal.
	 */
	private Metric fMetric; 

	/** For Externalizable. */
	public MatchExactMetricSpecifier ()
	{
	}

	public MatchExactMetricSpecifier (Metric metric)
	{
		fMetric = metric;
	}

	public boolean matchesMetric (Metric metric)
	{
		return fMetric.equals (metric);
	}

	public boolean matchesAgentMetric (AgentMetric agentMetric)
	{
		return fMetric.getAgentMetric ().equals (agentMetric);
	}

	public boolean matchesAgentName (AgentName process)
	{
		return fMetric.getAgentName ().equals (process);
	}

	public IMetricSpecifier getNewSpecifierForRenamedAgents (IAgentMapper agentMapper)
	{
		AgentName mappedName = agentMapper.getRemappedAgentName (fMetric.getAgentName ());
		// This is a reference comparison: when the mapper hands back the very same name instance,
		// the agent is not renamed and this specifier is reused unchanged. Any other instance
		// yields a new specifier for the mapped name with the same agent metric.
		if (mappedName == fMetric.getAgentName ())
		{
			return this;
		}
		else
		{
			return new MatchExactMetricSpecifier (Metric.getMetric (mappedName, fMetric.getAgentMetric ()));
		}
	}

	public IDomainSpecifier getDomainSpecifier ()
	{
		return new MatchExactDomainSpecifier (fMetric.getAgentName ().getDomain ());
	}

	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain ()
	{
		return new MatchExactAgentNameSpecifier (fMetric.getAgentName ());
	}

	public IAgentMetricSpecifier getAgentMetricSpecifier ()
	{
		return new MatchExactAgentMetricSpecifier (fMetric.getAgentMetric ());
	}

	public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier (IAgentMapper remapper)
	{
		IDomainSpecifier domainSpec = getDomainSpecifier ();
		IAgentNameSpecifierIgnoringDomain processSpec = remapper.getRemappedAgentSpecifier (domainSpec, getAgentNameSpecifierWithNoDomain ());
		IAgentMetricSpecifier metricSpec = getAgentMetricSpecifier ();
		// The remapper receives the original domain specifier along with the agent specifier, and
		// the recombined specifier is given a match-all domain rather than the original one.
		return new MetricSpecifier (new MatchAllDomainSpecifier (), processSpec, metricSpec);
	}

	public IMetricSpecifier getNewSpecifierForRewrittenDomain (IDomainSpecifier spec)
	{
		// Agent and Metric have nothing to do with the Domain, so do nothing
		return this;
	}

	public Metric getMetric ()
	{
		return fMetric;
	}

	// implementations of IMetricTreeItemSpecifier
	public boolean matchesItem (IAgentMetricTreeItem item)
	{
		// Only metric items can match; any other tree item returns false. A metric item is cast to
		// MetricIntrinsics, so a metric item that does not implement it throws ClassCastException
		// here.
		if (item.isMetric())
		{
			Metric metric = ((MetricIntrinsics)item).getMetric();
			if (matchesAgentName (item.getAgent ()) && matchesMetric(metric))
			{
				return true;
			}
		}
		return false;
	}

	public void setCaseSensitive (boolean caseSensitive)
	{
		Assertion.unimplemented (Messages.getString("MatchExactMetricSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
	}

	@Override
  public String toString ()
	{
		return "exact: " + fMetric; //$NON-NLS-1$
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

		if (getClass () != obj.getClass ())
		{
			return false;
		}

		MatchExactMetricSpecifier other = (MatchExactMetricSpecifier) obj;
		return fMetric.equals (other.fMetric);
	}

	@Override
  public int hashCode ()
	{
		return fMetric.hashCode ();
	}

	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeObject (fMetric);
	}

	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Restores the field written by writeExternal; the object is first built through the
		// public no-argument constructor that Externalizable requires.
		fMetric = (Metric) in.readObject ();
	}
}
