/*
 * Implements IMetricPrefixSpecifier by forwarding every call unchanged to the specifier given to
 * the constructor. Matching, case sensitivity and remapping therefore behave exactly as the
 * wrapped object decides. A subclass can override single methods and keep the forwarding for the
 * rest.
 */
package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;

public class DelegatingMetricPrefixSpecifier implements IMetricPrefixSpecifier {
	/**
	 * The wrapped specifier is fixed at construction and never replaced, so every call reaches the
	 * same target.
	 */
	private final IMetricPrefixSpecifier fMetricPrefixSpecifier;

	/**
	 * No null check is made; a null argument only shows up as a NullPointerException on the first
	 * forwarded call.
	 */
	public DelegatingMetricPrefixSpecifier(IMetricPrefixSpecifier metricPrefixSpecifier) {
		this.fMetricPrefixSpecifier = metricPrefixSpecifier;
	}

	@Override
	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain() {
		return fMetricPrefixSpecifier.getAgentNameSpecifierWithNoDomain();
	}

	@Override
	public IDomainSpecifier getDomainSpecifier() {
		return fMetricPrefixSpecifier.getDomainSpecifier();
	}

	@Override
	public AgentMetricPrefix[] getMatchingAgentMetricPrefixes(AgentMetricPrefix prefix) {
		return fMetricPrefixSpecifier.getMatchingAgentMetricPrefixes(prefix);
	}

	@Override
	public MetricPrefix[] getMatchingMetricPrefixes(MetricPrefix prefix) {
		return fMetricPrefixSpecifier.getMatchingMetricPrefixes(prefix);
	}

	@Override
	public IAgentMetricPrefixSpecifier getMetricPrefixSpecifier() {
		return fMetricPrefixSpecifier.getMetricPrefixSpecifier();
	}

	@Override
	public IMetricPrefixSpecifier getRemappedMetricPrefixSpecifier(IAgentMapper remapper) {
		// Returns the wrapped specifier's result directly, so the remapped specifier is not itself
		// wrapped in a DelegatingMetricPrefixSpecifier.
		return fMetricPrefixSpecifier.getRemappedMetricPrefixSpecifier(remapper);
	}

	@Override
	public boolean matchesAgentMetricPrefix(AgentMetricPrefix attribute) {
		return fMetricPrefixSpecifier.matchesAgentMetricPrefix(attribute);
	}

	@Override
	public boolean matchesAgentName(AgentName process) {
		return fMetricPrefixSpecifier.matchesAgentName(process);
	}

	@Override
	public boolean matchesMetricPrefix(MetricPrefix metricPrefix) {
		return fMetricPrefixSpecifier.matchesMetricPrefix(metricPrefix);
	}

	@Override
	public void setCaseSensitive(boolean caseSensitive) {
		// This changes the wrapped object's state, so any other code holding the same wrapped
		// specifier sees the new setting too.
		fMetricPrefixSpecifier.setCaseSensitive(caseSensitive);
	}

}
