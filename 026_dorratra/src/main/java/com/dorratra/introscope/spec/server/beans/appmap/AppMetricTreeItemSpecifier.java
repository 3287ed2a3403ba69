package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The AppMetricTreeItemSpecifier is a transparent decorator for an IMetricTreeItemSpecifier for AGM to be able
 * to safely discriminate between metric tree item specifiers used for AGM usage and a generic metric
 * tree item specifier.
 */
public class AppMetricTreeItemSpecifier implements IAppMetricTreeItemSpecifier, IConstructorExternalizable {
	/**
	 * Every method forwards to this specifier; the wrapper adds only its type.
	 */
	private IMetricTreeItemSpecifier fSpecifier;
	
	/**
	 * Read constructor. It reads exactly the single object that writeExternal writes, so both
	 * sides must stay in step.
	 */
	public AppMetricTreeItemSpecifier(ObjectInput in) throws ClassNotFoundException, IOException {
		this((IMetricTreeItemSpecifier) in.readObject());
	}
	
	protected AppMetricTreeItemSpecifier(IMetricTreeItemSpecifier specifier) {
		fSpecifier = specifier;
	}

	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain() {
		return fSpecifier.getAgentNameSpecifierWithNoDomain();
	}

	public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier(
			IAgentMapper remapper) {
		// Returns the delegate's result unwrapped, so the remapped specifier no longer carries
		// this type.
		return fSpecifier.getRemappedMetricTreeItemSpecifier(remapper);
	}

	public boolean matchesAgentName(AgentName process) {
		return fSpecifier.matchesAgentName(process);
	}

	public boolean matchesItem(IAgentMetricTreeItem item) {
		return fSpecifier.matchesItem(item);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fSpecifier);
	}
}
