/*
 * Extends the method tracer with callbacks for each argument by index, the return value and a
 * thrown exception. There is one overload per primitive type plus one for Object, so a caller can
 * pass any value without boxing it.
 */
package com.dorratra.introscope.agent.trace;

/**
 * A method tracer that is also handed the invocation's arguments, its result and any exception
 * it threw.
 */
public interface IParameterizedMethodTracer extends IMethodTracer
{
	public void IParameterizedMethodTracer_setParameter(int index, byte value);

	public void IParameterizedMethodTracer_setParameter(int index, char value);

	public void IParameterizedMethodTracer_setParameter(int index, double value);

	public void IParameterizedMethodTracer_setParameter(int index, float value);

	public void IParameterizedMethodTracer_setParameter(int index, int value);

	public void IParameterizedMethodTracer_setParameter(int index, long value);

	public void IParameterizedMethodTracer_setParameter(int index, short value);

	public void IParameterizedMethodTracer_setParameter(int index, boolean value);

	/**
	 * Takes references; the primitive overloads above cover every other argument type.
	 */
	public void IParameterizedMethodTracer_setParameter(int index, Object value);

	/**
	 * The return-value overloads mirror the parameter ones, without an index.
	 */
	public void IParameterizedMethodTracer_setReturnValue(byte value);

	public void IParameterizedMethodTracer_setReturnValue(char value);

	public void IParameterizedMethodTracer_setReturnValue(double value);

	public void IParameterizedMethodTracer_setReturnValue(float value);

	public void IParameterizedMethodTracer_setReturnValue(int value);

	public void IParameterizedMethodTracer_setReturnValue(long value);

	public void IParameterizedMethodTracer_setReturnValue(short value);

	public void IParameterizedMethodTracer_setReturnValue(boolean value);

	public void IParameterizedMethodTracer_setReturnValue(Object value);

	/**
	 * The exception is typed as Object, so implementations cast it themselves.
	 */
	public void IParameterizedMethodTracer_setThrownException(Object exception);
}
