/*
 * Selects agent metrics by their attribute type alone: matches is true unless
 * TypeInquisitor.isDoNotAggregate reports that type. The class has no state, so externalization
 * writes and reads nothing and equality depends only on the class.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Matches every agent metric except those whose type says their values must not be aggregated.
 */
public class ExcludeDontAggregate implements IAgentMetricSpecifier, Externalizable
{
  private static final long serialVersionUID = 1L;

  public void setCaseSensitive(boolean caseSensitive)
  {
    // the type alone decides
  }

  public boolean matches(AgentMetric agentMetric)
  {
    // A null agentMetric throws NullPointerException here, because its attribute type is read
    // without a check.
    return !TypeInquisitor.isDoNotAggregate(agentMetric.getAttributeType());
  }

  public String toString()
  {
    return "not DoNotAggregate"; //$NON-NLS-1$
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
  }

  public boolean equals(Object obj)
  {
    // Comparing classes exactly makes instances of a subclass unequal to this one, and hashing the
    // class name gives every equal instance the same hash.
    return obj != null && getClass() == obj.getClass();
  }

  public int hashCode()
  {
    return getClass().getName().hashCode();
  }
}
