package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Creates the transaction element that a parent gets as a new child under a key.
 */
public interface ITransactionElementProvider {

	ITransactionElement getElement(Object key, ITransactionElement parent);

	/**
	 * The new child for a transaction step that starts with the key.
	 */
	ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement data,
			ITransactionElement parent);

	/**
	 * The new child for a transaction step that ends with the key.
	 */
	ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data,
			ITransactionElement parent);
}
