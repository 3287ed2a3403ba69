/*
 * Marks where a transaction's entry point begins and ends on the invocation data. At start it
 * labels the invocation slot with a component name and sets the entry point boundary at that slot,
 * and at finish it clears the boundary at the same slot. The factory stops tracing when the
 * transaction cache from VirtualStack already holds an entry point, or once shutoff() has flagged
 * this instance as a bad entry point. The doOn hooks do nothing.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IEntryPointShutoff;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Marks the entry point boundary on the invocation data. Shuts itself off when the
 * transaction already has an entry point or once flagged as a bad entry point.
 *
 */
public class EntryPointBoundaryMarkerTracer extends ASingleInstanceTracerFactoryHC implements IEntryPointShutoff {

	/**
	 * Built once per instance in the constructor from the probe's class and method, e.g. class a.B
	 * and method run give "EntryPoint-a.B.run".
	 */
	private final String COMPONENT_NAME;
	/**
	 * Per-instance and one-way: only shutoff() sets it, and nothing here clears it, so a flagged
	 * instance stays off.
	 */
	private AtomicBoolean isBadEntryPoint = new AtomicBoolean(false);

    public EntryPointBoundaryMarkerTracer(IAgent argAgent, AttributeListing argDefinition,
        ProbeIdentification argProbe, Object argObject)
    {
        super(argAgent, argDefinition, argProbe, argObject);
        COMPONENT_NAME = String.format("EntryPoint-%s.%s",argProbe.getProbeClassName(), argProbe.getProbeMethodName());
    } //EntryPointBoundaryMarkerTracer

    public boolean ITracerFactory_isShutoff() {
    	TransactionCache transactionCache = VirtualStack.getTransactionCache();
        
        // Either condition turns tracing off, so an entry point that is already recorded keeps a
        // nested probe from marking a second boundary.
        return transactionCache.getEntryPoint() != null || isBadEntryPoint.get();
        
    } //ITracerFactory_isShutoff

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public void ITracer_startTrace(int argIndex, InvocationData argInvocationData) {

        // The name and the boundary both go on the same slot index, which finish later uses to
        // clear the boundary.
        argInvocationData.setComponentNameAt(COMPONENT_NAME, argIndex);
        argInvocationData.setEntryPointBoundary(argIndex);
        
    } //ITracer_startTrace

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public void ITracer_finishTrace(int argIndex, InvocationData argInvocationData) {
        // Undoes the boundary that start set, using the index that was passed to start.
        argInvocationData.unsetEntryPointBoundary(argIndex);
            
    } //ITracer_finishTrace

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.cas.StartTracer#doOnStartTrace(int, com.dorratra.introscope.agent.trace.IStackElement, com.dorratra.introscope.agent.trace.cas.ITransactionElement)
     */
	public void doOnStartTrace(int argIndex, IStackElement argInvocationData, ITransactionElement argTransactionElement) {
		// Do nothing
	}

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.cas.StartTracer#doOnEndTrace(int, com.dorratra.introscope.agent.trace.IStackElement, com.dorratra.introscope.agent.trace.cas.ITransactionElement)
     */
	public void doOnEndTrace(int argIndex, IStackElement argInvocationData,
			ITransactionElement argTransactionElement) {
		// Do nothing		
	}


	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// Reentrancy is judged by method name.
		return ReentrancyLevel.kMethodName;
	}

    /* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.EndTracer#doOnAbortedTransactionEndTrace(int, com.dorratra.introscope.agent.trace.IStackElement)
	 */
	protected void doOnAbortedTransactionEndTrace(int argIndex,
			IStackElement argInvocationData) {
		// Do nothing		
	}

	public boolean shutoff() {
		// compareAndSet returns true only for the call that flips the flag from false to true;
		// every later call returns false, so a caller can tell whether it was the one that shut
		// this instance off.
		return isBadEntryPoint.compareAndSet(false, true);
	}
    

} //EntryPointBoundaryMarkerTracer
