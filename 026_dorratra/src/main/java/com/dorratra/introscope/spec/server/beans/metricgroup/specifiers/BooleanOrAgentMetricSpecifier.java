/*
 * ORs a fixed array of agent metric specifiers, reporting a match as soon as any element matches,
 * checked in array order. The array is set once. It comes either from the varargs constructor or
 * from the constructor that reads it from an ObjectInput, and that read must mirror the single
 * writeObject in writeExternal. equals and hashCode both ignore element order, so reordered arrays
 * compare and hash the same.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * An agent metric specifier that ORs together a list of agent metric specifiers.
 */
public class BooleanOrAgentMetricSpecifier extends Object implements IAgentMetricSpecifier, IConstructorExternalizable
{

   /**
    * Stored as passed, not copied; an empty array makes matches return false for every agent
    * metric.
    */
   private final IAgentMetricSpecifier[] fSpecifiers;

   public BooleanOrAgentMetricSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
   {
      super();

      fSpecifiers = (IAgentMetricSpecifier[]) in.readObject();
   }

   public BooleanOrAgentMetricSpecifier(IAgentMetricSpecifier... specifiers)
   {
      super();
      fSpecifiers = specifiers;

   }

   public boolean matches(AgentMetric attribute)
   {
      // The check stops at the first match: with [A, B] and A matching, B is never asked.
      for (IAgentMetricSpecifier element : fSpecifiers)
      {
         if (element.matches(attribute))
         {
            return true;
         }
      }
      return false;
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append('(');
      // Every element except the last is followed by " OR ", then the last is added alone, so [A,
      // B, C] gives "(A OR B OR C)", [A] gives "(A)" and an empty array gives "()".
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

   public void setCaseSensitive(boolean caseSensitive)
   {
      Assertion.unimplemented(Messages.getString("BooleanOrAgentMetricSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = prime;
      for (IAgentMetricSpecifier element : fSpecifiers)
      {
         // Summing makes the hash independent of order: [A, B] and [B, A] both give 31 + hash(A) +
         // hash(B).
         result += element.hashCode();
      }
      return result;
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
      BooleanOrAgentMetricSpecifier other = (BooleanOrAgentMetricSpecifier) obj;

      // Equal lengths plus every element of the other array being present here, so [A, B] equals
      // [B, A].
      return (this.fSpecifiers.length == other.fSpecifiers.length)
            && (Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers)));
   }

   public void writeExternal(ObjectOutput out) throws IOException
   {
      out.writeObject(fSpecifiers);

   }
}
