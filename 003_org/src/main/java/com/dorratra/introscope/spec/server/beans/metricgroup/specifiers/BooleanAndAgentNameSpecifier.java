/*
 * Combines any number of agent-name specifiers with a logical AND, checked in array order and
 * stopping at the first that fails. Equality compares lengths and mutual containment. The hash is
 * a plain sum, so neither depends on the order of the sub-specifiers. Case sensitivity is not
 * forwarded, and the array is serialized and restored as one object.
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

/**
 * A Boolean "and" of two or more sub-specifiers.
 */
public class BooleanAndAgentNameSpecifier implements IAgentNameSpecifier, IConstructorExternalizable
{
	/**
	 * Kept as the array passed in, not copied; zero entries are accepted.
	 */
	private final IAgentNameSpecifier[] fSpecifiers;

	/**
	 * Constructor for object serialization.
	 * 
	 * @param in
	 * 		input stream
	 * 
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public BooleanAndAgentNameSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
	{
		// Restores the array with one readObject, matching the single writeObject in
		// writeExternal.
		fSpecifiers = (IAgentNameSpecifier[]) in.readObject();
	}
	
	public BooleanAndAgentNameSpecifier(IAgentNameSpecifier ... specifiers)
	{
		fSpecifiers = specifiers;
	}


	/** {@inheritDoc} */
	public boolean matchesAgentName(AgentName agent)
	{
		// Returns false as soon as one sub-specifier rejects the agent name; with no
		// sub-specifiers the loop does not run and every name matches.
		for (int i=0; i<fSpecifiers.length; i++)
		{
			if (!fSpecifiers[i].matchesAgentName(agent))
			{
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.isengard.postoffice.util.IMatcher#setCaseSensitive(boolean)
	 */
	public void setCaseSensitive(boolean caseSensitive)
	{
		// Does not pass the flag on to the sub-specifiers; it reports through
		// Assertion.unimplemented with a localized message.
		Assertion.unimplemented(Messages.getString("BooleanAndAgentNameSpecifier.ClassCaseSensitivityError_Log"));    //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		// Joins all elements but the last with " AND " and appends the last alone, for example "(a
		// AND b)"; an empty array yields "()".
		for (int i=0; i<fSpecifiers.length-1; i++)
		{
			sb.append(fSpecifiers[i]).append(" AND ");
		}
		if (fSpecifiers.length > 0)
		{
			sb.append(fSpecifiers[fSpecifiers.length - 1]);
		}
		sb.append(')');
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.io.IConstructorExternalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fSpecifiers);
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
		// Requires the exact same class, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		BooleanAndAgentNameSpecifier other = (BooleanAndAgentNameSpecifier) obj;
		if (fSpecifiers.length != other.fSpecifiers.length)
		{
			return false;
		}
		// Equal lengths plus containment makes equality independent of element order, matching the
		// order-free sum in hashCode.
		return Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Begins at 31 and adds each element's hash; elements hashing 2 and 9 give 42 in any
		// order.
		int result = 31;
		for (IAgentNameSpecifier element : fSpecifiers)
		{
			result += element.hashCode();
		}
		return result;
	}

}
