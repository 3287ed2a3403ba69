/*
 * Agent-level prefix specifier that accepts every path. It has no state, so any two instances are
 * equal, and serialization writes and reads nothing.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MatchAllAgentMetricPrefixSpecifier implements IAgentMetricPrefixSpecifier, IConstructorExternalizable
{
	private static final long serialVersionUID=4960947310712046337L;
	/* @inheritDoc */
	public boolean matchesAgentMetricPrefix( AgentMetricPrefix path)
	{
		// Matches every prefix
		return true;
	}

	/**
	 * Reads nothing from the stream, to match writeExternal, which writes nothing.
	 */
	public MatchAllAgentMetricPrefixSpecifier(ObjectInput in) throws ClassNotFoundException, IOException{	}
	public MatchAllAgentMetricPrefixSpecifier( ) {
		// public NOP
	}

	@Override
	public String toString() {
		// Uses the regular expression form for "anything", which is how it shows inside the OR
		// combinator's bracketed text.
		return ".*";
	}
	/// @inheritDoc
	public void setCaseSensitive(boolean caseSensitive) {
		// Case sensitivity has no effect when every path matches, so the call goes to
		// Assertion.unimplemented.
		Assertion.unimplemented( Messages.getString("MatchAllAgentMetricPrefixSpecifier.ClassCaseSensitivityError_Log"));
	}
	/* @inheritDoc */
	public boolean equals( Object obj) {
		if (obj==this){
			return true;
		}
		if (obj==null){
			return false;
		}
		if ( getClass()!=obj.getClass()){
			return false;
		}
		// With no fields, any instance of exactly this class equals any other. hashCode uses the
		// class name's hash, so all instances share one value.
		return true;
	}
	/* @inheritDoc */
	public int hashCode() {
		return getClass().getName().hashCode();
	}
	/*
	 * @see com.dorratra.util.io.IConstructorExternalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// public NOP
	}
}
