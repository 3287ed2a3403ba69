package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.wilyassert.UnimplementedException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Match the children metrics @ the provided agent metric prefix. Optionally also include subtrees.
 */
public class MatchAgentMetricPrefixChildrenMetricSpecifier implements IAgentMetricSpecifier, Externalizable {

	private static final long serialVersionUID = 362576074012442133L;

	private AgentMetricPrefix fAgentMetricPrefix;

	/**
	 * Defaults to false, so only metrics directly at the prefix match.
	 */
	private boolean fIncludeSubnodes;

	/**
	 * Creates a Agent metric specifier that matches metrics as children of the given prefix
	 * fIncludeSubnodes is set to false; use the other constructor to modify it
	 * @param prefix
	 */
	public MatchAgentMetricPrefixChildrenMetricSpecifier(AgentMetricPrefix prefix) {
		super();
		fAgentMetricPrefix = prefix;
	}

	/**
	 * creates a Agent metric prefix specifier
	 * @param prefix the prefix to match to
	 * @param includeSubnodes includes subnodes to the prefix?
	 */
	public MatchAgentMetricPrefixChildrenMetricSpecifier(AgentMetricPrefix prefix, boolean includeSubnodes) {
		super();
		fAgentMetricPrefix = prefix;
		fIncludeSubnodes = includeSubnodes;
	}

	/**
	 * For deserialization only; readExternal fills both fields.
	 */
	public MatchAgentMetricPrefixChildrenMetricSpecifier() {
	}

	public boolean matches(AgentMetric attribute) {
		AgentMetricPrefix agentMetricPrefix = attribute.getAgentMetricPrefix();
		// With subnodes, a shallower prefix never matches, and a deeper one is cut to the filter's
		// depth before comparing. For example, a 2-segment filter checked against a 4-segment
		// prefix keeps only segments 0 and 1, so every descendant of the filter prefix matches.
		if ( fIncludeSubnodes ) {
			if ( agentMetricPrefix.getSegmentCount() < fAgentMetricPrefix.getSegmentCount() )
				return false;
			else if ( agentMetricPrefix.getSegmentCount() > fAgentMetricPrefix.getSegmentCount() )
				agentMetricPrefix = agentMetricPrefix.getPrefixPathIncludingSegmentN( fAgentMetricPrefix.getSegmentCount() - 1 );
		}
		// Without subnodes this is plain equality, so metrics in deeper folders do not match.
		return agentMetricPrefix.equals( fAgentMetricPrefix );
	}

	public void setCaseSensitive(boolean caseSensitive) {
		// Always throws, so callers must not set case sensitivity on this specifier.
		throw new UnimplementedException();
	}

	public String toString() {
		return "children " + fAgentMetricPrefix.toString();
	}

	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(fAgentMetricPrefix);
		out.writeBoolean(fIncludeSubnodes);
	}

	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		fAgentMetricPrefix = (AgentMetricPrefix) in.readObject();
		fIncludeSubnodes = in.readBoolean();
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
		final MatchAgentMetricPrefixChildrenMetricSpecifier other = (MatchAgentMetricPrefixChildrenMetricSpecifier) obj;
		if ( !fAgentMetricPrefix.equals( other.fAgentMetricPrefix ) )
			return false;
		if ( fIncludeSubnodes != other.fIncludeSubnodes )
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + fAgentMetricPrefix.hashCode();
		result = prime * result + ( fIncludeSubnodes ? 1231 : 1237 );
		return result;
	}
}
