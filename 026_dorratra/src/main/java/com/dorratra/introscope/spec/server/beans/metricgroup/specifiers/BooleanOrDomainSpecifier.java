/*
 * ORs an array of domain specifiers. A domain name, or an agent name, matches when any element
 * matches it, checked in array order. The same parenthesized " OR " string is used for toString
 * and as the input for building the XML binding type. The array is set by the varargs constructor
 * or, after the no-argument constructor, by readExternal, which reads back the single object that
 * writeExternal writes.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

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
import java.util.Arrays;

/**
 * an Domain specifier that ORs together a list of multiple domain names.
 */
public class BooleanOrDomainSpecifier extends Object implements IDomainSpecifier, Externalizable
{

   private static final long serialVersionUID = -5081371219868898589L;
   /**
    * Null after the no-argument constructor until readExternal assigns it; otherwise it is the
    * array passed in, uncopied.
    */
   private IDomainSpecifier[] fSpecifiers;

   /**
    * Needed for externalizable
    */
   public BooleanOrDomainSpecifier() {
	super();
}

   public BooleanOrDomainSpecifier(IDomainSpecifier... specifiers)
   {
      super();
      fSpecifiers = specifiers;

   }

   public boolean matchesDomain(String domainName)
   {
      // Stops at the first element that accepts the domain name; an empty array gives false.
      for (IDomainSpecifier element : fSpecifiers)
      {
         if (element.matchesDomain(domainName))
         {
            return true;
         }
      }
      return false;
   }

   public boolean matchesAgentName(AgentName processToCompare)
   {
      // Agent names are tested against each element's own agent name match, so an agent passes if
      // any one domain accepts it.
      for (IDomainSpecifier element : fSpecifiers)
      {
         if (element.matchesAgentName(processToCompare))
         {
            return true;
         }
      }
      return false;
   }

   public String getDomainSpecifierURL()
   {
      StringBuffer sb = new StringBuffer();
      sb.append('(');
      // Produces "(D1 OR D2)" for two elements, "(D1)" for one and "()" for none; toString and
      // createDomainSpecifierType both depend on this exact format.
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

   public String toString()
   {
      return (getDomainSpecifierURL());
   }

   public void setCaseSensitive(boolean caseSensitive)
   {
      Assertion.unimplemented(Messages.getString("BooleanOrDomainSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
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
      BooleanOrDomainSpecifier other = (BooleanOrDomainSpecifier) obj;

      // Equal when lengths agree and every element of the other is found here, ignoring order:
      // [D1, D2] equals [D2, D1].
      return (this.fSpecifiers.length == other.fSpecifiers.length)
            && (Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers)));
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = prime;
      for (IDomainSpecifier element : fSpecifiers)
      {
         // The hash is 31 plus the element hashes, so it is independent of order, like equals.
         result += element.hashCode();
      }
      return result;
   }

   public void writeExternal(ObjectOutput out) throws IOException
   {
      out.writeObject(fSpecifiers);
   }

   public DomainSpecifierType createDomainSpecifierType()
   {
      // The binding type is built from the combined "(... OR ...)" string rather than from the
      // individual elements.
      return DomainSpecifier.createDomainSpecifierType(getDomainSpecifierURL());

   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      fSpecifiers = (IDomainSpecifier[]) in.readObject();
   }
}
