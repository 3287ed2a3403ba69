/*
 * Every test answers yes, so both rewriting methods return this same instance and serialization
 * carries no fields.
 */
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
 * Matches every metric of every agent, in any domain: the specifier of a search that names no
 * pattern. It has no state, so any two instances are interchangeable.
 */
public class MatchAllMetricSpecifier implements IMetricSpecifier, Externalizable
{
  private static final long serialVersionUID = 1L;

  public void setCaseSensitive(boolean caseSensitive)
  {
    // matching everything does not depend on case
  }

  public boolean matchesMetric(Metric metric)
  {
    return true;
  }

  public boolean matchesAgentName(AgentName agentName)
  {
    return true;
  }

  public boolean matchesAgentMetric(AgentMetric agentMetric)
  {
    return true;
  }

  /**
   * The domain comes from DomainSpecifier's match-any specifier, not from a field.
   */
  public IDomainSpecifier getDomainSpecifier()
  {
    return DomainSpecifier.getMatchAnyDomainSpecifier();
  }

  /**
   * Renaming agents cannot change a result that is true for every agent, so no new specifier is
   * built.
   */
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
    return "<All>"; //$NON-NLS-1$
  }

  /**
   * Nothing is written or read because there is no state; readExternal relies on the default
   * public no-argument constructor.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
  }

  /**
   * Equality depends on the exact class alone, so a subclass instance never equals a plain one;
   * hashCode matches by hashing the class name.
   */
  public boolean equals(Object obj)
  {
    return obj != null && getClass() == obj.getClass();
  }

  public int hashCode()
  {
    return getClass().getName().hashCode();
  }
}
