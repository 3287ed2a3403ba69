package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A name formatter that can also compute the blame component of an invocation directly, so a
 * tracer using a computed blame key need not build the component from the formatted name.
 */
public interface IBlameKeyNameFormatter extends INameFormatter
{
	/**
	 * @param feedback the channel for errors.
	 * @param name the tracer's formatted name.
	 * @param data the invocation.
	 * @return the blame component, or null when none can be computed.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel feedback, String name, InvocationData data);
}
