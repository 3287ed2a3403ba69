package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This interface is used for when an object key tracer cannot find what it needs 
 * to find.  Typically, this is *not* a recursive resolver, though it could be.
 * Rather, it is a single-pass on the original object only.
 */
public interface ICallbackOnObjectKeyNotFound {

	/**
	 * DatabaseNameFormatter uses currentObj directly when it is a Connection, and otherwise falls
	 * back to the invocation object.
	 */
	public String getURL(IModuleFeedbackChannel feedback, 
		                 InvocationData data, 
						 Object currentObj);

}
