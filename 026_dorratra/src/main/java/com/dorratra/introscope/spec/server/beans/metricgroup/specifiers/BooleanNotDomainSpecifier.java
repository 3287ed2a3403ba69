/*
 * Negates one domain specifier for both domain names and agent names: each match method returns
 * the opposite of the wrapped specifier's answer. The wrapped specifier is set by the constructor,
 * or by readExternal after the no-argument constructor, reading the single object writeExternal
 * wrote. The "(NOT x)" text serves as toString and as the input for the XML domain-specifier form.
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

public class BooleanNotDomainSpecifier implements IDomainSpecifier, Externalizable
{

	private static final long serialVersionUID = -7126501259211798178L;
	/**
	 * Null until readExternal runs when the no-argument constructor is used; every method except
	 * writeExternal and readExternal dereferences it.
	 */
	private IDomainSpecifier fSpecifier;

	public BooleanNotDomainSpecifier()
	{
	}

	public BooleanNotDomainSpecifier(IDomainSpecifier specifier)
	{
		fSpecifier = specifier;
	}

	public boolean matchesDomain(String domainName)
	{
		return !fSpecifier.matchesDomain(domainName);
	}

	public boolean matchesAgentName(AgentName processToCompare)
	{
		return !fSpecifier.matchesAgentName(processToCompare);
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		Assertion.unimplemented(Messages
				.getString("BooleanNotDomainSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
	}

	public String getDomainSpecifierURL()
	{
		// For a child whose text is D this gives "(NOT D)".
		return "(NOT " + fSpecifier + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String toString()
	{
		return getDomainSpecifierURL();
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
		BooleanNotDomainSpecifier other = (BooleanNotDomainSpecifier) obj;
		return fSpecifier.equals(other.fSpecifier);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// 31 plus the child's hash; a child hashing to 10 gives 41.
		return prime + fSpecifier.hashCode();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fSpecifier);
	}

	public DomainSpecifierType createDomainSpecifierType()
	{
		// The XML form is built from the same text as getDomainSpecifierURL.
		return DomainSpecifier.createDomainSpecifierType(getDomainSpecifierURL());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fSpecifier = (IDomainSpecifier) in.readObject();
	}
}
