package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.io.IAgentClampManager;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class must be just a 'pass-through' class
 * to determine if the connection in question is traced.
 * Furthermore, if it is determined in this class that the connection is not traced, 
 * it is also veto the tracer returned for this invocation
 * by setting socket clamp on the InvocationData
*/
public abstract class ASocketClampManager extends ABundledTracerFactory implements ITracer, IAgentClampManager {

	protected static String kIncorrectTracerMappingErrorMsg = "Incorrect tracer mapping";
	
	public ASocketClampManager(IAgent agent,
										AttributeListing attributes,
										ProbeIdentification probeId,
										Object				tracedObjectSample)
	{
		super(agent, attributes, probeId, tracedObjectSample);
	}
	
	/**
	 * No-op for now
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}
	
	/**
	 * No-op for now
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}


	/**
	 * @return Always not shutoff
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}	
	
	/**
	 * This method determines whether the input/output is enabled
	 * for the socket this tracer is intended for.
	 * If input/output is not enabled for this socket, marks the
	 * invocation data with SocketClamp = true and
	 * returns this fake tracer with a hope that it will be cleaned
	 * in one of the following ITracerFactory calls.  
	*/
	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {			
		
		// A transaction-wide disable clamps the invocation without looking at any per-socket rule.
		if (VirtualStack.getTransactionCache().isSocketTracingDisabled()) {
			data.setSocketClamp(true);
			return this;
		}
		
		decideOnClamp(data);
		// Always returns this manager itself as the tracer, whose start and finish do nothing. The
		// only effect is the clamp flag set on data.
		return this;
	}

	protected abstract void decideOnClamp(InvocationData data);

	/**
	 * Method from the base class; no-op for this kind of tracers.
	 */
	public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	}	
}
