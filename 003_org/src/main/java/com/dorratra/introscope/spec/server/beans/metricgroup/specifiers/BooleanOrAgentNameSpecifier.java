/*
 * Combines any number of agent-name specifiers with a logical OR, checked in array order and
 * stopping at the first that matches. Equality uses equal lengths and containment, and the hash is
 * a sum, so neither depends on the order of the sub-specifiers. Case sensitivity is not forwarded,
 * and the array is serialized and restored as one object.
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
 * A boolean "or" of two or more sub-specifiers.
 */
public class BooleanOrAgentNameSpecifier implements IAgentNameSpecifier, IConstructorExternalizable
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
	public BooleanOrAgentNameSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
	{
		// Restores the array with one readObject, matching the single writeObject in
		// writeExternal.
		fSpecifiers = (IAgentNameSpecifier[]) in.readObject();
	}
	
	public BooleanOrAgentNameSpecifier(IAgentNameSpecifier ... specifiers)
	{
		fSpecifiers = specifiers;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.api.IAgentNameSpecifier#matchesAgentName(com.dorratra.introscope.spec.metric.AgentName)
	 */
	public boolean matchesAgentName(AgentName agent)
	{
		// Returns true at the first sub-specifier that accepts the agent name; an empty array
		// leaves the loop unrun and matches no name.
		for (IAgentNameSpecifier element : fSpecifiers)
		{
			if (element.matchesAgentName(agent))
			{
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		// Joins all elements but the last with " OR " and appends the last alone, for example "(a
		// OR b)"; an empty array yields "()".
		for (int i=0; i<fSpecifiers.length-1; i++)
		{
			sb.append(fSpecifiers[i]).append(" OR ");
		}
		if (fSpecifiers.length > 0)
		{
			sb.append(fSpecifiers[fSpecifiers.length - 1]);
		}
		sb.append(')');
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.isengard.postoffice.util.IMatcher#setCaseSensitive(boolean)
	 */
	public void setCaseSensitive(boolean caseSensitive)
	{
		// Does not forward the flag to the sub-specifiers; it reports through
		// Assertion.unimplemented with a localized message.
		Assertion.unimplemented(Messages.getString("BooleanOrAgentNameSpecifier.ClassCaseSensitivityError_Log"));    //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.io.IConstructorExternalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Writes the whole array as one object, which the ObjectInput constructor reads back with
		// a single readObject.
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
		// Requires the exact same class, so an OR of names is never equal to an AND of the same
		// names.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		BooleanOrAgentNameSpecifier other = (BooleanOrAgentNameSpecifier) obj;
		if (fSpecifiers.length != other.fSpecifiers.length)
		{
			return false;
		}
		// Equal lengths plus containment makes equality independent of element order, consistent
		// with the summed hash below.
		return Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Begins at 31 and adds each element's hash; elements hashing 3 and 8 give 42 whatever
		// their order.
		int result = 31;
		for (IAgentNameSpecifier element : fSpecifiers)
		{
			result += element.hashCode();
		}
		return result;
	}

}
