package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Matches every agent metric. It has no state, so any two instances are interchangeable.
 */
public class MatchAllAgentMetricSpecifier implements IAgentMetricSpecifier, Externalizable
{
  private static final long serialVersionUID = 1L;

  public void setCaseSensitive(boolean caseSensitive)
  {
    // matching everything does not depend on case
  }

  public boolean matches(AgentMetric agentMetric)
  {
    return true;
  }

  public String toString()
  {
    return ".*"; //$NON-NLS-1$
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
