/*
 * Implements both tracer interfaces with methods that discard their input, so a probe can report
 * parameters, return values, start and finish without effect. The one-argument
 * IIntelligentInstrumentationMethodTracer_setThrownException is the only method that acts: it
 * prints the message of an Exception to standard output. No method reads or writes a field, so one
 * instance can be shared by many probes and threads. Calls can come in any order and any number of
 * times.
 */
package wily.agent.main;

import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

class DesperationTracer implements IParameterizedMethodTracer, IIntelligentInstrumentationMethodTracer
{
  /**
   * Typed as IParameterizedMethodTracer, so through this reference only that interface's methods
   * can be called; DesperationIntelligentTracerHelper builds and shares its own instance.
   */
  final static IParameterizedMethodTracer kInstance = new DesperationTracer();

  /**
   * Like every setter here, the value is dropped; nothing is stored for a later read.
   */
  public final void IParameterizedMethodTracer_setReturnValue(Object theObject)
  {
  }

  /**
   * This two-argument overload drops both values and prints nothing, unlike the one-argument
   * overload below.
   */
  public void IIntelligentInstrumentationMethodTracer_setThrownException(Object intelligentInstrumentationData, IMethodTracer theTracer)
  {
  }
  
  public void IIntelligentInstrumentationMethodTracer_setThrownException(Object theObject)
  {
      // Only an Exception is printed. Any other Throwable, object or null is ignored.
      if (!(theObject instanceof Exception))
      {
          return;
      }
      Exception e = (Exception) theObject;
      // Only the message is printed, with no stack trace; an Exception built without a message
      // prints as "Method Threw Error :null".
      System.out.println("Method Threw Error :"+e.getMessage());
  }

  /**
   * No exception is ever kept, so the result is null even after an exception was reported.
   */
  public Object IIntelligentInstrumentationMethodTracer_getExceptionElement()
  {
    return null;
  }

  public final void IParameterizedMethodTracer_setParameter(int theOffset, Object theObject)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(boolean theObject)
  {
  }

  /**
   * The IParameterizedMethodTracer version of the exception setter drops its value; only the
   * IIntelligentInstrumentationMethodTracer one-argument version prints.
   */
  public final void IParameterizedMethodTracer_setThrownException(Object theObject)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int theOffset, boolean theObject)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(char theObject)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int theOffset, char theObject)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(float theObject)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(long theObject)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int theOffset, long theObject)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int theOffset, float theObject)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(int theObject)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int theOffset, int theObject)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(double theObject)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int theOffset, double theObject)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(byte theObject)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int theOffset, byte theObject)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(short theObject)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int theOffset, short theObject)
  {
  }

  /**
   * Finish does nothing and needs no earlier start, so calling it twice or before startTrace is
   * harmless.
   */
  public final void IMethodTracer_finishTrace()
  {
  }

  public final void IMethodTracer_setInvocationObject(Object theObject)
  {
  }

  public final void IMethodTracer_startTrace()
  {
  }

  /**
   * The caller tracer is ignored; no parent-child link is recorded.
   */
  public void IMethodTracer_startTrace(IMethodTracer caller)
  {
  }


}
