package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * A tracer factory that is its own tracer: every invocation gets this instance, so all per-call
 * state lives in the InvocationData, kept by tracer index.
 */
public abstract class ASingleInstanceTracerFactory extends ABundledTracerFactory implements ITracer
{
	/**
	 * For a plug-in instance made by its class alone (OSGi); it has no agent or parameters.
	 */
	public ASingleInstanceTracerFactory()
	{
		super();
	}

	public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
	{
		return this;
	}

	/**
	 * Nothing was allocated, so there is nothing to release.
	 */
	public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer)
	{
	}
}
