package com.dorratra.introscope.agent.trace;

/**
 * A method tracer that can be used with the Intelligent Instrumentation
 * <p>
 */
public interface IIntelligentInstrumentationMethodTracer extends IMethodTracer {

	// Methods to allow sharing of a tracer through the Transaction Trace

	/**
	 * Used to start processing a trace.
	 * @param currentTracer the current tracer object.
	 */
	public void IMethodTracer_startTrace(IMethodTracer currentTracer);

	/**
	 * Used to complete processing a trace.
	 * @param currentTracer the current tracer object.
	 */
	public void IMethodTracer_finishTrace(IMethodTracer currentTracer);

	/**
	 * Used to complete processing a trace started for the tracer with the given hash code (or index).
	 * @param tracerHashCode identifies the tracer whose trace ends.
	 */
	public void IMethodTracer_finishTrace(int tracerHashCode);

	/**
	 * Sets the exception on the stack element of the
	 * transaction trace
	 * @param thrownException
	 */
	void IIntelligentInstrumentationMethodTracer_setThrownException(Object thrownException);
	
	/**
	 * Associates the exception with the proper stack element
	 * @param thrownException
	 * @param tracer
	 */
	void IIntelligentInstrumentationMethodTracer_setThrownException(Object thrownException, IMethodTracer tracer);
	
	/**
	 * Gets the element holding the thrown exception.
	 * 
	 * @return Object
	 */
	Object IIntelligentInstrumentationMethodTracer_getExceptionElement();
}
