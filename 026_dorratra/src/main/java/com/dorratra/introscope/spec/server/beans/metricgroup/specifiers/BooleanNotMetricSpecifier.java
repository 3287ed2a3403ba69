/*
 * Combines one specifier by inverting it. Each match query asks the single wrapped specifier and
 * negates its answer. Each rewrite or domain query builds a new negating wrapper around the
 * wrapped specifier's result. The wrapped specifier is the only state. It is set either by the
 * one-argument constructor or, after the no-argument constructor, by readExternal, so calls made
 * before then reach a null field.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Metric specifier that returns true if the specifier it wraps returns false.
 */
public final class BooleanNotMetricSpecifier extends Object implements IMetricSpecifier, Externalizable
{

   private static final long serialVersionUID = 8841581978570290926L;
   /**
    * The single wrapped specifier whose answers are inverted; it is null until the constructor or
    * readExternal sets it.
    */
   private IMetricSpecifier fSpecifier;

   public BooleanNotMetricSpecifier() {
	super();
}

   public BooleanNotMetricSpecifier(IMetricSpecifier specifier)
   {
      super();
      fSpecifier = specifier;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.dorratra.introscope.spec.server.api.IMetricSpecifier#matchesMetric(com.dorratra.introscope.spec.metric.Metric)
    */
   public boolean matchesMetric(Metric metric)
   {
      // If the wrapped specifier matches metric X, this returns false for X, and it returns true
      // for every metric the wrapped one rejects.
      return !fSpecifier.matchesMetric(metric);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.dorratra.introscope.spec.server.api.IMetricSpecifier#matchesAgentMetric(com.dorratra.introscope.spec.metric.AgentMetric)
    */
   public boolean matchesAgentMetric(AgentMetric agentMetric)
   {
      return !fSpecifier.matchesAgentMetric(agentMetric);

   }

   public boolean matchesAgentName(AgentName process)
   {
      return !fSpecifier.matchesAgentName(process);
   }

   public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper)
   {
      // The renaming is applied to the wrapped specifier and the result is wrapped again, so the
      // inversion carries over to the rewritten specifier.
      return new BooleanNotMetricSpecifier(fSpecifier.getNewSpecifierForRenamedAgents(agentMapper));
   }

   public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier spec)
   {
      return new BooleanNotMetricSpecifier(fSpecifier.getNewSpecifierForRewrittenDomain(spec));
   }

   public IDomainSpecifier getDomainSpecifier()
   {
      // The domain view is wrapped in BooleanNotDomainSpecifier, so it stays inverted in step with
      // the metric view.
      return new BooleanNotDomainSpecifier(fSpecifier.getDomainSpecifier());
   }

   public void writeExternal(ObjectOutput out) throws IOException
   {
      out.writeObject(fSpecifier);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      // Reads back exactly the one object that writeExternal wrote, so the two methods must change
      // together.
      fSpecifier = (IMetricSpecifier) in.readObject();
   }

   public String toString()
   {
      // A wrapped specifier X renders as "(NOT X)".
      return new StringBuilder("(NOT ").append(fSpecifier).append(")").toString();
   }

   @Override
   public boolean equals(Object obj)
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
      BooleanNotMetricSpecifier other = (BooleanNotMetricSpecifier) obj;

      // Two inverting wrappers are equal only when their wrapped specifiers are equal, and
      // hashCode is derived from that same wrapped value, so equal objects hash alike.
      return (fSpecifier.equals(other.fSpecifier));
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + fSpecifier.hashCode();
      return result;
   }

   public void setCaseSensitive(boolean caseSensitive)
   {
      // The flag is not passed on to the wrapped specifier; the call goes to
      // Assertion.unimplemented with a localized message instead.
      Assertion.unimplemented(Messages.getString("BooleanNotMetricSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
   }
}
