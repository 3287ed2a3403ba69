/*
 * Negates one agent-name specifier that ignores domain: a name matches exactly when the wrapped
 * specifier rejects it. Deserialization goes through the public no-argument constructor followed
 * by readExternal, which reads the one object that writeExternal wrote. Transaction-trace mapping
 * keeps the negation by converting the child and wrapping the result in a new NOT. No XML
 * process-specifier form is produced.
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

public class BooleanNotAgentNameSpecifierIgnoringDomain implements
		IAgentNameSpecifierIgnoringDomain, Externalizable
{

	private static final long serialVersionUID = -3274113140334946578L;
	/**
	 * Null between the no-argument constructor and readExternal; every matching, text, equality
	 * and hash method dereferences it.
	 */
	private IAgentNameSpecifierIgnoringDomain fSpecifier;

	/**
	 * For externalization.
	 */
	public BooleanNotAgentNameSpecifierIgnoringDomain()
	{
	}

	public BooleanNotAgentNameSpecifierIgnoringDomain(
			IAgentNameSpecifierIgnoringDomain specifierToNotMatch)
	{
		fSpecifier = specifierToNotMatch;
	}

	public boolean matchesAgentName(AgentName processToCompare)
	{
		return !fSpecifier.matchesAgentName(processToCompare);
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		Assertion
				.unimplemented(Messages
						.getString("BooleanNotAgentNameSpecifierIgnoringDomain.ClassCaseSensitivityError_Log"));
	}

	@Override
	public String toString()
	{
		return getAgentNameSpecifierURL();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fSpecifier);
	}

	public String getAgentNameSpecifierURL()
	{
		// toString returns this same text, e.g. "(NOT A)" for a child whose own text is A.
		return "(NOT " + fSpecifier + ")";
	}

	public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(
			IAgentClusterService argAgentClusterService)
	{
		// This instance is left as is; only the returned specifier holds the converted child.
		return new BooleanNotAgentNameSpecifierIgnoringDomain(fSpecifier
				.getTransactionTraceAgentSpecifier(argAgentClusterService));
	}

	public ProcessSpecifierType createProcessSpecifierType()
	{
		// Throws for every instance.
		throw new UnimplementedException();
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		fSpecifier = (IAgentNameSpecifierIgnoringDomain) in.readObject();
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
		BooleanNotAgentNameSpecifierIgnoringDomain other = (BooleanNotAgentNameSpecifierIgnoringDomain) obj;
		return fSpecifier.equals(other.fSpecifier);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// 31 plus the child's hash, so equal children give equal hashes, as equals requires.
		return prime + fSpecifier.hashCode();
	}

}
