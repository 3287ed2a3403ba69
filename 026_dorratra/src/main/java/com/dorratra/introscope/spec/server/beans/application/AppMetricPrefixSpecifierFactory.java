/*
 * Wraps an IMetricPrefixSpecifier in a private class that also implements
 * IAppMetricPrefixSpecifier and IConstructorExternalizable. Every query method forwards to the
 * wrapped specifier, and getDelegate() hands it back. The wrapper therefore adds a type marker and
 * a serialization form but no matching logic of its own. Serialization writes the delegate as one
 * object, and the ObjectInput constructor reads it back.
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
 * Factory class for instances of IAppMetricPrefixSpecifier.
 */
public class AppMetricPrefixSpecifierFactory
{
	
	/**
	 * Returns a new IMetricPrefixSpecifier which represents the IMetricPrefixSpecifier component of the
	 * IViewFilter for an Application.
	 */
	public static IMetricPrefixSpecifier forMetricPrefixSpecifier(IMetricPrefixSpecifier metricSpecifier)
	{
		return new AppMetricPrefixSpecifier(metricSpecifier);
	}
	
	private static class AppMetricPrefixSpecifier 
		implements IAppMetricPrefixSpecifier, IConstructorExternalizable
	{
		/**
		 * Final and set once; all behavior of this wrapper comes from it.
		 */
		private final IMetricPrefixSpecifier specifier;

		/**
		 * Reads back exactly the single object that writeExternal writes. If writeExternal ever
		 * writes more fields, this constructor must read them in the same order.
		 */
		public AppMetricPrefixSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
		{
			this( (IMetricPrefixSpecifier)in.readObject());
		}
		private AppMetricPrefixSpecifier(final IMetricPrefixSpecifier specifier)
		{
			this.specifier = specifier;
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeObject(specifier);
		}

		public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain()
		{
			return specifier.getAgentNameSpecifierWithNoDomain();
		}

		public IDomainSpecifier getDomainSpecifier()
		{
			return specifier.getDomainSpecifier();
		}

		public AgentMetricPrefix[] getMatchingAgentMetricPrefixes(AgentMetricPrefix prefix)
		{
			return specifier.getMatchingAgentMetricPrefixes(prefix);
		}

		public MetricPrefix[] getMatchingMetricPrefixes(MetricPrefix prefix)
		{
			return specifier.getMatchingMetricPrefixes(prefix);
		}

		public IAgentMetricPrefixSpecifier getMetricPrefixSpecifier()
		{
			return specifier.getMetricPrefixSpecifier();
		}

		/**
		 * The remapped specifier is returned as the delegate produces it, without this wrapper
		 * around it.
		 */
		public IMetricPrefixSpecifier getRemappedMetricPrefixSpecifier(IAgentMapper remapper)
		{
			return specifier.getRemappedMetricPrefixSpecifier(remapper);
		}

		public boolean matchesAgentMetricPrefix(AgentMetricPrefix attribute)
		{
			return specifier.matchesAgentMetricPrefix(attribute);
		}

		public boolean matchesAgentName(AgentName process)
		{
			return specifier.matchesAgentName(process);
		}

		public boolean matchesMetricPrefix(MetricPrefix metricPrefix)
		{
			return specifier.matchesMetricPrefix(metricPrefix);
		}

		/**
		 * Changes the case sensitivity of the shared delegate itself, so any other holder of the
		 * same specifier sees the change.
		 */
		public void setCaseSensitive(boolean b)
		{
			specifier.setCaseSensitive(b);
		}

		/**
		 * Exposes the wrapped specifier for callers that need the unwrapped object.
		 */
		public IMetricPrefixSpecifier getDelegate()
		{
			return specifier;
		}
		
	}
}
