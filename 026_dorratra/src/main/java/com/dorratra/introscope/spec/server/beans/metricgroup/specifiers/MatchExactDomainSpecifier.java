/*
 * Matches a single domain by its full name, both for plain domain names and for the domain of an
 * AgentName. The name is written as one UTF string for externalization. The IDomain constructor
 * stores the domain's full name, and readExternal restores the string after the public no-argument
 * constructor runs.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.xml.binding.DomainSpecifierType;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MatchExactDomainSpecifier implements IDomainSpecifier, Externalizable
{
  private static final long serialVersionUID = -3449571233349165448L;

  /**
   * Null after the no-argument constructor until readExternal runs; matching, equals and hashCode
   * call methods on it.
   */
  private String fDomain;

  public MatchExactDomainSpecifier()
  {
  }
  
  public MatchExactDomainSpecifier(String domain)
  {
    fDomain = domain;
  }

  public MatchExactDomainSpecifier(IDomain domain)
  {
    fDomain = domain.IDomain_getFullName();
  }

  public boolean matchesDomain(String domainName)
  {
    // Case-sensitive String.equals, so a null argument returns false.
    return fDomain.equals(domainName);
  }

  public boolean matchesAgentName(AgentName processToCompare)
  {
    // Compares the stored name with the agent's domain using fDomain.equals.
    return fDomain.equals(processToCompare.getDomain());
  }

  public void setCaseSensitive(boolean caseSensitive)
  {
    Assertion.unimplemented(Messages.getString( "MatchExactDomainSpecifier.ClassCaseSensitivityError_Log" )); //$NON-NLS-1$
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // writeUTF and readUTF must stay paired. writeUTF rejects a null domain and any name whose
    // modified UTF-8 form exceeds 65535 bytes.
    out.writeUTF(fDomain);
  }
  
  /**
   * @see com.dorratra.introscope.spec.server.api.IDomainSpecifier#getDomainSpecifierURL()
   */
  public String getDomainSpecifierURL()
  {
    return fDomain;
  }

  public String toString()
  {
    return ( new StringBuilder( "exact: " ) ).append( fDomain ).toString(); //$NON-NLS-1$
  }
  
  public boolean equals( final Object obj )
  {
    if (obj == this)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    
    final MatchExactDomainSpecifier other = (MatchExactDomainSpecifier) obj;
    if(!fDomain.equals(other.fDomain))
      return false;
    
    return true;
  }
  
  public int hashCode()
  {
    return fDomain.hashCode();
  }
  
  public DomainSpecifierType createDomainSpecifierType()
  {
    return DomainSpecifier.createDomainSpecifierType( fDomain );
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    fDomain = in.readUTF();
  }
}
