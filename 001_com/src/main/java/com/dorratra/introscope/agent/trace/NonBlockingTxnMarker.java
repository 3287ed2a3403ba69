/*
 * Marks the current transaction as non-blocking when a probed method starts. ITracer_startTrace
 * asks isCurrentTxnNonBlocking and, on true, writes the root parameter NBThreadTxn with value
 * "true" into the invocation's blame stack through the agent's component tracer. Finishing a trace
 * does nothing, and no metric is recorded.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.util.properties.AttributeListing;

public class NonBlockingTxnMarker extends ASingleInstanceTracerFactory{
	private static final String kBooleanTrue = "true";
	
	public NonBlockingTxnMarker(IAgent agent, AttributeListing pluginParameters,
			ProbeIdentification tracedMethod, Object exampleTracedObject) {
		super(agent, pluginParameters, tracedMethod, exampleTracedObject);
	}

	public void ITracer_finishTrace(int factoryIndex, InvocationData invocationData) {
		// Nothing to do.
	}

	
	/**
	 * The default is true, so every start marks the transaction unless a subclass answers
	 * otherwise.
	 */
	protected boolean isCurrentTxnNonBlocking(){
		// Subclasses may override this to decide whether the current transaction is non-blocking.
		return true;
	}	 
	
	
	protected void conditionallyMarkNonBlockingTxn(InvocationData invocationData){
		if (isCurrentTxnNonBlocking()){
			ComponentTracer componentTracer = getAgent().IAgent_getComponentTracer();
			IBlameStack blameStack = invocationData.getStack(componentTracer, false);
			componentTracer.addRootParameter(blameStack,"NBThreadTxn",kBooleanTrue);
			// The check keeps the message from being logged unless trace logging is on.
			if (getAgent().IAgent_getModuleFeedback().isTraceEnabled()){
			 getAgent().IAgent_getModuleFeedback().trace("NonBlockingTxnMarker current Txn has been marked as non-blocking in nature"); 
			}
		}
		
	}
	
	public void ITracer_startTrace(int factoryIndex, InvocationData invocationData) {
		conditionallyMarkNonBlockingTxn(invocationData);	

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		// Always functional.
		return false;
	}
}
