package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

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

/**
 * Matches every agent name. It has no state, so externalization writes and reads nothing, and any
 * two instances are interchangeable.
 */
public class MatchAllAgentNameSpecifierIgnoringDomain implements IAgentNameSpecifierIgnoringDomain, Externalizable
{
  private static final long serialVersionUID = 1074903157199619859L;

  public void setCaseSensitive(boolean caseSensitive)
  {
    Assertion.unimplemented();
  }

  public boolean matchesAgentName(AgentName processToCompare)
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
  
  public String getAgentNameSpecifierURL()
  {
    return "<All>";  //$NON-NLS-1$
  }
  
  public ProcessSpecifierType createProcessSpecifierType()
  {
    // Delegates to the shared match-any specifier, so the XML form is the same as for an explicit
    // match-any specifier.
    return AgentNameSpecifierIgnoringDomain.getMatchAnyAgentNameSpecifier().createProcessSpecifierType();
  }
  
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
  }

  public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(IAgentClusterService agentClusterService)
  {
  	// In order to transform a "match all" specifier into a transaction trace specifier, we take a match all specifier, add it to 
  	// an exclusion of a list of specific specifiers for each cluster agent. I.E. if we have two agents foo and bar we transform
  	// match all to something like:
  	//  AND(MATCHALL, NOT(OR(SPECIFIC(foo), SPECIFIC(bar))))
  	
  	AgentName[] agentNames = null;
  	// If the agent list cannot be fetched, this specifier is returned unchanged and still matches
  	// every agent.
  	try
  	{
  		agentNames = agentClusterService.getAgentNames(); 
  	}
  	catch (ConnectionException ce)
  	{
  		return this;
  	}
  	
    // The array's runtime type is MatchExactAgentNameSpecifier, so storing any other specifier
    // type in it throws ArrayStoreException.
    IAgentNameSpecifierIgnoringDomain[] clusterAgentExpressions = new MatchExactAgentNameSpecifier[agentNames.length];
    for(int i = 0; i < agentNames.length; i++)
    {
      clusterAgentExpressions[i] = new MatchExactAgentNameSpecifier(agentNames[i]);
    }

	  return new BooleanAndAgentNameSpecifierIgnoringDomain(new IAgentNameSpecifierIgnoringDomain[] {this, new BooleanNotAgentNameSpecifierIgnoringDomain(new BooleanOrAgentNameSpecifierIgnoringDomain(clusterAgentExpressions))});
  }
  
  /**
   * All instances of this class are equal.
   */
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    return true;
  }
  
  public int hashCode() {
    // Every instance is equal to every other, so the hash depends only on the class name. This
    // keeps it consistent with equals.
    return getClass().getName().hashCode();
  }    
}
