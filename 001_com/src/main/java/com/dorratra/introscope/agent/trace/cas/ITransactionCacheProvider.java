package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Gives the transaction cache and the top stack element of the current thread.
 */
public interface ITransactionCacheProvider {

	ITransactionCache getCurrentCache();

	IStackElement getTopOfStack();
}
