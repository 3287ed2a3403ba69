package com.dorratra.introscope.agent.trace;

import java.util.Map;

/**
 * Adds an invocation's parameters to the map that is reported with its trace.
 */
public interface IInvocationDataParameterCallback
{
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
