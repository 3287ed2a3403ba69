/*
 * Matches an agent metric by its attribute name together with its agent metric prefix, either
 * exactly or ignoring case. Case sensitivity defaults to true in the two-argument constructor and
 * can be switched with setCaseSensitive. Fields are not final so that readExternal can fill an
 * instance made by the public no-argument constructor that Externalizable requires, and
 * writeExternal and readExternal must keep the same order of prefix, name and flag.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MatchAgentMetricNameSpecifier implements IAgentMetricSpecifier, Externalizable {

	private static final long serialVersionUID = -2501659559788097472L;

	private AgentMetricPrefix fAgentMetricPrefix;
	
	private String fMetricName;
	
	private boolean fCaseSensitive;

	/**
	 * Specify a specific agent metric
	 * 
	 * @param prefix
	 *           agent metric prefix to match
	 * @param name
	 *           metric name to match
	 */
	public MatchAgentMetricNameSpecifier(AgentMetricPrefix prefix, String name) {
		super();
		this.fAgentMetricPrefix = prefix;
		fMetricName = name;
		fCaseSensitive = true;
	}

	/**
	 * Leaves the prefix and name null and the flag false until readExternal runs; matches,
	 * hashCode and equals dereference the prefix and name, so call them only after that.
	 */
	public MatchAgentMetricNameSpecifier() {
	}

	/**
	 * Sets case sensitivity flag for this specifier. Defaults to true.
	 * 
	 * @param caseSensitive
	 *           the case sensitivity flag
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		fCaseSensitive = caseSensitive;
	}

	/**
	 * Matches on metric name and agent metric prefix
	 */
	public boolean matches(AgentMetric agentMetric) {
		if (fCaseSensitive) {
			if (fMetricName.equals(agentMetric.getAttributeName())
					&& fAgentMetricPrefix.equals(agentMetric.getAgentMetricPrefix()))
				return true;
			else
				return false;
		} else { // case-insensitive comparison
			// In this branch the prefix is compared as its getPathURL string, so a name of
			// "Errors" matches "errors" when the two prefix paths also differ only in case.
			if (fMetricName.equalsIgnoreCase(agentMetric.getAttributeName())
					&& fAgentMetricPrefix.getPathURL().equalsIgnoreCase(agentMetric.getAgentMetricPrefix().getPathURL()))
				return true;
			else
				return false;
		}
	}

	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(fAgentMetricPrefix);
		out.writeUTF(fMetricName);
		out.writeBoolean(fCaseSensitive);
	}

	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		fAgentMetricPrefix = (AgentMetricPrefix) in.readObject();
		fMetricName = in.readUTF();
		fCaseSensitive = in.readBoolean();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + fAgentMetricPrefix.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + ( fCaseSensitive ? 1231 : 1237 );
		result = prime * result + fMetricName.hashCode();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object obj) {
		if ( obj == this )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		final MatchAgentMetricNameSpecifier other = (MatchAgentMetricNameSpecifier) obj;
		if ( !fAgentMetricPrefix.equals(other.fAgentMetricPrefix) )
			return false;
		// Names are compared case-sensitively here even when the flag is false, so two specifiers
		// differing only in name case are unequal.
		if ( !fMetricName.equals(other.fMetricName) )
			return false;
		if ( fCaseSensitive != other.fCaseSensitive )
			return false;
		return true;
	}

}
