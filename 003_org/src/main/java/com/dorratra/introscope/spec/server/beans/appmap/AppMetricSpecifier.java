/*
 * Wraps an IMetricSpecifier as an IAppMetricSpecifier and hands every matching, rewriting and
 * case-sensitivity call to the wrapped specifier. Its externalized form is just that specifier
 * written as one object, which the ObjectInput constructor reads back.
 */
package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class AppMetricSpecifier
  implements IAppMetricSpecifier, IConstructorExternalizable
{
  private final IMetricSpecifier fSpecifier;
  
  protected AppMetricSpecifier(IMetricSpecifier specifier)
  {
    this.fSpecifier = specifier;
  }
  
  public AppMetricSpecifier(ObjectInput in)
    throws ClassNotFoundException, IOException
  {
    // Reads exactly the one object that writeExternal wrote; a stream holding anything other than
    // an IMetricSpecifier fails with ClassCastException.
    this((IMetricSpecifier)in.readObject());
  }
  
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeObject(this.fSpecifier);
  }
  
  public IDomainSpecifier getDomainSpecifier()
  {
    return this.fSpecifier.getDomainSpecifier();
  }
  
  public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper)
  {
    // The rewritten specifier is returned as the delegate built it and is not wrapped again in
    // this class.
    return this.fSpecifier.getNewSpecifierForRenamedAgents(agentMapper);
  }
  
  public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier spec)
  {
    return this.fSpecifier.getNewSpecifierForRewrittenDomain(spec);
  }
  
  public boolean matchesAgentMetric(AgentMetric agentMetric)
  {
    return this.fSpecifier.matchesAgentMetric(agentMetric);
  }
  
  public boolean matchesAgentName(AgentName agentName)
  {
    return this.fSpecifier.matchesAgentName(agentName);
  }
  
  public boolean matchesMetric(Metric metric)
  {
    return this.fSpecifier.matchesMetric(metric);
  }
  
  public void setCaseSensitive(boolean caseSensitive)
  {
    // This changes the wrapped specifier itself, so anyone else holding that same specifier sees
    // the new setting.
    this.fSpecifier.setCaseSensitive(caseSensitive);
  }
}
