/*
 * Wraps an IMetricTreeItemSpecifier in a private class that implements IAppMetricTreeItemSpecifier
 * and IConstructorExternalizable. Each query forwards to the wrapped specifier, and getDelegate()
 * returns it. Serialization writes only the delegate object, which the ObjectInput constructor
 * reads back.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.application.internal.IAppMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Factory class for IAppMetricTreeItemSpecifier.
 */
public class AppMetricTreeItemSpecifierFactory
{
	
	/**
	 * Returns a new IAppMetricTreeItemSpecifier wrapping the passed in IMetricTreeItemSpecifier in order for
	 * Applications to make their own decisions about who to expose this data to.
	 */
	public static IMetricTreeItemSpecifier forMetricTreeItemSpecifier(IMetricTreeItemSpecifier specifier)
	{
		// Each call creates a new wrapper; the passed specifier is kept by reference, not copied.
		return new AppMetricTreeItemSpecifier(specifier);
	}
	
	private static class AppMetricTreeItemSpecifier implements IAppMetricTreeItemSpecifier, IConstructorExternalizable
	{

		private final IMetricTreeItemSpecifier specifier;
		
		/**
		 * Reads the one object that writeExternal writes; both sides must change together if
		 * fields are added.
		 */
		public AppMetricTreeItemSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
		{
			this( (IMetricTreeItemSpecifier) in.readObject());
		}

		private AppMetricTreeItemSpecifier(IMetricTreeItemSpecifier specifier)
		{
			this.specifier = specifier;
		}

		public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain()
		{
			return specifier.getAgentNameSpecifierWithNoDomain();
		}

		/**
		 * The remapped result is the delegate's own, returned without this wrapper around it.
		 */
		public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier(IAgentMapper remapper)
		{
			return specifier.getRemappedMetricTreeItemSpecifier(remapper);
		}

		public boolean matchesAgentName(AgentName process)
		{
			return specifier.matchesAgentName(process);
		}

		/**
		 * Matching decisions come entirely from the delegate; the wrapper adds no filtering.
		 */
		public boolean matchesItem(IAgentMetricTreeItem item)
		{
			return specifier.matchesItem(item);
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeObject(specifier);
		}

		/**
		 * Gives callers the unwrapped specifier that was passed to the factory.
		 */
		public IMetricTreeItemSpecifier getDelegate()
		{
			return specifier;
		}
		
		
	}
}
