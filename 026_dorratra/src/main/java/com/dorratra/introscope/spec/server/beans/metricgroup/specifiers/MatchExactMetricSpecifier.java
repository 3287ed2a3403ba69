/*
 * Matches one exact metric, that is a fixed agent name plus agent metric, and splits it into
 * separate domain, agent and agent-metric specifiers when agents are renamed or remapped. The
 * metric is serialized as one object and restored through the public no-argument constructor and
 * readExternal. Renaming builds a new specifier only when the mapper returns a different AgentName
 * instance. Remapping combines the remapper's agent specifier with the exact agent-metric
 * specifier and puts no domain restriction on the result.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MatchExactMetricSpecifier implements IMetricSpecifier, IMetricTreeItemSpecifier, Externalizable
{
  private static final long serialVersionUID = -3795727166050185282L;
  private Metric fMetric;
  
  public MatchExactMetricSpecifier()
  {
  }
  
  public MatchExactMetricSpecifier(Metric metric)
  {
    fMetric = metric;
  }

  /**
   * Builds a BooleanOrMetricSpecifier from the array; no MatchExactMetricSpecifier is created
   * here.
   */
  public static IMetricSpecifier getMetricSetSpecifier( Metric metrics[] )
  {
    return new BooleanOrMetricSpecifier( metrics );
  }

  public boolean matchesMetric(Metric metric)
  {
    return fMetric.equals(metric);
  }

  public boolean matchesAgentMetric(AgentMetric agentMetric)
  {
    return fMetric.getAgentMetric().equals( agentMetric );
  }

  public boolean matchesAgentName(AgentName process)
  {
    return fMetric.getAgentName().equals(process);
  }

  public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper)
  {
    final AgentName mappedName = agentMapper.getRemappedAgentName(fMetric.getAgentName()); 
    // Compared by reference, so an equal but new AgentName from the mapper still yields a new
    // specifier, built through Metric.getMetric with the original agent metric.
    if (mappedName == fMetric.getAgentName())
    {
      return this;
    }
    else
    {
      return new MatchExactMetricSpecifier( Metric.getMetric( mappedName, fMetric.getAgentMetric() ) );
    }
  }
  
  public IDomainSpecifier getDomainSpecifier()
  {
    return new MatchExactDomainSpecifier( fMetric.getAgentName().getDomain() );
  }
  
  public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain()
  {
    // The returned specifier matches agent names by identity, because
    // MatchExactAgentNameSpecifier.matchesAgentName uses ==.
    return new MatchExactAgentNameSpecifier( fMetric.getAgentName() );
  }

  public IAgentMetricSpecifier getAgentMetricSpecifier()
  {
    return new MatchExactAgentMetricSpecifier(fMetric.getAgentMetric());
  }

  public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier(IAgentMapper remapper)
  {
    final IDomainSpecifier domainSpec = getDomainSpecifier();
    
    // The exact domain goes only to the remapper. The specifier built below uses
    // MatchAllDomainSpecifier, so it adds no domain check of its own.
    final IAgentNameSpecifierIgnoringDomain processSpec = remapper.getRemappedAgentSpecifier(domainSpec, getAgentNameSpecifierWithNoDomain());
    final IAgentMetricSpecifier metricSpec = getAgentMetricSpecifier();
    return new MetricSpecifier(new MatchAllDomainSpecifier(), processSpec, metricSpec);
  }
  
  public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier spec) 
  {
    // The argument is ignored and this specifier is returned unchanged.
    return this;
  }
  
  public Metric getMetric()
  {
    return fMetric;
  }

  public boolean matchesItem(IAgentMetricTreeItem item)
  {
    if(item.isMetric())
    {
      // Metric items are cast to MetricIntrinsics, so an item that reports isMetric but is not one
      // throws ClassCastException. Non-metric items never match.
      final Metric metric = ((MetricIntrinsics)item).getMetric();
      // Both item.getAgent() and the item's metric must match the stored metric.
      if(matchesAgentName(item.getAgent()) && matchesMetric(metric))
        return true;
    }
    return false;
  }
  
  public void setCaseSensitive(boolean caseSensitive)
  {
    Assertion.unimplemented( Messages.getString( "MatchExactMetricSpecifier.ClassCaseSensitivityError_Log" ) ); //$NON-NLS-1$
  }
  
  public String toString()
  {
    return ( new StringBuilder( "exact: " ) ).append( fMetric ).toString(); //$NON-NLS-1$
  }
  
  public boolean equals( final Object obj )
  {
    if (obj == this)
    {
      return true;
    }

    if (obj == null)
    {
      return false;
    }
    
    if (getClass() != obj.getClass())
    {
      return false;
    }
    
    final MatchExactMetricSpecifier other = (MatchExactMetricSpecifier) obj;
    
    return fMetric.equals(other.fMetric);
  }
  
  public int hashCode()
  {
    return fMetric.hashCode();
  }

  public void writeExternal( ObjectOutput out ) throws IOException
  {
    out.writeObject(fMetric);
  }
  
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    fMetric = (Metric) in.readObject();
  }
}
