package com.dorratra.introscope.agent.correlation;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Map;

/**
 * A parameter callback that adds the cross-process correlation parameters to the component of
 * any stack element, not only of an InvocationData.
 */
public interface ICrossProcessCallback
{
	public void IInvocationDataParameterCallback_addParameters(IStackElement stackElement, Map parameters);
}
