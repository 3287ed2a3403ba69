/*
 * Inverts a single agent-metric specifier: a metric matches exactly when the wrapped specifier
 * rejects it. Equality and hashing depend only on the wrapped specifier. Serialization writes and
 * reads that one object. Case sensitivity is not forwarded to the wrapped specifier.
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

public class BooleanNotAgentMetricSpecifier implements IAgentMetricSpecifier, IConstructorExternalizable
{

	/**
	 * The only state; matches, equals, hashCode, toString and serialization all use just this
	 * reference.
	 */
	private final IAgentMetricSpecifier fSpecifier;
	
	/**
	 * Constructor for object serialization.
	 * 
	 * @param in
	 * 		input stream
	 * 
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public BooleanNotAgentMetricSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
	{
		// Reads back the one object that writeExternal writes.
		fSpecifier = (IAgentMetricSpecifier) in.readObject();
	}
	
	public BooleanNotAgentMetricSpecifier(IAgentMetricSpecifier specifier)
	{
		fSpecifier = specifier;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier#matches(com.dorratra.introscope.spec.metric.AgentMetric)
	 */
	public boolean matches(AgentMetric attribute)
	{
		// Plain negation, so a wrapped specifier that matches everything makes this one match
		// nothing.
		return !fSpecifier.matches(attribute);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.isengard.postoffice.util.IMatcher#setCaseSensitive(boolean)
	 */
	public void setCaseSensitive(boolean caseSensitive)
	{
		// Does not forward the flag to the wrapped specifier; it reports through
		// Assertion.unimplemented with a localized message.
		Assertion.unimplemented(Messages.getString("BooleanNotAgentMetricSpecifier.ClassCaseSensitivityError_Log"));    //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Wraps the inner text, for example "(NOT x)", so nested expressions stay parenthesized.
		return "(NOT "+fSpecifier+")"; //$NON-NLS-2$ //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.io.IConstructorExternalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fSpecifier);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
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
		// After the exact-class check, two negations are equal when their wrapped specifiers are
		// equal.
		return fSpecifier.equals(other.fSpecifier);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// 31 plus the wrapped hash, so a wrapped hash of 10 gives 41; this stays consistent with
		// equals, which also compares only the wrapped specifier.
		int result = 31;
		result += fSpecifier.hashCode();
		return result;
	}
	
}
