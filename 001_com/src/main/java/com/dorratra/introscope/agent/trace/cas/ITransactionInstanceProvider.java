package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;

/**
 * Receives transaction instance elements at the start and end of traces, and decides sampling
 * before a trace begins.
 */
public interface ITransactionInstanceProvider {
	/**
	 * Determins if this <code>ITransactionInstanceProvider</code> manages instances of
	 * <code>ITransactionInstance</code>.
	 * 
	 * @return true if transaction instances are managed, false if not
	 */
	public boolean isActive();
	
	/**
	 * Creates a first time element in the cache. It will be eventually filled in with data
	 * from the current run and possibly subsequent runs.
	 * If a transaction finishes and a new run begins, {@link #offerNewTransactionInstanceElementOnEndTrace(int, IStackElement, ITransactionElement)} 
     * will happen.
	 */
	public void offerNewTransactionInstanceElementOnStartTrace(
			int tracerIndex, 
			IStackElement data, 
			ITransactionElement transactionData);
	
	/**
	 * Finalizes the current element in the cache, and creates a new one immediately afterwards.
	 * If the agent had called {@link #offerNewTransactionInstanceElementOnStartTrace(int, IStackElement, ITransactionElement)} before, 
     * the old element had to be filled it with data from the current run and is obsolete.
	 */
	public void offerNewTransactionInstanceElementOnEndTrace(
			int tracerIndex,
			IStackElement data,
			ITransactionElement transactionData);
	
	/**
	 * Takes the same tracer index, stack element and transaction element as the two offer methods.
	 */
	public void suggestEndTrace(
			int tracerIndex,
			IStackElement data,
			ITransactionElement transactionData);

    /**
     * @param data
     * @return ISamplingResult denoting Sampling that should occur
     */
    public ISamplingResult preSample(IStackElement data);
}
