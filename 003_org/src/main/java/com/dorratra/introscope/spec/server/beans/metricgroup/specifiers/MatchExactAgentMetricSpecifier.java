/*
 * Matches an agent metric when it is equal to the stored metric according to AgentMetric.equals.
 * The class is final, and its only state is that one metric, which the stream constructor reads
 * back as the single object writeExternal writes. Case sensitivity cannot be configured through
 * setCaseSensitive.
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

/**
 * Matches an AgentMetric exactly
 */
public final class MatchExactAgentMetricSpecifier implements IAgentMetricSpecifier,IConstructorExternalizable {

	private final AgentMetric fMetric;
	public MatchExactAgentMetricSpecifier( final ObjectInput in ) throws ClassNotFoundException, IOException{
		fMetric = (AgentMetric) in.readObject();
	}
	
	public MatchExactAgentMetricSpecifier(AgentMetric metric) {
		super();
		fMetric = metric;
	}

	/**
	 * @see com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier#matches(com.dorratra.introscope.spec.metric.AgentMetric)
	 */
	public boolean matches(AgentMetric attribute) {
		// Uses equals rather than reference identity, so a separately built metric with the same
		// value matches.
		return fMetric.equals(attribute);
	}

	public void setCaseSensitive( boolean caseSensitive ) {
		Assertion.unimplemented( Messages.getString("MatchExactAgentMetricSpecifier.ClassCaseSensitivityError_Log") ); //$NON-NLS-1$
	}

	public String toString() {
		return new StringBuilder().append("exact: ").append(fMetric).toString();
	}

	
	public void writeExternal(final ObjectOutput out) throws IOException
	{
		out.writeObject(fMetric);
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
		final MatchExactAgentMetricSpecifier other = (MatchExactAgentMetricSpecifier) obj;
		return fMetric.equals( other.fMetric );
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Delegates to the metric so the hash stays consistent with equals, which also compares
		// only the metric.
		return fMetric.hashCode();
	}
}
