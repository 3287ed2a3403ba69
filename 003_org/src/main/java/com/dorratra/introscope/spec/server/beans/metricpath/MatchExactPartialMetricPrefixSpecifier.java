/*
 * Matches an agent-relative metric prefix against one fixed AgentMetricPrefix. Prefix objects are
 * compared by identity, while path strings are compared by the prefix's URL form. equals and
 * hashCode both follow the stored prefix, and serialization writes and reads just that one object.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class MatchExactPartialMetricPrefixSpecifier implements IAgentMetricPrefixSpecifier, IConstructorExternalizable
{

	private final AgentMetricPrefix fMetricPrefix;
	
	public MatchExactPartialMetricPrefixSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
	{
		// Reads back the single object written by writeExternal.
		fMetricPrefix = (AgentMetricPrefix) in.readObject();
	}

	public MatchExactPartialMetricPrefixSpecifier(AgentMetricPrefix metricPrefix)
	{
		fMetricPrefix = metricPrefix;
	}

	public boolean matches(String path)
	{
		// Plain string equality against the prefix's URL form, so this match is by value, unlike
		// matchesAgentMetricPrefix.
		return fMetricPrefix.getPathURL().equals(path);
	}

	public boolean matchesAgentMetricPrefix(AgentMetricPrefix path)
	{
		if (fMetricPrefix == path)
		{
			return true;
		}

		return false;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		Assertion.unimplemented(Messages.getString("MatchExactPartialMetricPrefixSpecifier.ClassCaseSensitivityError_Log"));	 //$NON-NLS-1$
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append("exact: ").append(fMetricPrefix).toString();		 //$NON-NLS-1$
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fMetricPrefix);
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

		MatchExactPartialMetricPrefixSpecifier other = (MatchExactPartialMetricPrefixSpecifier) obj;
		// Two specifiers are equal only when they hold the very same prefix instance; hashCode
		// uses that prefix's own hash.
		if (fMetricPrefix == other.fMetricPrefix)
		{
			return true;
		}

		return false;
    }

	@Override
    public int hashCode()
    {
	    return fMetricPrefix.hashCode();
    }




}
