/*
 * Conjunction of domain specifiers: a domain name or an agent name matches only when each child
 * matches it, tested in order with an early exit. The child array is set by the varargs
 * constructor, or by readExternal after the public no-argument constructor, and writeExternal
 * stores it as one object. Its text, built by getDomainSpecifierURL, is both the toString value
 * and the input to the XML domain-specifier conversion.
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

public class BooleanAndDomainSpecifier implements IDomainSpecifier, Externalizable
{

	private static final long serialVersionUID = -576682586969118710L;

	/**
	 * Taken by reference from the constructor argument; null until readExternal runs when the
	 * no-argument constructor is used.
	 */
	private IDomainSpecifier[] fSpecifiers;

	public BooleanAndDomainSpecifier()
	{
	}

	public BooleanAndDomainSpecifier(IDomainSpecifier... specifiers)
	{
		fSpecifiers = specifiers;
	}

	/**
	 * An empty array matches every domain, since the loop never runs.
	 */
	public boolean matchesDomain(String domainName)
	{
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			if (fSpecifiers[i].matchesDomain(domainName) == false)
			{
				return false;
			}
		}
		return true;
	}

	public boolean matchesAgentName(AgentName processToCompare)
	{
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			if (fSpecifiers[i].matchesAgentName(processToCompare) == false)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString()
	{
		return getDomainSpecifierURL();
	}

	public String getDomainSpecifierURL()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append('(');
		// Separator only between children: A and B give "(A AND B)".
		for (int i = 0; i < fSpecifiers.length - 1; i++)
		{
			sb.append(fSpecifiers[i]).append(" AND "); //$NON-NLS-1$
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
		Assertion.unimplemented(Messages
				.getString("BooleanAndDomainSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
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
		BooleanAndDomainSpecifier other = (BooleanAndDomainSpecifier) obj;
		if (fSpecifiers.length != other.fSpecifiers.length)
		{
			return false;
		}
		// Same length and containment, so child order does not affect equality.
		return Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers));
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = prime;
		for (IDomainSpecifier element : fSpecifiers)
		{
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
		// The XML form is derived from the text form, so changing the text layout changes what is
		// passed here.
		return DomainSpecifier.createDomainSpecifierType(getDomainSpecifierURL());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fSpecifiers = (IDomainSpecifier[]) in.readObject();
	}
}
