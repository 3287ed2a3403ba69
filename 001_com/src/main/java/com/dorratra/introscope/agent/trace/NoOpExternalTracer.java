/*
 * Provides an IExternalTracer whose callbacks ignore their arguments and keep no state, so it can
 * be handed to code that needs a tracer object without anything being recorded. The initialize,
 * parameter and return-value setters, trace start and finish, and the stub, reentrancy and service
 * setters all return at once. IMethodTracer_shouldStub is the only method with a result, and it
 * answers false.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.util.classfile.IMethodSignature;

public final class NoOpExternalTracer implements IExternalTracer
{

	/**
	 * The object and the names are ignored, null or not, and nothing is kept for later calls.
	 */
	public void IMethodTracer_initialize(Object obj, String className, String methodName, String parameter)
	{
		// Intentional No-Op.
	}
	
	public void IParameterizedMethodTracer_allocateSpace(String methodDescriptor)
	{
		// Intentional No-Op.
	}

	/**
	 * Each setParameter overload accepts any index without a range check because nothing is
	 * stored, so allocateSpace need not be called first.
	 */
	public void IParameterizedMethodTracer_setParameter(int i, byte b)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setParameter(int i, char c)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setParameter(int i, double d)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setParameter(int i, float f)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setParameter(int i, int in)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setParameter(int i, long l)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setParameter(int i, short s)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setParameter(int i, boolean b)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setParameter(int i, Object object)
	{
		// Intentional No-Op.
	}

	public void IMethodTracer_startTrace()
	{
		// Intentional No-Op.
	}

	public void IMethodTracer_finishTrace()
	{
		// Intentional No-Op.
	}

	/**
	 * The setReturnValue overloads, like setThrownException below, discard the value, so no result
	 * of the traced method is recorded.
	 */
	public void IParameterizedMethodTracer_setReturnValue(byte b)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setReturnValue(char c)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setReturnValue(double d)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setReturnValue(float f)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setReturnValue(int in)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setReturnValue(long l)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setReturnValue(short s)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setReturnValue(boolean b)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setReturnValue(Object object)
	{
		// Intentional No-Op.
	}

	public void IParameterizedMethodTracer_setThrownException(Object exception)
	{
		// Intentional No-Op.
	}

	public void allocateSpaceForParameters(IMethodSignature signature)
	{
		// Intentional No-Op.
	}

	public void IMethodTracer_setInvocationObject(Object obj)
	{
		// Intentional No-Op.
	}

	public boolean IMethodTracer_shouldStub()
	{
		// Always false; IMethodTracer_setShouldStub stores nothing, so calling it with true does
		// not change this answer.
		return false;
	}

	public void IMethodTracer_setShouldStub(boolean stub)
	{
		// Intentional No-Op.
	}

	public void IMethodTracer_setReentrancyOverwrite(boolean suppress)
	{
		// Intentional No-Op.
	}

	public void setSustainabilityTrace(ISustainabilityServiceTrace sustainabilityServiceTrace)
	{
		// Intentional No-Op.
	}

	/**
	 * The helper and the hash code are dropped; nothing here calls back into the intelligent
	 * instrumentation service.
	 */
	public void setIntelligentInstrumentationService(
			IIntelligentInstrumentationTracerHelper tracerHelper,
			int traceHashCode)
	{
		// Intentional No-Op.
	}
}
