package com.dorratra.introscope.agent.trace;

/**
 * The nameformatter plugin type: rewrites a tracer's metric name for one invocation.
 */
public interface INameFormatter
{
	public String INameFormatter_format(String name, InvocationData data);
}
