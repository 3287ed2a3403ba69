/*
 * Narrows another agent-metric specifier by the metric's attribute-type bits: a metric matches
 * only if the masked attribute type equals the expected pattern and the wrapped specifier also
 * matches. Case sensitivity is delegated to the wrapped specifier. Serialization, equality and
 * hashing all cover the same three fields in the same order.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class AttributeTypeMetricSpecifier implements IAgentMetricSpecifier, IConstructorExternalizable
{

	/** Qualifying specifier. */
	private final IAgentMetricSpecifier m_specifier;
	
	/** Metric must have these bits... */
	private final int m_bitMask;
	
	/** and equal to this additionally */
	private final int m_bitMatch;
	
	/** Constructor. */
	public AttributeTypeMetricSpecifier(IAgentMetricSpecifier specifier, int maskPattern, int matchPattern)
	{
		// Bits set in the match pattern but not in the mask can never appear after masking, so
		// such a pair matches nothing.
		m_specifier = specifier;
		m_bitMask = maskPattern;
		m_bitMatch = matchPattern;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier#matches(com.dorratra.introscope.spec.metric.AgentMetric)
	 */
	public boolean matches(AgentMetric agent)
	{
		// The bit test runs first and short-circuits the wrapped specifier; with mask 3 and match
		// 1, type 5 (binary 101) masks to 1 and passes, while type 6 (110) masks to 2 and fails.
		if (((agent.getAttributeType() & m_bitMask) == m_bitMatch) && m_specifier.matches(agent))
		{
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier#setCaseSensitive(boolean)
	 */
	public void setCaseSensitive(boolean caseSensitive)
	{
		// Only the wrapped specifier has names to compare, so the flag is passed to it; the bit
		// test is unaffected.
		m_specifier.setCaseSensitive(caseSensitive);
	}

	/**
	 * Constructor for object serialization.
	 * 
	 * @param in
	 * 		input stream
	 * 
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public AttributeTypeMetricSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
	{
		// Reads the specifier, then the mask, then the match, which is the exact order
		// writeExternal writes them; reordering either side would swap the two ints.
		m_specifier = (IAgentMetricSpecifier) in.readObject();
		m_bitMask = in.readInt();
		m_bitMatch = in.readInt();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.io.IConstructorExternalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(m_specifier);
		out.writeInt(m_bitMask);
		out.writeInt(m_bitMatch);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Gives, for example, "(inner; mask=3, test=1)", with both ints printed in decimal.
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		sb.append(m_specifier);
		sb.append("; mask=");
		sb.append(m_bitMask);
		sb.append(", test=");
		sb.append(m_bitMatch);
		sb.append(')');
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Combines the three fields with the usual factor of 31, using the same fields that equals
		// compares, so equal objects hash alike.
		int hashCode = m_specifier.hashCode();
		hashCode = 31*hashCode + m_bitMask;
		hashCode = 31*hashCode + m_bitMatch;
		return hashCode;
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
		if ((obj == null) || !(obj instanceof AttributeTypeMetricSpecifier))
		{
			return false;
		}
		AttributeTypeMetricSpecifier other = (AttributeTypeMetricSpecifier) obj;
		// The cheap int comparisons run before the delegated equals of the wrapped specifier.
		if ((m_bitMask == other.m_bitMask) &&
			(m_bitMatch == other.m_bitMatch) &&
		    m_specifier.equals(other.m_specifier))
		{
			return true;
		}
		return false;

	}
}
