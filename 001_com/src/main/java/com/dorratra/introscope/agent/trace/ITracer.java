package com.dorratra.introscope.agent.trace;

/**
 * A tracer allocated by an ITracerFactory for one invocation of a traced method. The index is the
 * position of the tracer's factory in the probe's factory list.
 */
public interface ITracer
{
	public void ITracer_startTrace(int tracerIndex, InvocationData data);

	public void ITracer_finishTrace(int tracerIndex, InvocationData data);
}
