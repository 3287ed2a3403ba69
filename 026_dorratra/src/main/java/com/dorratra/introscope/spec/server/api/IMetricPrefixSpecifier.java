package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;

/**
 * A class that will let you select {@link MetricPrefix}'es based on various
 * discriminators.
 * 
 */
public interface IMetricPrefixSpecifier {

  /**
   * Sets the patterns to be treated as case sensitive or not.
   * 
   * @param caseSensitive
   *            true for case sensitive, false for case insensitive
   */
  public void setCaseSensitive(boolean caseSensitive);

  /**
   * Checks to see if the passed in metric prefix matches this.
   * 
   * @param metricPrefix
   *            metric prefix to compare
   * 
   * @return true if the metric prefix matches this, else false
   */
  public boolean matchesMetricPrefix(MetricPrefix metricPrefix);

  /**
   * Checks whether the given agent is selected, with no metric prefix involved. This method and
   * matchesMetricPrefix are the non-deprecated ways to match. The AgentMetricPrefix methods below
   * are deprecated in favour of AgentName and MetricPrefix. Implementations must also support
   * getRemappedMetricPrefixSpecifier, which returns a new specifier for remapped agents rather
   * than changing this one.
   */
  public boolean matchesAgentName(AgentName agentName);

  /**
   * Checks to see if the passed in attribute matches this.
   * 
   * @param attribute
   *            attribute to compare
   * 
   * @deprecated Porting to MetricPrefix and AgentName
   * 
   * @return true if the attribute matches this, else false
   */
  @Deprecated
  public boolean matchesAgentMetricPrefix(AgentMetricPrefix attribute);

  /**
   * Finds the subset of attributes that match.
   * 
   * @deprecated A better name would be getAgentMetricPrefixes(...).
   * @param agentPrefix
   *            agent name to compare
   * @return array of all attributes that match this agent
   */
  @Deprecated
  public AgentMetricPrefix[] getMatchingAgentMetricPrefixes(AgentMetricPrefix agentPrefix);

  /**
   * Return the {@link MetricPrefix}es for the given prefix that match this.
   * @param metricPrefix the {@link MetricPrefix} to check
   * @return array of the matching {@link MetricPrefix}es
   */
  public MetricPrefix[] getMatchingMetricPrefixes(MetricPrefix metricPrefix);

  /**
   * Gets the {@link IDomainSpecifier} specified by this
   * {@link IMetricPrefixSpecifier}.
   * 
   * @return domain specifier
   */
  public IDomainSpecifier getDomainSpecifier();

  /**
   * Gets the agent specifier information.
   * 
   * @deprecated MetricPrefix
   * 
   * @return new agent specifier information
   */
  @Deprecated
  public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain();

  /**
   * Gets the {@link IAgentMetricPrefixSpecifier} gives agent related
   * information.
   * 
   * @deprecated eventually we want to port this to {@link AgentName} and
   *             {@link MetricPrefix}. Users of {@link AgentMetricPrefix} can
   *             convert from/to {@link AgentName} and {@link MetricPrefix} via
   *             {@link ParsedMetricPrefix#getParsedMetricPrefix(MetricPrefix)}
   * 
   * @return the metric prefix specifier
   */
  @Deprecated
  public IAgentMetricPrefixSpecifier getMetricPrefixSpecifier();

  /**
   * Returns a new {@link IMetricPrefixSpecifier} that is the remapped version
   * of this specifier.
   * 
   * @param remapper
   *            {@link IAgentMapper} remap the agent.
   * @return a new {@link IMetricPrefixSpecifier} that matches based on the
   *         remapped agent.
   */
  public IMetricPrefixSpecifier getRemappedMetricPrefixSpecifier(IAgentMapper remapper);

}
