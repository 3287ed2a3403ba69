/*
 * Combines several agent-name specifiers into a conjunction: an agent name matches only when each
 * child specifier matches it. The children are checked in array order, stopping at the first miss.
 * They are held in one array that writeExternal writes as a single object and the ObjectInput
 * constructor reads back, so both must keep that one-object format. Equality and hashing ignore
 * child order.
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

public class BooleanAndAgentNameSpecifier implements IAgentNameSpecifier, IConstructorExternalizable
{

	/**
	 * Shared by reference with the array passed to the varargs constructor; no copy is made.
	 */
	private final IAgentNameSpecifier[] fSpecifiers;

	/**
	 * For externalization.
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public BooleanAndAgentNameSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
	{
		fSpecifiers = (IAgentNameSpecifier[]) in.readObject();
	}

	public BooleanAndAgentNameSpecifier(IAgentNameSpecifier... specifiers)
	{
		fSpecifiers = specifiers;
	}

	/**
	 * With an empty array the loop never runs and every name matches.
	 */
	public boolean matchesAgentName(AgentName agent)
	{
		for (int i = 0; i < fSpecifiers.length; i++)
		{
			if (!fSpecifiers[i].matchesAgentName(agent))
			{
				return false;
			}
		}
		return true;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		Assertion.unimplemented(Messages
				.getString("BooleanAndAgentNameSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append('(');
		// The loop stops one short of the end so the separator goes only between children: A and B
		// give "(A AND B)", and an empty array gives "()".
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
		BooleanAndAgentNameSpecifier other = (BooleanAndAgentNameSpecifier) obj;
		if (fSpecifiers.length != other.fSpecifiers.length)
		{
			return false;
		}
		// Equal lengths plus containsAll make the comparison ignore order, so (A, B) equals (B,
		// A).
		return Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers));
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Summing child hashes keeps the result independent of order, as equals is; children
		// hashing to 5 and 7 give 31 + 5 + 7 = 43.
		int result = prime;
		for (IAgentNameSpecifier element : fSpecifiers)
		{
			result += element.hashCode();
		}
		return result;
	}

}
