/*
 * An agent-prefix specifier that matches no prefix at all. It holds no state, so it writes nothing
 * when serialized and reads nothing back, and case sensitivity has no effect on it.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MatchNoneAgentMetricPrefixSpecifier implements IAgentMetricPrefixSpecifier, IConstructorExternalizable
{

	public MatchNoneAgentMetricPrefixSpecifier(ObjectInput in)
	{
		// no data to read
	}

	public MatchNoneAgentMetricPrefixSpecifier()
	{
		
	}
	
	public boolean matchesAgentMetricPrefix(AgentMetricPrefix path)
	{
		// Rejects every path, including null.
		return false;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
	}


}
