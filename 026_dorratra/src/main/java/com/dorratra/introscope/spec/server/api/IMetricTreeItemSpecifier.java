package com.dorratra.introscope.spec.server.api;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;

/**
 * A class that will allow you to specify some criteria for which items fall
 * under a {@link IAgentMetricTreeItem} such as a {@link TriggerTreeFolder}.
 * 
 */
public interface IMetricTreeItemSpecifier {

  /**
   * Tests whether the given tree item is selected. matchesAgentName answers the same question
   * using only the agent name.
   */
  public boolean matchesItem(IAgentMetricTreeItem item);

  /**
   * @param processName
   * @return true if an item has an agent equal to the passed in name.
   */
  public boolean matchesAgentName(AgentName processName);

  /**
   * 
   * @return the optional agent specifier information for those specifiers that
   *         support domain independent agent specification.
   */
  public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain();

  /**
   * 
   * @param metricIdRemapper
   *            remaps agent names.
   * @return a remapped IMetricTreeItemSpecifier such as
   *         MetricTriggerTreeItemRemappingSpecifier
   */

  public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier(IAgentMapper metricIdRemapper);

}
