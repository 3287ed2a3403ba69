/*
 * Matches any agent metric whose attribute type is numeric but not a timestamp, and carries no
 * state of its own.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class AnyNumericalAgentMetricSpecifier implements IAgentMetricSpecifier, IConstructorExternalizable {

    public AnyNumericalAgentMetricSpecifier() {
        super();
    }


    /**
     * Reads nothing, matching writeExternal, which writes nothing.
     */
    public AnyNumericalAgentMetricSpecifier(ObjectInput in) {
    }


    /**
     * No-op: matching looks only at attribute types, so case sensitivity has no effect.
     */
    public void setCaseSensitive(boolean caseSensitive) {
    }


    public boolean matches(AgentMetric attribute) {
        if (TypeInquisitor.isNumeric(attribute.getAttributeType()) && !TypeInquisitor.isTimestamp(attribute.getAttributeType())) {
            return true;
        } else {
            return false;
        }
    }


    public void writeExternal(ObjectOutput out) throws IOException {
    }


    public String toString() {
        return "any numeric";
    }


    public int hashCode() {
        // Every instance hashes alike and, by equals, all instances are equal, since none carries
        // state.
        return this.getClass().getName().hashCode();
    }


    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (this.getClass() != obj.getClass()) return false;
        return true;
    }
}
