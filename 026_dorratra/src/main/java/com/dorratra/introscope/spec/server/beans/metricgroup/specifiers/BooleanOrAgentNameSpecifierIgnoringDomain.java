/*
 * ORs a list of agent name specifiers that disregard domain, matching an agent name when any
 * element does. The static factory turns an array of agent names into one exact-match specifier
 * per name inside such an OR. Rewrites such as the transaction trace mapping apply to each element
 * and produce a new OR of the results. The array is the only state: it is set by the array
 * constructor or, after the no-argument constructor, by readExternal. writeExternal writes it as a
 * single object, which readExternal must read back.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentClusterService;
import com.dorratra.introscope.xml.binding.ProcessSpecifierType;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.UnimplementedException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * an agent name specifier that ORs together a list of multiple agents.
 */
public class BooleanOrAgentNameSpecifierIgnoringDomain extends Object
      implements IAgentNameSpecifierIgnoringDomain, Externalizable
{

   private static final long serialVersionUID = 8392066382985736298L;
   /**
    * Null after the no-argument constructor until readExternal runs; otherwise it is the array
    * passed in, uncopied.
    */
   private IAgentNameSpecifierIgnoringDomain[] fSpecifiers;

   /**
    * Needed for externalizable
    */
   public BooleanOrAgentNameSpecifierIgnoringDomain() {
	super();
}

   public BooleanOrAgentNameSpecifierIgnoringDomain(IAgentNameSpecifierIgnoringDomain[] specifiers)
   {
      super();
      fSpecifiers = specifiers;

   }

   public static IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomain(AgentName[] agents)
   {
      // One exact-match specifier per agent, in the same order. For agents [a1, a2] the result
      // matches a1 or a2, and an empty agent array yields an OR that matches nothing.
      IAgentNameSpecifierIgnoringDomain[] specs = new IAgentNameSpecifierIgnoringDomain[agents.length];
      for (int i = 0; i < agents.length; i++)
      {
         specs[i] = new MatchExactAgentNameSpecifier(agents[i]);
      }
      return new BooleanOrAgentNameSpecifierIgnoringDomain(specs);
   }

   public IAgentNameSpecifierIgnoringDomain[] getAgentNameSpecifiersWithNoDomain()
   {
      IAgentNameSpecifierIgnoringDomain[] specifiers = new IAgentNameSpecifierIgnoringDomain[fSpecifiers.length];
      // Copies the array so callers cannot replace entries in fSpecifiers; the elements themselves
      // are shared, not copied.
      System.arraycopy(fSpecifiers, 0, specifiers, 0, specifiers.length);
      return specifiers;
   }

   public boolean matchesAgentName(AgentName processToCompare)
   {
      // Checks elements in order and stops at the first match; with no elements the result is
      // false.
      for (IAgentNameSpecifierIgnoringDomain element : fSpecifiers)
      {
         if (element.matchesAgentName(processToCompare))
         {
            return true;
         }
      }
      return false;
   }

   public String toString()
   {
      // The text form and the URL form are the same string, so changing one changes both.
      return (getAgentNameSpecifierURL());
   }

   public void setCaseSensitive(boolean caseSensitive)
   {
      Assertion.unimplemented(
            Messages.getString("BooleanOrAgentNameSpecifierIgnoringDomain.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
   }

   public void writeExternal(ObjectOutput out) throws IOException
   {
      out.writeObject(fSpecifiers);
   }

   public String getAgentNameSpecifierURL()
   {
      StringBuffer sb = new StringBuffer();
      sb.append('(');
      // Joins the elements with " OR " inside parentheses: [A, B] gives "(A OR B)", [A] gives
      // "(A)" and none gives "()".
      for (int i = 0; i < fSpecifiers.length - 1; i++)
      {
         sb.append(fSpecifiers[i]).append(" OR "); //$NON-NLS-1$
      }
      if (fSpecifiers.length > 0)
      {
         sb.append(fSpecifiers[fSpecifiers.length - 1]);
      }
      sb.append(')');
      return sb.toString();
   }

   public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(IAgentClusterService agentClusterService)
   {
      IAgentNameSpecifierIgnoringDomain specs[] = new IAgentNameSpecifierIgnoringDomain[fSpecifiers.length];
      // Maps each element to its transaction trace form at the same index, so the new OR keeps the
      // count and order of the original.
      for (int i = 0; i < specs.length; i++)
      {
         specs[i] = fSpecifiers[i].getTransactionTraceAgentSpecifier(agentClusterService);
      }
      return new BooleanOrAgentNameSpecifierIgnoringDomain(specs);
   }

   public ProcessSpecifierType createProcessSpecifierType()
   {
      throw new UnimplementedException();
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      fSpecifiers = (IAgentNameSpecifierIgnoringDomain[]) in.readObject();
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
      BooleanOrAgentNameSpecifierIgnoringDomain other = (BooleanOrAgentNameSpecifierIgnoringDomain) obj;

      // Same length and containment of every element of the other array, so element order does not
      // affect equality.
      return (this.fSpecifiers.length == other.fSpecifiers.length)
            && (Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers)));
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = prime;
      for (IAgentNameSpecifierIgnoringDomain element : fSpecifiers)
      {
         // Adding hashes makes [A, B] and [B, A] hash equally, matching the order-free equals.
         result += element.hashCode();
      }
      return result;
   }
}
