/*
 * Combines any number of agent-relative metric-prefix specifiers with a logical OR. A prefix
 * matches when at least one held specifier matches it; the specifiers are tested in array order,
 * stopping at the first hit, and an empty array matches nothing. Equality and hashing ignore
 * order, and the whole array is serialized as one object.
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
import java.util.Arrays;

public class BooleanOrPartialMetricPrefixSpecifier
	implements IAgentMetricPrefixSpecifier, IConstructorExternalizable 
{
	private final IAgentMetricPrefixSpecifier[] fSpecifiers;

	public BooleanOrPartialMetricPrefixSpecifier (ObjectInput in) 
		throws ClassNotFoundException, IOException
	{
		fSpecifiers = (IAgentMetricPrefixSpecifier[]) in.readObject ();
	}

	public BooleanOrPartialMetricPrefixSpecifier (
			IAgentMetricPrefixSpecifier... specifiers)
	{
		fSpecifiers = specifiers;
	}

	public boolean matchesAgentMetricPrefix (AgentMetricPrefix path)
	{
		for (IAgentMetricPrefixSpecifier element : fSpecifiers)
		{
			if (element.matchesAgentMetricPrefix (path))
			{
				return true;
			}
		}
		return false;
	}

	@Override
  public String toString ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append ('(');
		// Appends every element but the last with a separator, then the last alone, so two
		// specifiers print as (a OR b) and an empty array prints as ().
		for (int i = 0; i < fSpecifiers.length - 1; i++)
		{
			sb.append (fSpecifiers [i]).append (" OR "); //$NON-NLS-1$
		}
		if (fSpecifiers.length > 0)
		{
			sb.append (fSpecifiers [fSpecifiers.length - 1]);
		}
		sb.append (')');
		return sb.toString ();
	}

	public void setCaseSensitive (boolean caseSensitive)
	{
		Assertion.unimplemented (Messages.getString("BooleanOrPartialMetricPrefixSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
	}

	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeObject (fSpecifiers);
	}

	@Override
  public boolean equals (Object obj)
	{
		if (obj == this)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		if (getClass () != obj.getClass ())
		{
			return false;
		}

		BooleanOrPartialMetricPrefixSpecifier other = (BooleanOrPartialMetricPrefixSpecifier) obj;
		if (fSpecifiers.length != other.fSpecifiers.length)
		{
			return false;
		}
		// Once the lengths are equal, containment compares the arrays as unordered collections, so
		// [a, b] equals [b, a].
		return Arrays.asList (fSpecifiers).containsAll (Arrays.asList (other.fSpecifiers));
	}

	@Override
  public int hashCode ()
	{
		int result = 31;
		for (IAgentMetricPrefixSpecifier element : fSpecifiers)
		{
			// Summing the element hashes does not depend on order, which keeps the hash consistent
			// with the order-blind equals: both [a, b] and [b, a] give 31 + hash(a) + hash(b).
			result += element.hashCode ();
		}
		return result;
	}
}
