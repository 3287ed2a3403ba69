/*
 * Matches exactly one agent metric, judged by AgentMetric.equals, and serializes it as a single
 * object through the stream constructor and writeExternal. equals and hashCode both come from the
 * stored metric, so specifiers for equal metrics are interchangeable as map or set keys.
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

public final class MatchExactAgentMetricSpecifier implements IAgentMetricSpecifier, IConstructorExternalizable
{
  private final AgentMetric fMetric;
  
  /**
   * Must read the same single object that writeExternal writes; a stream object that is not an
   * AgentMetric raises ClassCastException.
   */
  public MatchExactAgentMetricSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
  {
    fMetric = (AgentMetric) in.readObject();
  }
  
  public MatchExactAgentMetricSpecifier(AgentMetric metric)
  {
    super();
    fMetric = metric;
  }
    
  public boolean matches(AgentMetric attribute)
  {
    // Null handling is left to AgentMetric.equals, while a null stored metric throws
    // NullPointerException.
    return fMetric.equals(attribute);
  }

  /**
   * The argument is never stored, so matching stays as AgentMetric.equals defines it.
   */
  public void setCaseSensitive(boolean caseSensitive)
  {
    Assertion.unimplemented(Messages.getString( "MatchExactAgentMetricSpecifier.ClassCaseSensitivityError_Log" )); //$NON-NLS-1$
  }
  
  public String toString()
  {
    return ( new StringBuilder( "exact: " ) ).append( fMetric ).toString(); //$NON-NLS-1$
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
    
    final MatchExactAgentMetricSpecifier other = (MatchExactAgentMetricSpecifier) obj;
    if(!fMetric.equals(other.fMetric))
      return false;
    
    return true;
  }
  
  public int hashCode()
  {
    return fMetric.hashCode();
  }
}
