package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * The NullTracer class is a class that is used as a NullObject, and does nothing.
 * 
 *
 */
public class NullTracer extends ASingleInstanceTracerFactory implements ITracer {

	/**
	 * @param agent The agent.
	 * @param pluginParameters All the various parameters relevant to this tracer.
	 * @param tracedMethod The ProbeIdentification identifying the method.
	 * @param tracedObject An example of the object being traced.
	 */
	public NullTracer(IAgent agent, AttributeListing pluginParameters,
			ProbeIdentification tracedMethod, Object tracedObject) {
		super(agent, pluginParameters, tracedMethod, tracedObject);
	}

	
	/**
	 * Start and finish both ignore the invocation data, so no blame stack entry or metric is made.
	 */
	public void ITracer_startTrace(int factoryIndex, InvocationData invocationData) {
		// Nothing to do.
	}

	
	public void ITracer_finishTrace(int factoryIndex, InvocationData invocationData) {
		// Nothing to do.
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
	  // No reentrancy level, so a probe holding only this tracer needs no reentrancy tracking.
	  return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		// Always functional.
		return false;
	}

}
