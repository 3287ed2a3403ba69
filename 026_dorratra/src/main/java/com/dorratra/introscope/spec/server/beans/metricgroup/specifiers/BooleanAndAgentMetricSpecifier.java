/*
 * Combines several agent metric specifiers with logical AND: a metric matches only when each of
 * them matches. The array is written and read back as one serialized object. Equality and hashing
 * ignore the order of the parts.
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
import java.util.Arrays;
import java.util.List;

public class BooleanAndAgentMetricSpecifier implements IAgentMetricSpecifier, IConstructorExternalizable {


    private final IAgentMetricSpecifier fSpecifiers[];


    public BooleanAndAgentMetricSpecifier(ObjectInput in) throws ClassNotFoundException, IOException {
        fSpecifiers = (IAgentMetricSpecifier[]) in.readObject();
    }


    public BooleanAndAgentMetricSpecifier(IAgentMetricSpecifier... specifiers) {
        // Stores the given array itself, not a copy, so later changes to the caller's array change
        // this specifier.
        fSpecifiers = specifiers;
    }

    public boolean matches(AgentMetric attribute) {
        // Stops at the first failing part; an empty array matches every metric.
        for (int i = 0; i < fSpecifiers.length; i++) {
            if (!fSpecifiers[i].matches(attribute))
                return false;
        }
        return true;
    }


    public void setCaseSensitive(boolean caseSensitive) {
        Assertion.unimplemented(Messages.getString("BooleanAndAgentMetricSpecifier.ClassCaseSensitivityError_Log"));
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        // Example with parts A, B, C: "(A AND B AND C)"; no parts give "()".
        for (int i = 0; i < fSpecifiers.length - 1; i++) {
            sb.append(fSpecifiers[i]).append(" AND ");
        }
        if (fSpecifiers.length > 0)
            sb.append(fSpecifiers[fSpecifiers.length - 1]);
        sb.append(')');
        return sb.toString();
    }


    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fSpecifiers);
    }


    public int hashCode() {
        final int PRIME = 31;
        int result = PRIME;
        // Adds the element hashes to 31, so order does not matter: [A, B] and [B, A] hash alike,
        // as equals requires.
        for (IAgentMetricSpecifier element : fSpecifiers)
            result += element.hashCode();
        return result;
    }


    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final BooleanAndAgentMetricSpecifier other = (BooleanAndAgentMetricSpecifier) obj;
        // Equal length plus containment makes the comparison order-insensitive, so [A, B] equals
        // [B, A].
        if (fSpecifiers.length != other.fSpecifiers.length) return false;
        List<IAgentMetricSpecifier> mine = Arrays.asList(fSpecifiers);
        List<IAgentMetricSpecifier> his = Arrays.asList(other.fSpecifiers);
        return mine.containsAll(his);
    }

}
