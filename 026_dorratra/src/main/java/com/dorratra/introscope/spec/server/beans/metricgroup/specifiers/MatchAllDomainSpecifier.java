/*
 * Answers true for every domain and agent name, and stands for all domains both as text ("<All>"
 * as the URL, ".*" from toString) and as XML, where DomainSpecifier builds the match-all binding.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.xml.binding.DomainSpecifierType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Matches every domain. It has no state, so externalization writes and reads nothing, and any two
 * instances are interchangeable.
 */
public class MatchAllDomainSpecifier implements IDomainSpecifier, Externalizable
{
  private static final long serialVersionUID = 1L;

  /**
   * Ignored, because neither matches method looks at its argument.
   */
  public void setCaseSensitive(boolean caseSensitive)
  {
    // matching everything does not depend on case
  }

  public boolean matchesDomain(String domainName)
  {
    return true;
  }

  public boolean matchesAgentName(AgentName agentName)
  {
    return true;
  }

  public String getDomainSpecifierURL()
  {
    return "<All>"; //$NON-NLS-1$
  }

  public DomainSpecifierType createDomainSpecifierType()
  {
    // The XML form of match-all comes from DomainSpecifier, so this class and DomainSpecifier
    // produce the same binding.
    return DomainSpecifier.createMatchAllDomainSpecifierType();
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
    // Comparing classes exactly keeps subclasses unequal to this class, and the class-name hash
    // gives every instance the same hash, as equals requires.
    return obj != null && getClass() == obj.getClass();
  }

  public int hashCode()
  {
    return getClass().getName().hashCode();
  }
}
