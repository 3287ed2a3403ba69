/*
 * Matches any agent whose process URL without its domain equals that of a stored agent name, so
 * agents that differ only in domain match alike. The name is serialized as one object and restored
 * through the public no-argument constructor and readExternal. For transaction traces, the
 * specifier turns itself into the cluster service's expression for that agent when the service
 * provides one.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentClusterService;
import com.dorratra.introscope.xml.binding.ProcessSpecifierType;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MatchExactAgentNameSpecifierIgnoringDomain implements IAgentNameSpecifierIgnoringDomain, Externalizable
{
  private static final long serialVersionUID = -440902216294790506L;
  /**
   * Null between the no-argument constructor and readExternal. Matching, equality, hashing and URL
   * lookups all dereference it.
   */
  private AgentName fAgentName;

  public MatchExactAgentNameSpecifierIgnoringDomain()
  {
  }

  public MatchExactAgentNameSpecifierIgnoringDomain(AgentName process)
  {
    fAgentName = process;
  }
  
  public AgentName getAgentName()
  {
    return fAgentName;
  }
  
  public String toString()
  {
    return ( new StringBuilder( "exact: " ) ).append( fAgentName ).toString(); //$NON-NLS-1$
  }
  
  public boolean matchesAgentName(AgentName processToCompare)
  {
    // Both names are reduced to their domain-free URL and compared with equals. Two AgentName
    // values that share that URL but sit in different domains therefore match, while a null
    // argument throws NullPointerException.
    return fAgentName.getProcessURLWithoutDomain().equals(processToCompare.getProcessURLWithoutDomain());
  }  

  public void setCaseSensitive(boolean caseSensitive)
  {
    Assertion.unimplemented( Messages.getString( "MatchExactAgentNameSpecifierIgnoringDomain.ClassCaseSensitivityError_Log" ) ); //$NON-NLS-1$
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(fAgentName);
  }
  
  public String getAgentNameSpecifierURL()
  {
    // Uses getProcessURL, not the getProcessURLWithoutDomain value that matchesAgentName compares.
    return fAgentName.getProcessURL();
  }
  
  public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(IAgentClusterService agentClusterService)
  {
    // Use the cluster service's expression for this agent; fall back to this specifier
    // if there is none or the service cannot be reached.
    IAgentNameSpecifierIgnoringDomain agentSpec = null;
    try
    {
      agentSpec = agentClusterService.getAgentClusterAgentExpression(fAgentName);
    }
    catch (ConnectionException ce)
    {
      return this;
    }
    
    if (agentSpec == null)
    {
      return this;
    }
    else
    {
      return agentSpec;
    }
  }

  public ProcessSpecifierType createProcessSpecifierType()
  {
    final AgentNameSpecifierIgnoringDomain spec = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(fAgentName);
    return spec.createProcessSpecifierType();
  }
  
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    fAgentName = (AgentName) in.readObject();
  }
  
  public boolean equals( final Object obj )
  {
    if (obj == this)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    
    final MatchExactAgentNameSpecifierIgnoringDomain other = (MatchExactAgentNameSpecifierIgnoringDomain) obj;
    // Equality compares the whole AgentName, so two specifiers whose names differ only in domain
    // are unequal even though they match the same agents. hashCode follows the same rule.
    if(!fAgentName.equals(other.fAgentName))
      return false;
    
    return true;
  }
  
  public int hashCode()
  {
    return fAgentName.hashCode();
  }
}
