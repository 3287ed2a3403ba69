package com.dorratra.introscope.agent.trace;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A blame key formatter whose keys can be cached: invocations with equal object keys get the same
 * blame component.
 */
public interface ICacheableBlameKeyNameFormatter extends IBlameKeyNameFormatter
{
	/**
	 * @return the object the computed blame component is cached by, or null to compute it every
	 *         time.
	 */
	public Object getObjectKey(IModuleFeedbackChannel feedback, int tracerIndex, InvocationData data);
}
