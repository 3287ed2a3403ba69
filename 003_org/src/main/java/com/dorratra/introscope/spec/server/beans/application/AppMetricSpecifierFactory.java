/*
 * Builds application metric specifiers by wrapping an IMetricSpecifier in a private class that
 * forwards every match, rewrite and case-sensitivity call to it. An agent metric specifier is
 * first lifted into a full MetricSpecifier before wrapping. Serialization writes only the wrapped
 * specifier and the ObjectInput constructor reads it back, so the wrapper carries no other state.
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
 * Wraps an IMetricSpecifier in an application specifier that delegates all
 * calls to it and externalizes only the wrapped instance.
 */
public final class AppMetricSpecifierFactory {

	public static IMetricSpecifier forMetricSpecifier( final IMetricSpecifier specifier)
	{
		return new AppMetricSpecifier( specifier);
	}
	
	/**
	 * Pairs the given agent metric specifier with new MatchAllDomainSpecifier and
	 * MatchAllAgentNameSpecifierIgnoringDomain instances. The domain and agent-name parts
	 * therefore come from those classes, not from the caller.
	 */
	public static IMetricSpecifier forAgentMetricSpecifier( final IAgentMetricSpecifier specifier)
	{
		IDomainSpecifier domainSpecifier = new MatchAllDomainSpecifier();
		IAgentNameSpecifierIgnoringDomain processSpecifier = new MatchAllAgentNameSpecifierIgnoringDomain();
		IMetricSpecifier metricSpecifier = new MetricSpecifier(domainSpecifier, processSpecifier, specifier);
		return new AppMetricSpecifier( metricSpecifier);
	}
	
	private static class AppMetricSpecifier implements IAppMetricSpecifier, IConstructorExternalizable
	{
		
		private final IMetricSpecifier specifier;
		
		private AppMetricSpecifier( IMetricSpecifier spec)
		{
			specifier = spec;
		}
		
		@SuppressWarnings( "unused")
		public AppMetricSpecifier( ObjectInput in) throws ClassNotFoundException, IOException
		{
			// Reads back the one object that writeExternal wrote, so the two must change together.
			// A stream object of another type fails with ClassCastException.
			this((IMetricSpecifier)in.readObject());
		}
		
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeObject( specifier);
		}

		
		public IDomainSpecifier getDomainSpecifier() {
			return specifier.getDomainSpecifier();
		}

		
		/**
		 * The delegate's result is returned unwrapped, and so is the one from
		 * getNewSpecifierForRewrittenDomain.
		 */
		public IMetricSpecifier getNewSpecifierForRenamedAgents( IAgentMapper agentMapper) {
			return specifier.getNewSpecifierForRenamedAgents( agentMapper);
		}

		
		public IMetricSpecifier getNewSpecifierForRewrittenDomain( IDomainSpecifier spec) {
			return specifier.getNewSpecifierForRewrittenDomain( spec);
		}

		
		public boolean matchesAgentMetric( AgentMetric agentMetric) {
			return specifier.matchesAgentMetric( agentMetric);
		}

		
		public boolean matchesAgentName( AgentName agentName) {
			return specifier.matchesAgentName( agentName);
		}

		
		public boolean matchesMetric(Metric metric) {
			return specifier.matchesMetric( metric);
		}

		/**
		 * Mutates the delegate, which is held by reference, so other holders of it see the change.
		 */
		public void setCaseSensitive(boolean caseSensitive)
		{
			specifier.setCaseSensitive( caseSensitive);
		}
		
		/**
		 * Returns the inner specifier. For forAgentMetricSpecifier, that is the MetricSpecifier
		 * built there rather than the caller's argument.
		 */
		public IMetricSpecifier getDelegate()
		{
			return specifier;
		}
		
	}
	
}
