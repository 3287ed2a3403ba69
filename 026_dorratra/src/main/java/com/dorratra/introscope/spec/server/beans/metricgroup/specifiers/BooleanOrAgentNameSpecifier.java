/*
 * ORs a fixed array of agent name specifiers, so an agent name matches when any element accepts
 * it, checked in array order. The array is final. It is filled either by the varargs constructor
 * or by the constructor that reads it back from an ObjectInput, and that read must stay in step
 * with writeExternal, which writes the array as one object. Equality and hashing ignore element
 * order.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * An agent name specifier that ORs together a list of agent name specifiers.
 */
public class BooleanOrAgentNameSpecifier extends Object implements IAgentNameSpecifier, IConstructorExternalizable
{

   /**
    * Kept without copying; when empty, matchesAgentName returns false for every agent.
    */
   private final IAgentNameSpecifier[] fSpecifiers;

   public BooleanOrAgentNameSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
   {
      super();

      fSpecifiers = (IAgentNameSpecifier[]) in.readObject();
   }

   public BooleanOrAgentNameSpecifier(IAgentNameSpecifier... specifiers)
   {
      super();
      fSpecifiers = specifiers;

   }

   public boolean matchesAgentName(AgentName agent)
   {
      // Returns at the first accepting element, so later elements are not consulted.
      for (IAgentNameSpecifier element : fSpecifiers)
      {
         if (element.matchesAgentName(agent))
         {
            return true;
         }
      }
      return false;
   }

   public void setCaseSensitive(boolean caseSensitive)
   {
      Assertion.unimplemented(Messages.getString("BooleanOrAgentNameSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append('(');
      // Builds "(A OR B)" for two elements, "(A)" for one and "()" for none.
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

   public void writeExternal(ObjectOutput out) throws IOException
   {
      out.writeObject(fSpecifiers);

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
      BooleanOrAgentNameSpecifier other = (BooleanOrAgentNameSpecifier) obj;

      // Arrays of equal length where this one contains every element of the other compare equal
      // regardless of order, so [A, B] equals [B, A].
      return (this.fSpecifiers.length == other.fSpecifiers.length)
            && (Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers)));
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = prime;
      for (IAgentNameSpecifier element : fSpecifiers)
      {
         // The sum of element hashes plus 31 does not depend on order, which keeps it consistent
         // with the order-free equals above.
         result += element.hashCode();
      }
      return result;
   }
}
