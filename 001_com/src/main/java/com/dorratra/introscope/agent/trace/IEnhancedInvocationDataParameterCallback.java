package com.dorratra.introscope.agent.trace;

import java.util.Map;

/**
 * A parameter callback that may replace the parameter map: the map it returns is the one reported.
 */
public interface IEnhancedInvocationDataParameterCallback extends IInvocationDataParameterCallback
{
	public Map IInvocationDataParameterCallback_addParametersAndReturnMap(InvocationData data, Map parameters);
}
