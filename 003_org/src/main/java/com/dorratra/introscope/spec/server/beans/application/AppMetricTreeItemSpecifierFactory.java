/*
 * Wraps a metric tree item specifier in a private application specifier that forwards agent-name
 * matching, item matching and remapping to it. Only the wrapped specifier is serialized. The
 * ObjectInput constructor reads it back and wraps it again.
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
 * Wraps an IMetricTreeItemSpecifier in an application specifier that delegates all
 * calls to it and externalizes only the wrapped instance.
 */
public class AppMetricTreeItemSpecifierFactory {

	public static IMetricTreeItemSpecifier forMetricTreeItemSpecifier( IMetricTreeItemSpecifier specifier)
	{
		// The argument is stored by reference, and a null argument is accepted.
		return new AppMetricTreeItemSpecifier( specifier);
	}
	
	private static class AppMetricTreeItemSpecifier implements IAppMetricTreeItemSpecifier, IConstructorExternalizable {
		
		private final IMetricTreeItemSpecifier specifier;
		
		@SuppressWarnings( "unused")
		public AppMetricTreeItemSpecifier( ObjectInput in) throws ClassNotFoundException, IOException
		{
			// Must read exactly what writeExternal writes, which is one object. A stream object
			// that is not an IMetricTreeItemSpecifier fails with ClassCastException.
			this( (IMetricTreeItemSpecifier)in.readObject());
		}
		
		private AppMetricTreeItemSpecifier( IMetricTreeItemSpecifier specifier)
		{
			this.specifier = specifier;
		}

		
		public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain() {
			return specifier.getAgentNameSpecifierWithNoDomain();
		}

		
		/**
		 * Returns the delegate's result unwrapped, so the remapped specifier is no longer an
		 * application specifier.
		 */
		public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier( IAgentMapper remapper) {
			return specifier.getRemappedMetricTreeItemSpecifier( remapper);
		}

		
		public boolean matchesAgentName( AgentName process) {
			return specifier.matchesAgentName( process);
		}

		
		public boolean matchesItem( IAgentMetricTreeItem item) {
			return specifier.matchesItem( item);
		}

		public void writeExternal( ObjectOutput out) throws IOException
		{
			out.writeObject( specifier);
		}

		
		/**
		 * Hands back the wrapped specifier so callers can unwrap it.
		 */
		public IMetricTreeItemSpecifier getDelegate() {
			return specifier;
		}
		
	}
	
}
