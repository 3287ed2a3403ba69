package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * One entry of a transaction trace: the transaction element a component started or ended at,
 * with the stack element of that component.
 */
public interface ITransactionInstance {

	ITransactionElement getTransactionElement();

	IStackElement getData();

	/**
	 * For the entry of an end, the entry of its start; null for the entry of a start.
	 */
	ITransactionInstance getStartInstance();

	/**
	 * For the entry of an end, how long the component ran, in milliseconds.
	 */
	long getDuration();
}
