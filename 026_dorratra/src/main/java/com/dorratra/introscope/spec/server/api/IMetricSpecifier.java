package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;

/**
 * A class that will let you select {@link Metric}'s based on various
 * discriminators.
 * 
 */
public interface IMetricSpecifier {

	/**
	 * Sets the patterns to be treated as case sensitive or not.
	 * 
	 * @param caseSensitive true for case sensitive, false for case insensitive
	 */
	public void setCaseSensitive(boolean caseSensitive);

	/**
	 * Determine if this specifier contains the <tt>metric</tt>. Determining
	 * this requires ignoring domains so this should be considered an
	 * inefficient operation. Implementers must be careful to not just match the
	 * agent and metric name in this case, but must also ignore the domains.
	 * 
	 * @param metric
	 *            metric to check
	 * @return true if the <tt>metric</tt> is selected, false otherwise
	 */
	public boolean matchesMetric(Metric metric);

	/**
	 * Checks to see if the passed in process name matches this.
	 * 
	 * @param agentName
	 *            agent name to compare
	 * @return true if the agent matches this
	 */
	public boolean matchesAgentName(AgentName agentName);

	/**
	 * Determine if this specifier contains the <tt>agentMetric</tt>. So long as the
	 * <tt>agentMetric</tt> is from a matching agent, this specifier will return true
	 * even if the domains do not match.
	 * 
	 * @param agentMetric
	 *            metric to check
	 * @return true if the metric matches this specifier, false otherwise
	 */
	public boolean matchesAgentMetric(AgentMetric agentMetric);

	/**
	 * Get the {@link IDomainSpecifier} for this {@link IMetricSpecifier}
	 * 
	 * @return domain specifier
	 */
	public IDomainSpecifier getDomainSpecifier();

	/**
	 * Assuming that the AgentName in this specifier is a remappable AgentName,
	 * ie. the AgentName is the form "AppName|NodeName", this will create a new
	 * {@link IMetricSpecifier} based on this one but whose
	 * remappable/changeable portion of the AgentName will be changed.
	 * 
	 * @param remapper
	 *            implementation of an {@link IAgentMapper}
	 * @return a new {@link IMetricSpecifier} that will match staticKey|remapped
	 *         where remapped is the result of
	 *         {@link IAgentMapper#getRemappedAgentName(AgentName)} on the
	 *         remappable portion of the agent specifier to which this
	 *         {@link IMetricSpecifier} applies, or <tt>null</tt> if the agent
	 *         does not change.
	 */
	public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper remapper);

	/**
	 * Return a new {@link IMetricSpecifier} with the domain rewritten as
	 * specified, and the agent/metric portions left alone.
	 * 
	 * @param newDomain
	 *            domain specifier for the domain to put into the
	 *            {@link IMetricSpecifier} returned, or <tt>null</tt> if the
	 *            domain specifier does not change
	 * 
	 * @return a new {@link IMetricSpecifier} with the domain rewritten but the
	 *         agent/metric portions left alone
	 */
	public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier newDomain);

}
