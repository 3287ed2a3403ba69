package com.dorratra.introscope.agent.trace;

/**
 * A method tracer that ignores every call made to it, so it can stand in wherever a tracer is
 * required but nothing should be recorded.
 */
public final class EmptyMethodTracer
implements IParameterizedMethodTracer
{
	public void IMethodTracer_initialize(Object invocationObject, String declaredClassName, String methodSignature, String methodName)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_allocateSpace(String classAndMethodNames)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setParameter(int index, byte value)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setParameter(int index, char value)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setParameter(int index, double value)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setParameter(int index, float value)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setParameter(int index, int value)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setParameter(int index, long value)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setParameter(int index, short value)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setParameter(int index, boolean value)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setParameter(int index, Object value)
	{  /* do nothing */  }
	
	public void IMethodTracer_startTrace()
	{  /* do nothing */  }
	
	public void IMethodTracer_finishTrace()
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setReturnValue(byte result)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setReturnValue(char result)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setReturnValue(double result)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setReturnValue(float result)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setReturnValue(int result)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setReturnValue(long result)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setReturnValue(short result)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setReturnValue(boolean result)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setReturnValue(Object result)
	{  /* do nothing */  }
	
	public void IParameterizedMethodTracer_setThrownException(Object throwable)
	{  /* do nothing */  }
	
	public void IMethodTracer_setInvocationObject(Object invocationObject)
	{  /* do nothing */  }
	
	/**
	 * This always returns false, because setShouldStub stores nothing.
	 */
	public boolean IMethodTracer_shouldStub()
	{ return false; }
	
	public void IMethodTracer_setShouldStub(boolean value)
	{  /* do nothing */  }
	
	public void IMethodTracer_setReentrancyOverwrite(boolean value)
	{  /* do nothing */  }
}
