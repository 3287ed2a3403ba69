package com.dorratra.introscope.agent.trace.cas;

/**
 * Called by StackRecursionHelper for each transaction element of a walk.
 */
public interface ITransactionElementCallbackOnRecursion {

	/**
	 * True stops the walk at this element.
	 */
	boolean doOnElement(ITransactionElement pivot);
}
