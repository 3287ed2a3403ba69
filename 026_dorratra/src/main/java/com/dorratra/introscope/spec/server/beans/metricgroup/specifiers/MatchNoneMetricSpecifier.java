package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Matches no metric: the metric specifier of queries that name what they want in other ways (an
 * alert, a calculator, a metric grouping). It has no state, so any two instances are interchangeable.
 */
public class MatchNoneMetricSpecifier implements IMetricSpecifier, Externalizable
{
  private static final long serialVersionUID = 1L;

  public void setCaseSensitive(boolean caseSensitive)
  {
    // matching nothing does not depend on case
  }

  public boolean matchesMetric(Metric metric)
  {
    return false;
  }

  public boolean matchesAgentName(AgentName agentName)
  {
    return false;
  }

  public boolean matchesAgentMetric(AgentMetric agentMetric)
  {
    return false;
  }

  public IDomainSpecifier getDomainSpecifier()
  {
    return DomainSpecifier.getMatchNoneDomainSpecifier();
  }

  public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper remapper)
  {
    return this;
  }

  public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier newDomain)
  {
    return this;
  }

  public String toString()
  {
    return "<None>"; //$NON-NLS-1$
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
  }

  public boolean equals(Object obj)
  {
    return obj != null && getClass() == obj.getClass();
  }

  public int hashCode()
  {
    return getClass().getName().hashCode();
  }
}
