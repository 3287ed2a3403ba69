/*
 * Conjunction of metric specifiers: a metric, agent metric or agent name matches only when each
 * child matches it, tested in array order with an early exit. Derived specifiers keep the AND
 * shape: renaming agents, rewriting the domain and extracting domain specifiers each map every
 * child in order and wrap the results in a new conjunction, leaving this instance untouched. The
 * Externalizable methods write and read the array as a single object, and equality and hashing
 * ignore child order.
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
import java.util.Arrays;

public final class BooleanAndMetricSpecifier implements IMetricSpecifier, Externalizable
{

	private static final long serialVersionUID = 7717179196548598116L;
	/**
	 * Held by reference from the varargs constructor; null after the no-argument constructor until
	 * readExternal fills it.
	 */
	private IMetricSpecifier[] fSpecifiers;

	public BooleanAndMetricSpecifier()
	{
	}

	public BooleanAndMetricSpecifier(IMetricSpecifier... specifiers)
	{
		fSpecifiers = specifiers;
	}

	/**
	 * An empty array matches every metric, since the loop never runs.
	 */
	public boolean matchesMetric(Metric metric)
	{
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			if (!fSpecifiers[i].matchesMetric(metric))
			{
				return false;
			}
		}
		return true;
	}

	public boolean matchesAgentMetric(AgentMetric agentMetric)
	{
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			if (!fSpecifiers[i].matchesAgentMetric(agentMetric))
			{
				return false;
			}
		}
		return true;
	}

	public boolean matchesAgentName(AgentName process)
	{
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			if (!fSpecifiers[i].matchesAgentName(process))
			{
				return false;
			}
		}
		return true;
	}

	public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper)
	{
		// Result slot i comes from child i, so the new conjunction keeps the same order and
		// length.
		IMetricSpecifier[] specs = new IMetricSpecifier[fSpecifiers.length];
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			specs[i] = fSpecifiers[i].getNewSpecifierForRenamedAgents(agentMapper);
		}
		return new BooleanAndMetricSpecifier(specs);
	}

	public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier spec)
	{
		IMetricSpecifier[] specs = new IMetricSpecifier[fSpecifiers.length];
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			specs[i] = fSpecifiers[i].getNewSpecifierForRewrittenDomain(spec);
		}
		return new BooleanAndMetricSpecifier(specs);
	}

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
		BooleanAndMetricSpecifier other = (BooleanAndMetricSpecifier) obj;
		if (fSpecifiers.length != other.fSpecifiers.length)
		{
			return false;
		}
		// Equal length and containment make (A, B) equal (B, A).
		return Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers));
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// 31 plus the sum of child hashes, free of order as equals is.
		int result = prime;
		for (IMetricSpecifier element : fSpecifiers)
		{
			result += element.hashCode();
		}
		return result;
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append('(');
		for (int i = 0; i < fSpecifiers.length - 1; i++)
		{
			sb.append(fSpecifiers[i]).append(" AND "); //$NON-NLS-1$
		}
		if (fSpecifiers.length > 0)
		{
			sb.append(fSpecifiers[fSpecifiers.length - 1]);
		}

		sb.append(')');
		return sb.toString();
	}

	public IDomainSpecifier getDomainSpecifier()
	{
		// The domain part of an AND is built as the AND of each child's domain part; children with
		// domains D1 and D2 yield a specifier whose text is (D1 AND D2).
		IDomainSpecifier[] domainSpecs = new IDomainSpecifier[fSpecifiers.length];
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			domainSpecs[i] = fSpecifiers[i].getDomainSpecifier();
		}
		return new BooleanAndDomainSpecifier(domainSpecs);
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		// The flag is not passed on to the children; the call reports through
		// Assertion.unimplemented with a message looked up by key.
		Assertion.unimplemented(Messages
				.getString("BooleanAndMetricSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fSpecifiers);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fSpecifiers = (IMetricSpecifier[]) in.readObject();
	}
}
