package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Called by StackRecursionHelper for each stack element of a walk.
 */
public interface IStackElementCallbackOnRecursion {

	/**
	 * True stops the walk at this element.
	 */
	boolean doOnElement(IStackElement pivot);
}
