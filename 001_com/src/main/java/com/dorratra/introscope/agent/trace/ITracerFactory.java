package com.dorratra.introscope.agent.trace;

/**
 * The tracer plugin type: one factory is created per traced method and tracer directive, and
 * hands out the ITracer that runs for each invocation.
 */
public interface ITracerFactory
{
	/**
	 * @return the version of the tracer plugin schema this factory was written for.
	 */
	public int ITracerFactory_getVersion();

	/**
	 * @return how reentrant invocations are guarded.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel();

	/**
	 * @return true when the factory's tracers should not run at all.
	 */
	public boolean ITracerFactory_isShutoff();

	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data);

	public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer);

	/**
	 * Registers a listener notified when the factory formats a metric name.
	 */
	public void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener listener);
}
