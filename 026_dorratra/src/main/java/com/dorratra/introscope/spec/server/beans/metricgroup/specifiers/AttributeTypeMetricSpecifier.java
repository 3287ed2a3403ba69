package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Matches agent metrics whose masked attribute type bits equal a pattern and
 * that the wrapped specifier also matches.
 */
public final class AttributeTypeMetricSpecifier implements IAgentMetricSpecifier, IConstructorExternalizable
{
    private final IAgentMetricSpecifier m_specifier;
    private final int m_bitMask;
    private final int m_bitMatch;

    /**
     * Class constructor
     * @param specifier An agent metric specifier that will be used for matching
     * other metric information
     * @param maskPattern An integral mask specifying which bits of the attribute
     *    type need to be tested for values
     * @param matchPattern An integral value that the tested bits of the attribute
     *    type are expected to have for a positive match
     */
    public AttributeTypeMetricSpecifier(IAgentMetricSpecifier specifier, int maskPattern, int matchPattern)
    {
        m_specifier = specifier;
        m_bitMask = maskPattern;
        m_bitMatch = matchPattern;
    }

    public boolean matches(AgentMetric agentMetric)
    {
        // For example, with mask 0x0F and match 0x03, type 0x23 gives 0x03 and matches, but 0x24
        // does not. Match bits outside the mask can never be met. The wrapped specifier is only
        // consulted after the bit test passes.
        if( ((agentMetric.getAttributeType() & m_bitMask) == m_bitMatch) && m_specifier.matches(agentMetric) )
        {
            return true;
        }
        else {
            return false;
        }
    }


    public void setCaseSensitive(boolean caseSensitive)
    {
        m_specifier.setCaseSensitive(caseSensitive);
    }

    /**
     * Reads the specifier, mask and match in the same order writeExternal writes them; the two
     * must change together.
     */
    public AttributeTypeMetricSpecifier(ObjectInput in) throws ClassNotFoundException, IOException
    {
        m_specifier = (IAgentMetricSpecifier) in.readObject();
        m_bitMask = in.readInt();
        m_bitMatch = in.readInt();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(m_specifier);
        out.writeInt(m_bitMask);
        out.writeInt(m_bitMatch);
    }


    public String toString() {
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


    /**
     * Combines the same three fields that equals compares.
     */
    public int hashCode()
    {
        int result = m_specifier.hashCode();
        result = 31 * result + m_bitMask;
        result = 31 * result + m_bitMatch;
        return result;
    }


    public boolean equals(Object obj)
    {
        if( obj == this ) return true;
        // The class is final, so instanceof here is the same as an exact class check.
        if( obj == null || !(obj instanceof AttributeTypeMetricSpecifier) ) return false;

        AttributeTypeMetricSpecifier other = (AttributeTypeMetricSpecifier) obj;
        if( (m_bitMask != other.m_bitMask) || (m_bitMatch != other.m_bitMatch) || !m_specifier.equals(other.m_specifier) )
        {
            return false;
        }
        else {
            return true;
        }
    }

}
