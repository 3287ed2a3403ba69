/*
 * Negates one agent-metric specifier: an agent metric matches exactly when the wrapped specifier
 * does not match it. The wrapped specifier is written as a single object by writeExternal and read
 * back by the ObjectInput constructor. Equality, hashing and the "(NOT x)" text all defer to it.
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

public class BooleanNotAgentMetricSpecifier implements IAgentMetricSpecifier,
		IConstructorExternalizable
{

	/**
	 * Never reassigned and must be non-null, because matches, equals and hashCode call it
	 * directly.
	 */
	private final IAgentMetricSpecifier fSpecifier;

	/**
	 * For externalization.
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public BooleanNotAgentMetricSpecifier(ObjectInput in) throws ClassNotFoundException,
			IOException
	{
		fSpecifier = (IAgentMetricSpecifier) in.readObject();
	}

	public BooleanNotAgentMetricSpecifier(IAgentMetricSpecifier specifier)
	{
		fSpecifier = specifier;
	}

	public boolean matches(AgentMetric attribute)
	{
		return !fSpecifier.matches(attribute);
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		Assertion.unimplemented(Messages
				.getString("BooleanNotAgentMetricSpecifier.ClassCaseSensitivityError_Log"));
	}

	@Override
	public String toString()
	{
		// For a child whose text is A this gives "(NOT A)".
		return "(NOT " + fSpecifier + ")";
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fSpecifier);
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
		BooleanNotAgentMetricSpecifier other = (BooleanNotAgentMetricSpecifier) obj;
		return fSpecifier.equals(other.fSpecifier);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// 31 plus the child's hash; a child hashing to 10 gives 41.
		return prime + fSpecifier.hashCode();
	}

}
