/*
 * Checks that MetricPrefix lookups keep paths apart when their hash codes collide. Two full paths
 * ending in Aa and BB, and two agent-name prefixes built over an empty agent metric prefix, must
 * each read back their own path.
 */
package com.dorratra.introscope.spec.metric;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MetricPrefixTest
{
	@Test
	public void pathsWithEqualHashCodesGetTheirOwnPrefixes() throws Exception
	{
		// "Aa" and "BB" have the same String hash code, and so have these full paths
		MetricPrefix first = MetricPrefix.getMetricPrefix("SuperDomain|Host|Process|Agent|Aa");
		// The Aa prefix is fetched first and checked last, so a BB lookup that replaced or
		// returned the Aa entry would show up.
		assertEquals("SuperDomain|Host|Process|Agent|BB", MetricPrefix.getMetricPrefix("SuperDomain|Host|Process|Agent|BB").getFullPathURL());
		assertEquals("SuperDomain|Host|Process|Agent|Aa", first.getFullPathURL());

		AgentMetricPrefix empty = AgentMetricPrefix.getAgentMetricPrefix("");
		AgentName agentAa = AgentName.getAgentName("SuperDomain|Host|Process|Aa");
		AgentName agentBB = AgentName.getAgentName("SuperDomain|Host|Process|BB");
		MetricPrefix agentPrefix = MetricPrefix.getMetricPrefix(agentAa, empty);
		assertEquals("SuperDomain|Host|Process|BB", MetricPrefix.getMetricPrefix(agentBB, empty).getFullPathURL());
		assertEquals("SuperDomain|Host|Process|Aa", agentPrefix.getFullPathURL());
	}
}
