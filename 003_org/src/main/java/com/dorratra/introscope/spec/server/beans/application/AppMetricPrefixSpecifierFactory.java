/*
 * Wraps a metric prefix specifier in a private application specifier that forwards every query and
 * the case-sensitivity setting to the wrapped instance. Serialization writes only the wrapped
 * specifier. The ObjectInput constructor reads it back and wraps it again. getDelegate exposes the
 * inner specifier unchanged.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.application.internal.IAppMetricPrefixSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Wraps an IMetricPrefixSpecifier in an application specifier that delegates all
 * calls to it and externalizes only the wrapped instance.
 */
public class AppMetricPrefixSpecifierFactory {

	/**
	 * The specifier is stored by reference, not copied, and a null argument is not rejected.
	 */
	public static IMetricPrefixSpecifier forMetricPrefixSpecifier( IMetricPrefixSpecifier specifier)
	{
		return new AppMetricPrefixSpecifier( specifier);
	}
	
	private static class AppMetricPrefixSpecifier implements IAppMetricPrefixSpecifier, IConstructorExternalizable
	{
		
		private final IMetricPrefixSpecifier specifier;
		
		@SuppressWarnings( "unused")
		public AppMetricPrefixSpecifier( ObjectInput in) throws ClassNotFoundException, IOException
		{
			// Reads the single object that writeExternal wrote, so the two must stay in step. A
			// stream object that is not an IMetricPrefixSpecifier fails with ClassCastException.
			this((IMetricPrefixSpecifier)in.readObject());
		}
		
		private AppMetricPrefixSpecifier( IMetricPrefixSpecifier specifier)
		{
			this.specifier = specifier;
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeObject( specifier);
		}

		public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain() {
			return specifier.getAgentNameSpecifierWithNoDomain();
		}

		public IDomainSpecifier getDomainSpecifier() {
			return specifier.getDomainSpecifier();
		}

		public AgentMetricPrefix[] getMatchingAgentMetricPrefixes(
				AgentMetricPrefix prefix) {
			return specifier.getMatchingAgentMetricPrefixes( prefix);
		}

		public MetricPrefix[] getMatchingMetricPrefixes( MetricPrefix prefix) {
			return specifier.getMatchingMetricPrefixes( prefix);
		}

		public IAgentMetricPrefixSpecifier getMetricPrefixSpecifier()
		{
			return specifier.getMetricPrefixSpecifier();
		}

		/**
		 * Returns the delegate's result as is, so the remapped specifier is not wrapped in this
		 * class.
		 */
		public IMetricPrefixSpecifier getRemappedMetricPrefixSpecifier( IAgentMapper remapper) {
			return specifier.getRemappedMetricPrefixSpecifier( remapper);
		}

		public boolean matchesAgentMetricPrefix(AgentMetricPrefix attribute) {
			return specifier.matchesAgentMetricPrefix( attribute);
		}

		public boolean matchesAgentName(AgentName process) {
			return specifier.matchesAgentName( process);
		}

		public boolean matchesMetricPrefix( MetricPrefix metricPrefix) {
			return specifier.matchesMetricPrefix( metricPrefix);
		}

		/**
		 * Changes the shared delegate, so any other holder of the same specifier sees the change.
		 */
		public void setCaseSensitive(boolean caseSensitive)
		{
			specifier.setCaseSensitive( caseSensitive);
		}
		
		/**
		 * Lets callers unwrap to the specifier that was passed to the factory.
		 */
		public IMetricPrefixSpecifier getDelegate()
		{
			return specifier;
		}
		
	}
	
}
