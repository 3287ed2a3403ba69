/*
 * Tests agent metrics against one stored AgentMetric, looking only at its prefix and attribute
 * name. The stored metric crosses streams as a single object: writeExternal writes it and the
 * ObjectInput constructor reads it back, so both sides must handle exactly that one object.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Agent metric specifier which matches by metric prefix and attribute name
 * only, compared by identity.
 */
public class MatchExactAgentMetricPathSpecifier implements IAgentMetricSpecifier, IConstructorExternalizable
{
  private final AgentMetric fMetric;
  
  /**
   * Rebuilds the specifier from a stream by reading the one object that writeExternal writes. A
   * stream object that is not an AgentMetric raises ClassCastException.
   */
  public MatchExactAgentMetricPathSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
  {
    fMetric = (AgentMetric) in.readObject();
  }
  
  public MatchExactAgentMetricPathSpecifier(AgentMetric metric)
  {
    super();
    fMetric = metric;
  }
    
  public boolean matches(AgentMetric attribute)
  {
    // Both checks use ==, so an attribute whose prefix or name is an equal but separate object
    // does not match. A null attribute throws NullPointerException.
    if (fMetric.getAgentMetricPrefix() == attribute.getAgentMetricPrefix() && fMetric.getAttributeName() == attribute.getAttributeName())
    {
      return true;
    }
    return false;
  }

  public void setCaseSensitive(boolean caseSensitive)
  {
    Assertion.unimplemented(Messages.getString( "MatchExactAgentMetricPathSpecifier.ClassCaseSensitivityError_Log" )); //$NON-NLS-1$
  }
  
  public String toString()
  {
    return ( new StringBuilder( "exactPath: " ) ).append( fMetric ).toString(); //$NON-NLS-1$
  }

  /* (non-Javadoc)
   * @see com.dorratra.util.io.IConstructorExternalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(final ObjectOutput out) throws IOException
  {
    out.writeObject(fMetric);
  }
  
  public boolean equals( final Object obj )
  {
    if (obj == this)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    
    final MatchExactAgentMetricPathSpecifier other = (MatchExactAgentMetricPathSpecifier) obj;
    if(!fMetric.equals(other.fMetric))
      return false;
    
    return true;
  }
  
  public int hashCode()
  {
    return fMetric.hashCode();
  }
}
