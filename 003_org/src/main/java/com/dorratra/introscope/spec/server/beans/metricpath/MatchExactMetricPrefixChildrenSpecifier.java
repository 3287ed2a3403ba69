/*
 * Selects the direct children of one agent-relative metric prefix, for agents accepted by its
 * domain and agent-name parts. When the include-metrics flag is set, it also selects the metrics
 * that sit directly at that prefix. It tests whole prefixes, agent-relative prefixes and tree
 * items, and narrows deeper prefixes down to the child on their path. The held prefix and its
 * segments are compared by reference, so a match requires the very same instances.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class MatchExactMetricPrefixChildrenSpecifier
  extends AMetricPrefixSpecifier implements IConstructorExternalizable,
                                            IMetricTreeItemSpecifier
{
  
  /**
   * The parent prefix whose immediate children are selected; the base class holds an exact-match
   * specifier built from this same prefix.
   */
  private final AgentMetricPrefix         fAgentMetricPrefix;
  
  private final boolean                   fIncludeMetrics;
  
  public MatchExactMetricPrefixChildrenSpecifier (ObjectInput in)
    throws ClassNotFoundException,
    IOException
  {
    // Reads fields in the order this class's writeExternal writes them, which differs from the
    // base layout: the prefix itself and a boolean take the place of the base's prefix specifier.
    this ((IDomainSpecifier) in.readObject (),
          (IAgentNameSpecifierIgnoringDomain) in.readObject (),
          (AgentMetricPrefix) in.readObject (),
          in.readBoolean ());
  }
  
  public MatchExactMetricPrefixChildrenSpecifier (IDomainSpecifier domainSpecifier,
                                                  IAgentNameSpecifierIgnoringDomain agentSpec,
                                                  AgentMetricPrefix agentMetricPrefix,
                                                  boolean includeMetrics)
  {
    super (domainSpecifier,
           agentSpec,
           new MatchExactPartialMetricPrefixSpecifier (agentMetricPrefix));
    fAgentMetricPrefix = agentMetricPrefix;
    fIncludeMetrics = includeMetrics;
  }

  public MatchExactMetricPrefixChildrenSpecifier (MetricPrefix metricPrefix, boolean includeMetrics)
  {
    // Pins the domain and the agent to exactly those of the given prefix, so only that one agent
    // can match.
    super (new MatchExactDomainSpecifier (metricPrefix.getAgentName ().getDomain ()),
           new MatchExactAgentNameSpecifier (metricPrefix.getAgentName ()),
           new MatchExactPartialMetricPrefixSpecifier (metricPrefix.getAgentMetricPrefix ()));
    fAgentMetricPrefix = metricPrefix.getAgentMetricPrefix ();
    fIncludeMetrics = includeMetrics;
  }

  public MatchExactMetricPrefixChildrenSpecifier (IDomainSpecifier domainSpecifier,
                                                  IAgentNameSpecifierIgnoringDomain agentSpec,
                                                  AgentMetricPrefix agentMetricPrefix)
  {
    this (domainSpecifier, agentSpec, agentMetricPrefix, false);
  }
  
  public MatchExactMetricPrefixChildrenSpecifier (MetricPrefix metricPrefix)
  {
    this (metricPrefix, false);
  }

  public boolean matchesMetricPrefix (MetricPrefix metricPrefix)
  {
    AgentName agentName = metricPrefix.getAgentName ();
    if (!super.matchesAgentName (agentName))
    {
      return false;
    }

    AgentMetricPrefix partialMetricPrefix = metricPrefix.getAgentMetricPrefix ();
    int segments = partialMetricPrefix.getSegmentCount ();
    int childSegmentCount = fAgentMetricPrefix.getSegmentCount() + 1;
    // Only prefixes exactly one segment longer than the parent qualify. For example, a 2-segment
    // parent accepts only 3-segment prefixes, so neither the parent itself nor a grandchild
    // matches.
    if (segments != childSegmentCount)
    {
      return false;
    }

    // Each parent segment must be the same instance as the candidate's segment at the same index;
    // the candidate's extra last segment is not checked.
    for (int i = fAgentMetricPrefix.getSegmentCount () - 1; i >= 0; i--)
    {
      if (fAgentMetricPrefix.getSegment (i) != partialMetricPrefix.getSegment (i))
      {
        return false;
      }
    }
    return true;
  }

  public AgentMetricPrefix getAgentMetricPrefix ()
  {
    return fAgentMetricPrefix;
  }

  public AgentMetricPrefix [] getMatchingAgentMetricPrefixes (AgentMetricPrefix prefix)
  {
    // metric prefixes must start with this prefix and have one
    // extra element in their path
    int childSegmentCount = fAgentMetricPrefix.getSegmentCount() + 1;
    // For a 2-segment parent, childSegmentCount is 3. A 3-segment input is returned as is when its
    // prefix through segment index 1 is the parent. A 4-segment input is cut down to its prefix
    // through index 2. Anything shorter yields an empty array.
    if (childSegmentCount == prefix.getSegmentCount()) // we have a metric that is a direct child of the group or a node the that has node children
    {
      // check the immediate parent
      if (fAgentMetricPrefix == prefix.getPrefixPathIncludingSegmentN(childSegmentCount - 2))
      {
        return new AgentMetricPrefix[] {prefix};
      }
    } 
    else if (childSegmentCount < prefix.getSegmentCount()) // we have a metric that is an indirect child of the group
    {
      // check a parent segment that is just before the top-level group name
      if (fAgentMetricPrefix == prefix.getPrefixPathIncludingSegmentN(childSegmentCount - 2))
      {
        // return the child node of the group pointing at a tree that we're interested in as a possible match
        return new AgentMetricPrefix[] {prefix.getPrefixPathIncludingSegmentN(childSegmentCount - 1)};
      }
    }
    return new AgentMetricPrefix [] {};
  }
  
  @Override
  public boolean matchesAgentMetricPrefix (AgentMetricPrefix path)
  {
    // A 3-segment path under a 2-segment parent has its prefix through index 1 compared by
    // reference with the parent; any other length fails at once.
    if (path.getSegmentCount() == fAgentMetricPrefix.getSegmentCount() + 1)
    {
      // get the parent metric prefix of the prefix being passed in and compare it to this one
      // returning true only if the prefixes are the same
      AgentMetricPrefix parentPath = path.getPrefixPathIncludingSegmentN(fAgentMetricPrefix.getSegmentCount() - 1);
      if (fAgentMetricPrefix == parentPath)
      {
        return true;
      }
      return false;
    }
    return false;
  }

  private MatchExactMetricPrefixChildrenSpecifier getRemappedSpecifier (IAgentMapper remapper)
  {
    // The remapper receives the current domain specifier together with the agent specifier, and
    // the new instance matches every domain; the prefix and the include-metrics flag carry over
    // unchanged.
    return new MatchExactMetricPrefixChildrenSpecifier (new MatchAllDomainSpecifier (),
                                                        remapper.getRemappedAgentSpecifier (getDomainSpecifier (),
                                                         getAgentNameSpecifierWithNoDomain ()),
                                                        fAgentMetricPrefix, fIncludeMetrics);
  }

  public IMetricPrefixSpecifier getRemappedMetricPrefixSpecifier (IAgentMapper remapper)
  {
    return getRemappedSpecifier(remapper);
  }
  
  public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier (IAgentMapper remapper)
  {
    return getRemappedSpecifier(remapper);
  }

  // implementations of IMetricTreeItemSpecifier
  public boolean matchesItem (IAgentMetricTreeItem item)
  {
    if (item.isMetric())
    {
      // A metric item matches only when the flag is set, the agent is accepted, and its resource
      // is the very parent prefix, meaning the metric sits directly at the prefix rather than
      // under a child.
      if (fIncludeMetrics && matchesAgentName(item.getAgent()) && fAgentMetricPrefix == item.getResource())
      {
        return true;
      }
      return false;
    }
    // A non-metric item is treated as a prefix: its agent and resource form a MetricPrefix, which
    // must be a direct child of the parent.
    return matchesMetricPrefix(MetricPrefix.getMetricPrefix(item.getAgent(), item.getResource()));
  }

  public void setCaseSensitive (boolean caseSensitive)
  {
    Assertion.unimplemented (Messages.getString("MatchExactMetricPrefixChildrenSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
  }

  public boolean isIncludeMetrics()
  {
    return fIncludeMetrics;
  }

  @Override
  public String toString ()
  {
    return "exact: " + fAgentMetricPrefix; //$NON-NLS-1$
  }

  @Override
  public boolean equals (Object obj)
  {
    if (!super.equals (obj))
    {
      return false;
    }

    final MatchExactMetricPrefixChildrenSpecifier other = (MatchExactMetricPrefixChildrenSpecifier) obj;
    // super.equals has already checked the runtime class, so this cast cannot fail; the prefix is
    // compared by reference.
    if ((fAgentMetricPrefix != other.fAgentMetricPrefix) || (fIncludeMetrics != other.fIncludeMetrics))
    {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode ()
  {
    final int PRIME = 31;
    int result = super.hashCode ();
    result = PRIME * result + fAgentMetricPrefix.hashCode ();
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = PRIME * result + (fIncludeMetrics ? 1231 : 1237);
    return result;
  }

  @Override
  public void writeExternal (ObjectOutput out) throws IOException
  {
    // Replaces the base layout with domain, agent, prefix and flag, the exact order the
    // ObjectInput constructor reads them back.
    out.writeObject (getDomainSpecifier ());
    out.writeObject (getAgentNameSpecifierWithNoDomain ());
    out.writeObject (fAgentMetricPrefix);
    out.writeBoolean (fIncludeMetrics);
  }
}
