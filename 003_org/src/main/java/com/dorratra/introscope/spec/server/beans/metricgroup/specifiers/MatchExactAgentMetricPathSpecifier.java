/*
 * Matches an agent metric only when its prefix and attribute name are the very same objects as
 * those held by the stored metric, so equal but separately built values do not match. equals and
 * hashCode, by contrast, delegate to the stored metric's own equals and hashCode. The metric is
 * written and read back as a single object, and case sensitivity cannot be configured.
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

/** Matches Agent Metrics by path.
 */
public class MatchExactAgentMetricPathSpecifier implements IAgentMetricSpecifier,IConstructorExternalizable {

	private final AgentMetric fMetric;
	
	/**
	 * Reads exactly the one object writeExternal writes, so the stream layout is just the metric.
	 */
	public MatchExactAgentMetricPathSpecifier( final ObjectInput in ) throws ClassNotFoundException, IOException{
		fMetric = (AgentMetric) in.readObject();
	}
	
	public MatchExactAgentMetricPathSpecifier(AgentMetric metric) {
		super();
		fMetric = metric;
	}
	/**
	 * @see com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier#matches(com.dorratra.introscope.spec.metric.AgentMetric)
	 */
	public boolean matches(AgentMetric attribute) {
		// compares prefix and attribute name by identity
		if (fMetric.getAgentMetricPrefix() == attribute.getAgentMetricPrefix() 
				&& fMetric.getAttributeName() == attribute.getAttributeName())
			return true;
		else return false;
	}

	public void setCaseSensitive( boolean caseSensitive ) {
		// No flag is kept, so the argument never changes how matches behaves.
		Assertion.unimplemented( Messages.getString("MatchExactAgentMetricPathSpecifier.ClassCaseSensitivityError_Log") ); //$NON-NLS-1$
	}

	public String toString() {
		// Renders as "exactPath: " followed by the metric's string form.
		return new StringBuilder().append("exactPath: ").append(fMetric).toString();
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
		final MatchExactAgentMetricPathSpecifier other = (MatchExactAgentMetricPathSpecifier) obj;
		return fMetric.equals(other.fMetric);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return fMetric.hashCode();
	}

}
