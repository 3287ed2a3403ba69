/*
 * Wraps an IMetricSpecifier in a private class that implements IAppMetricSpecifier and
 * IConstructorExternalizable and forwards every query to the wrapped specifier.
 * forAgentMetricSpecifier first lifts an agent-metric-only specifier into a full MetricSpecifier
 * with match-all domain and agent filters. It then wraps that result the same way. Serialization
 * stores only the delegate, written as a single object and read back by the ObjectInput
 * constructor.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.application.internal.IAppMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Factory class for instances of IAppMetricSpecifier.
 */
public final class AppMetricSpecifierFactory
{

	/**
	 * Wraps an IMetricSpecifier in an IAppMetricSpecifier which provides app specific methods.
	 */
	public static IMetricSpecifier forMetricSpecifier(IMetricSpecifier metricSpecifier)
	{
		return new AppMetricSpecifier(metricSpecifier);
	}

	public static IMetricSpecifier forAgentMetricSpecifier(final IAgentMetricSpecifier specifier)
	{
		// Both the domain and agent-name filters match everything, so only the passed agent-metric
		// specifier decides which metrics match.
		IDomainSpecifier domainFilter = new MatchAllDomainSpecifier();
		IAgentNameSpecifierIgnoringDomain agentFilter = new MatchAllAgentNameSpecifierIgnoringDomain();
		IMetricSpecifier m = new MetricSpecifier(domainFilter,agentFilter,specifier);
		// Routes through forMetricSpecifier so that both factory methods return the same wrapper
		// type.
		return AppMetricSpecifierFactory.forMetricSpecifier(m);
		
	}

	private static class AppMetricSpecifier implements IAppMetricSpecifier, IConstructorExternalizable
	{
		private final IMetricSpecifier specifier;

		private AppMetricSpecifier(IMetricSpecifier specifier)
		{
			this.specifier = specifier;
		}

		public AppMetricSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
		{
			// Must read the same single object that writeExternal writes, in the same order.
			this((IMetricSpecifier) in.readObject());
		}
		
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeObject(specifier);
		}

		public IDomainSpecifier getDomainSpecifier()
		{
			return specifier.getDomainSpecifier();
		}

		/**
		 * Both rewrite methods return the delegate's new specifier as is, without this wrapper
		 * around it.
		 */
		public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper)
		{
			return specifier.getNewSpecifierForRenamedAgents(agentMapper);
		}

		public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier spec)
		{
			return specifier.getNewSpecifierForRewrittenDomain(spec);
		}

		public boolean matchesAgentMetric(AgentMetric agentMetric)
		{
			return specifier.matchesAgentMetric(agentMetric);
		}

		public boolean matchesAgentName(AgentName agentName)
		{
			return specifier.matchesAgentName(agentName);
		}

		public boolean matchesMetric(Metric metric)
		{
			return specifier.matchesMetric(metric);
		}

		/**
		 * Mutates the shared delegate, so the change is visible to anyone else holding that
		 * specifier.
		 */
		public void setCaseSensitive(boolean caseSensitive)
		{
			specifier.setCaseSensitive(caseSensitive);
		}

		/**
		 * Returns the wrapped specifier so callers can reach the original object.
		 */
		public IMetricSpecifier getDelegate()
		{
			return specifier;
		}

	}
}
