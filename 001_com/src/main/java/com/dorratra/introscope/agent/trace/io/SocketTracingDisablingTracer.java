package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer which disables socket tracing for the current transaction on entry and
 * re-enables it on exit.
 */
public class SocketTracingDisablingTracer  extends ASingleInstanceTracerFactory {

	public SocketTracingDisablingTracer(IAgent agent, AttributeListing attributes, 
										ProbeIdentification probeId, Object tracedObjectSample) {
		super(agent, attributes, probeId, tracedObjectSample);		
	}

	/**
	 * On start, disables the tracing for the current transaction
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// The flag is set on the transaction cache, so it affects every socket call in the
		// transaction until finish runs.
		VirtualStack.getTransactionCache().disableSocketTracing();
	}

	/**
	 * Reenables the tracing for the current transaction on finish.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Must pair with start. If finish is never reached, nothing here re-enables socket
		// tracing.
		VirtualStack.getTransactionCache().enableSocketTracing();	
	}

	/**
	 * See Interface definition.
	 * 
	 * @return Always returns "none" re-entrancy for tracers from this class.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
	
	/**
	 * @return Always not shutoff
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
