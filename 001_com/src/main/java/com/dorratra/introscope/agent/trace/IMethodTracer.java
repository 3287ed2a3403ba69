package com.dorratra.introscope.agent.trace;

/**
 * The tracer that instrumented code holds for one invocation: started on method entry and
 * finished on exit.
 */
public interface IMethodTracer
{
	public void IMethodTracer_startTrace();

	public void IMethodTracer_finishTrace();

	public void IMethodTracer_setInvocationObject(Object invocationObject);

	/**
	 * @return true when the traced method should be stubbed instead of run.
	 */
	public boolean IMethodTracer_shouldStub();

	public void IMethodTracer_setShouldStub(boolean shouldStub);

	public void IMethodTracer_setReentrancyOverwrite(boolean reentrancyOverwrite);
}
