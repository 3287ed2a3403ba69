/*
 * Wraps another IMetricSpecifier and hands every matching, domain and case-sensitivity call to it
 * unchanged. Being an IAppMetricSpecifier is the only thing it adds.
 */
package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The AppMetricSpecifier is a transparent decorator for an IMetricSpecifier for AGM to be able
 * to safely discriminate between agent metric specifiers used for AGM usage and a generic agent
 * metric specifier.
 */
public final class AppMetricSpecifier implements IAppMetricSpecifier, IConstructorExternalizable {

	private final IMetricSpecifier fSpecifier;

	/**
	 * Protected, so instances come from this package, such as through the factory's
	 * forMetricSpecifier.
	 */
	protected AppMetricSpecifier(IMetricSpecifier specifier) {
		fSpecifier = specifier;
	}
	
	/**
	 * Reads back the single object that writeExternal writes, so both must stay in step.
	 */
	public AppMetricSpecifier(ObjectInput in) throws ClassNotFoundException, IOException {
		this((IMetricSpecifier) in.readObject());
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fSpecifier);
	}
	
	public IDomainSpecifier getDomainSpecifier() {
		return fSpecifier.getDomainSpecifier();
	}

	public IMetricSpecifier getNewSpecifierForRenamedAgents(
			IAgentMapper agentMapper) {
		// The delegate's result is returned as is and is not wrapped again, so it is an
		// AppMetricSpecifier only if the delegate returns one.
		return fSpecifier.getNewSpecifierForRenamedAgents(agentMapper);
	}

	public IMetricSpecifier getNewSpecifierForRewrittenDomain(
			IDomainSpecifier spec) {
		return fSpecifier.getNewSpecifierForRewrittenDomain(spec);
	}

	public boolean matchesAgentMetric(AgentMetric agentMetric) {
		return fSpecifier.matchesAgentMetric(agentMetric);
	}

	public boolean matchesAgentName(AgentName agentName) {
		return fSpecifier.matchesAgentName(agentName);
	}

	public boolean matchesMetric(Metric metric) {
		return fSpecifier.matchesMetric(metric);
	}
	
	/**
	 * This changes the wrapped specifier itself, so any other holder of that specifier sees the
	 * new setting.
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		fSpecifier.setCaseSensitive(caseSensitive);
	}

}
